/*
 * Deletes the file at the first given path off the main thread and passes the outcome to the
 * optional callback back on the main thread.
 */
package com.bribera.nadadering.arenaofvalor;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports whether it is gone. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already missing counts as success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
