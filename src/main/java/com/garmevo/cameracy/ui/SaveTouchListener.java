/*
 * Handles the save button. On release it plays the button animation, logs a Click_Save analytics
 * event, takes a 1000 by 1000 MotionView thumbnail and asks the GL view for its result, which
 * SaveResultCallback passes on to TaskSavePhoto.
 */
package com.garmevo.cameracy.ui;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.garmevo.cameracy.R;

class SaveTouchListener implements View.OnTouchListener {
    final PreviewActivity previewActivity;

    SaveTouchListener(PreviewActivity previewActivity) {

        this.previewActivity = previewActivity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

            previewActivity.saveButton.startAnimation(AnimationUtils.loadAnimation(previewActivity.getApplicationContext(), R.anim.alpha));

            previewActivity.mFirebaseAnalytics.logEvent("Click_Save", null);

            final Bitmap thumbnail = previewActivity.motionView.getThumbnailImage(1000, 1000);
            previewActivity.mImageView.getResultBitmap(new SaveResultCallback(this, thumbnail));
        }

        // Returning true on ACTION_DOWN keeps the gesture coming to this listener, so the
        // ACTION_UP arrives.
        return motionEvent.getAction() == MotionEvent.ACTION_DOWN;
    }
}
