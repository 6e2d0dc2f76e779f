/*
 * Deletes the file at the first path on AsyncTask's background thread and hands the result to the
 * optional callback on the main thread.
 */
package com.jalrora.eminemluckyyou;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether that worked.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /** Receives the result of a delete. */
    public interface DeleteCallback {
        void onDeleteResult(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No argument, a null path, a missing file or a refused delete all give false.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        if (callback != null) {
            callback.onDeleteResult(successful);
        }
    }
}
