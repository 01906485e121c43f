package com.tordenor.nct127chainmvsong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the track info lookups, so a screen keeps and cancels whichever one runs. The
 * result is reported on the main thread, and a cancelled task reports nothing.
 */
abstract class LoadTask<P, R> extends AsyncTask<P, Void, R> {

    /** Receives a file's tags; a missing tag is null. */
    interface ResultListener {

        void onTrackInfoLoaded(String title, String album, String artist, String year);

        void onTrackInfoFailed();
    }

    /** Reads the tags in the listener's order: title, album, artist, year. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // The order matches onTrackInfoLoaded: album comes before artist. Changing it here or in
        // report swaps them without any error.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /** Passes tags from readTags to the listener; null tags mean the file could not be read. */
    static void report(ResultListener listener, String[] tags) {
        // Non-null tags must have four entries, in readTags order.
        if (tags != null) {
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        } else {
            listener.onTrackInfoFailed();
        }
    }
}
