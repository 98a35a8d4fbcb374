package com.elrerex.chrisbrownsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports, on the main thread, whether it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener {
        void onResult(boolean successful);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(final DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean successful) {
        listener.onResult(successful);
    }
}
