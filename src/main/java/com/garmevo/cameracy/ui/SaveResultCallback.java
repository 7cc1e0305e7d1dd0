/*
 * Receives the rendered GL bitmap and posts a SaveRunnable to the main thread, carrying it and the
 * MotionView thumbnail taken at tap time.
 */
package com.garmevo.cameracy.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import org.wysaid.view.ImageGLSurfaceView;

class SaveResultCallback implements ImageGLSurfaceView.QueryResultBitmapCallback {
    final SaveTouchListener touchListener;
    final Bitmap thumbnail;

    SaveResultCallback(SaveTouchListener touchListener, Bitmap thumbnail) {

        this.touchListener = touchListener;
        this.thumbnail = thumbnail;
    }

    @Override
    public void get(final Bitmap bitmap) {
        // A null result is dropped, so no save starts.
        if (bitmap != null) {
            new Handler(Looper.getMainLooper()).post(new SaveRunnable(this, bitmap));
        }
    }
}
