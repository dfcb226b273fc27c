/*
 * Each path passed to execute is deleted in turn. A path that doesn't exist counts as gone, and
 * one failed delete doesn't stop the rest; it only turns the result false.
 */
package com.brirotec.touba;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface ResultListener {
        void onResult(boolean deleted);
    }

    private final ResultListener listener;

    public FileDeleteTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // With no listener the result is dropped.
        if (listener != null) {
            listener.onResult(deleted);
        }
    }
}
