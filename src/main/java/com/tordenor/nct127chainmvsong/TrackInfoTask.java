package com.tordenor.nct127chainmvsong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file, given by its URL.
 */
final class TrackInfoTask extends LoadTask<String, String[]> {

    private final ResultListener listener;

    TrackInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        // Try-with-resources releases the retriever whether the read succeeds or fails. Only the
        // first URL is read.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The headers form is the one that opens http URLs rather than local paths.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            // Any failure to open or read gives null tags rather than an exception on the worker
            // thread.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
