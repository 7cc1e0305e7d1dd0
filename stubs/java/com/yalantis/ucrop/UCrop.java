package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the uCrop cropper's entry point: starts UCropActivity, which writes the whole
 * source picture (its own aspect ratio) to the destination Uri.
 */
public class UCrop {

    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;
    static final String EXTRA_SOURCE = "ucrop.Source";
    static final String EXTRA_DESTINATION = "ucrop.Destination";
    static final String EXTRA_OUTPUT = "ucrop.Output";

    private final Uri source;
    private final Uri destination;

    private UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    /**
     * Does nothing, unlike uCrop, which locks the crop frame to the source picture's ratio.
     */
    public UCrop useSourceImageAspectRatio() {
        return this;
    }

    public UCrop withOptions(Options options) {
        return this;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, UCropActivity.class)
                .putExtra(EXTRA_SOURCE, source).putExtra(EXTRA_DESTINATION, destination), REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result == null ? null : (Uri) result.getParcelableExtra(EXTRA_OUTPUT);
    }

    /** Looks of the crop screen; ignored. */
    public static class Options {

        public void setToolbarColor(int color) {
        }

        public void setActiveWidgetColor(int color) {
        }

        public void setStatusBarColor(int color) {
        }

        public void setToolbarTitle(String title) {
        }
    }
}
