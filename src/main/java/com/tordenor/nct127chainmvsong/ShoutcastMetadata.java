package com.tordenor.nct127chainmvsong;

/**
 * A live stream's Shoutcast statistics as MetadataTask reads them. The screens compare with
 * empty() by identity, so only that shared instance means "no metadata".
 */
final class ShoutcastMetadata {

    /**
     * Compared by identity: a new instance with the same zero values does not count as empty.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String displayName;

    /** The arguments come in the order of the statistics page (7.html). */
    ShoutcastMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String displayName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.displayName = displayName;
    }

    /**
     * Use this, not a new all-zero instance, to mean "no metadata".
     */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The stream's current title, shown under the track's title; empty when it has none. */
    String getDisplayName() {
        return displayName;
    }
}
