/*
 * Runs on the main looper and starts a TaskSavePhoto on the activity, with the thumbnail passed to
 * its constructor and the rendered result to execute.
 */
package com.garmevo.cameracy.ui;

import android.graphics.Bitmap;

class SaveRunnable implements Runnable {
    final SaveResultCallback resultCallback;
    final Bitmap bitmap;


    SaveRunnable(SaveResultCallback resultCallback, Bitmap bitmap) {

        this.resultCallback = resultCallback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        resultCallback.touchListener.previewActivity.new TaskSavePhoto(resultCallback.thumbnail).execute(bitmap);
    }
}
