/*
 * The listener is given at construction and called once per execute with the result.
 */
package com.tordenor.nct127chainmvsong;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the result there. */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteListener
    {
        void onResult(boolean result);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; the result is false when File.delete removes nothing, such
        // as for a missing file.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        listener.onResult(result);
    }
}
