package com.RalteZa.suarajangkrikmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then tells the callback whether all
 * of them are gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
