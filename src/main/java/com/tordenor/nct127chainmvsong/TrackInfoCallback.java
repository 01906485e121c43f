package com.tordenor.nct127chainmvsong;

/**
 * Receives a file's tags on the main thread; null when the file gave none.
 */
interface TrackInfoCallback {

    /**
     * Implementations must accept null.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
