package com.pelrelio.sounds.watercock;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells the callback on the main thread whether
 * all of them went.
 */
class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onFileDeleted(boolean result);
    }

    private final FileDeleteCallback callback;

    AsyncFileDeleter(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onFileDeleted(result);
        }
    }
}
