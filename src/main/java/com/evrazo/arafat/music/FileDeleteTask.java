/*
 * Runs one File.delete() on AsyncTask's background thread and hands its boolean to the callback on
 * the main thread.
 */
package com.evrazo.arafat.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread, then reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFileDeleted(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; a directory is removed only when it is empty, and otherwise
        // the result is false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onFileDeleted(result);
    }
}
