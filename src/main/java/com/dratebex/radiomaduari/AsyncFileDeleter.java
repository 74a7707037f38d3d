/*
 * Runs one File.delete on AsyncTask's background thread and passes the boolean to the callback in
 * onPostExecute, which AsyncTask runs on the main thread, so execute must be given the path.
 */
package com.dratebex.radiomaduari;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread. The callback gets the result on the main thread.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public AsyncFileDeleter(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first argument is deleted; any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onDeleteResult(success);
    }
}
