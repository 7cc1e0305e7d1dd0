/*
 * Helpers shared by the Robolectric tests. openEditor follows the real start-up path: it builds
 * the launcher, clicks its pick button, answers the pick request with a PNG written to a temp
 * file, and builds the PreviewActivity from the intent the launcher then starts. The editor is
 * returned only after the main looper has run what start-up queued.
 */
package com.garmevo.cameracy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.garmevo.cameracy.ui.MainActivity;
import com.garmevo.cameracy.ui.PreviewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as a user does: the launcher, a picked picture, the editor.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** An opaque picture of the given size in one colour. */
    public static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Must stay in step with PICTURE in CropSaveShareTest, whose pixel checks compare against
        // this colour.
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        return bitmap;
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        // Runs only what is queued on the main looper; work on background threads needs separate
        // waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the launcher, picks the picture through it and returns the editor it starts. */
    public static PreviewActivity openEditor(Bitmap picture) throws IOException {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.findViewById(R.id.pickButton).performClick();
        ShadowActivity shadow = shadowOf(launcher);
        // The pick request is taken before it is answered, because receiveResult matches the reply
        // to that exact intent.
        Intent pick = shadow.getNextStartedActivityForResult().intent;

        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG at quality 100 is lossless, so the editor gets exactly these pixels.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file URI sends the launcher the PNG, and the editor intent it starts in response is
        // the one read next.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // Built from the launcher's own intent, so the editor sees exactly the extras and data the
        // launcher sent; the window also gets focus, as a shown activity has.
        PreviewActivity editor = Robolectric.buildActivity(PreviewActivity.class,
                shadow.getNextStartedActivity()).setup().windowFocusChanged(true).get();
        idle();
        return editor;
    }
}
