package com.talnora.deddy.mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and then tells its callback, on the main thread, whether
 * every file was deleted.
 */
public class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Called on the main thread once the task ends.
     */
    public interface Callback {
        void onComplete(boolean deleted);
    }

    private final Callback callback;

    public DeleteFilesTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;

        for (String path : paths) {
            if (!new File(path).delete()) {
                deleted = false;
            }
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onComplete(deleted);
        }
    }
}
