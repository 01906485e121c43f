/*
 * Reads a bundled file's tags: doInBackground points a MediaMetadataRetriever at the asset,
 * collects readTags' result, and onPostExecute hands it to the listener through report, with null
 * standing for a failed read.
 */
package com.tordenor.nct127chainmvsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file bundled in the assets. The task closes the descriptor it is given.
 */
final class AssetInfoTask extends LoadTask<AssetFileDescriptor, String[]> {

    private final ResultListener listener;

    AssetInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        try (AssetFileDescriptor file = files[0];
             MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // An asset lies inside the APK, so the retriever gets the start offset and length of
            // its slice, not the whole descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        report(listener, tags);
    }
}
