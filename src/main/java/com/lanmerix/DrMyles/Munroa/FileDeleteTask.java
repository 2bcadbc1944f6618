package com.lanmerix.DrMyles.Munroa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths given to execute in the background and reports on the main thread whether all
 * of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean> {

    interface FileDeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            if (!new File(path).delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
