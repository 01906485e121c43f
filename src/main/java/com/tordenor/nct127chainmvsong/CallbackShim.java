package com.tordenor.nct127chainmvsong;

/**
 * Turns every outcome of a lookup for one item into run(item, metadata). Only stream statistics
 * get through; a file's tags and any failure arrive as ShoutcastMetadata.empty().
 */
abstract class CallbackShim implements MetadataTask.ResultListener, LoadTask.ResultListener {

    final AudioItem item;

    CallbackShim(AudioItem item) {
        this.item = item;
    }

    /**
     * The item is always the one given at construction, so one shim answers for one item.
     */
    abstract void run(AudioItem item, ShoutcastMetadata metadata);

    @Override
    public void onMetadataLoaded(ShoutcastMetadata metadata) {
        run(item, metadata);
    }

    @Override
    public void onMetadataFailed() {
        run(item, ShoutcastMetadata.empty());
    }

    @Override
    public void onTrackInfoLoaded(String title, String album, String artist, String year) {
        // Tags carry no stream statistics, so even a successful load passes empty metadata.
        run(item, ShoutcastMetadata.empty());
    }

    @Override
    public void onTrackInfoFailed() {
        run(item, ShoutcastMetadata.empty());
    }
}
