/*
 * Robolectric tests for the crop, save and share flow and for the ad rules. Native graphics make
 * bitmaps hold real pixels, and the xhdpi qualifier makes one dp equal two px. Each test drives
 * activities through their views and reads the outcome from shadows: started intents, toasts,
 * broadcasts and files. Saves run as AsyncTasks on background threads, so waitFor idles the main
 * looper until a condition holds, and pixel checks compare against PICTURE, the colour of
 * TestSupport.picture.
 */
package com.garmevo.cameracy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.appodeal.ads.Appodeal;
import com.garmevo.cameracy.R;
import com.garmevo.cameracy.TestSupport;
import com.garmevo.cameracy.util.Utilities;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.wysaid.myUtils.FileUtil;
import org.wysaid.view.ImageGLSurfaceView;

/** Crop, save, save to the gallery, share and ads, and the Utilities rules under them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class CropSaveShareTest {
    /**
     * The colour TestSupport.picture fills with; it must match for the pixel checks to hold.
     */
    private static final int PICTURE = Color.rgb(200, 120, 40);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default preferences hold the watermark flag and the open and save counters that the tests
     * set.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static void tap(View view) {
        // DOWN then UP at (1,1) with time 0 go through dispatchTouchEvent, so the view's own touch
        // handling runs, which performClick would skip.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Idles the main looper until done holds (AsyncTasks run on background threads). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, after which the assert fails if the
        // condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            TestSupport.idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean near(int color, int pixel) {
        // Compares only red and green, and a summed difference under 30 counts as near. Example:
        // (200,120) against (210,130) sums to 20, so it is near.
        return Math.abs(Color.red(color) - Color.red(pixel)) + Math.abs(Color.green(color) - Color.green(pixel)) < 30;
    }

    private static Bitmap decode(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** SaveActivity as the editor leaves it ("currentPic" a 400x300 picture, or none); waits for its toast. */
    private SaveActivity openSaveActivity(boolean picture) throws Exception {
        // Deleted first so that a file left by an earlier test is never read as this one's
        // picture.
        File currentPic = new File(app.getCacheDir(), "currentPic");
        currentPic.delete();
        if (picture) {
            try (FileOutputStream out = new FileOutputStream(currentPic)) {
                // A 400x300 JPEG in the picture colour; JPEG loss is why the checks use near
                // rather than equality.
                TestSupport.picture(400, 300).compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        ShadowToast.reset();
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class).setup().get();
        // Each run ends in a toast, whether the save worked or failed, so the toast marks the end
        // of the background save.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return save;
    }

    @Test
    public void cropHandsTempJpegToUCropShowsResultAtMost2048InNewViewCancelDeletesTemp() throws Exception {
        // A 3000x1000 picture, wider than 2048, so the cropped result must shrink.
        PreviewActivity editor = TestSupport.openEditor(TestSupport.picture(3000, 1000));
        // Clicks a filter tile so the surface has a filter configuration to carry over.
        EditorTest.tile(editor, R.id.layoutFilters, 2).performClick();
        ImageGLSurfaceView before = editor.mImageView;
        ShadowActivity shadow = shadowOf(editor);
        File tempDir = new File(Environment.getExternalStorageDirectory(), "temp");

        tap(editor.cropButton);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop request leaves exactly one temp file, and it holds the picture at its full
        // 3000-px width.
        File[] temps = tempDir.listFiles();
        assertEquals(1, temps.length);
        assertEquals(3000, decode(temps[0]).getWidth());
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        // Hands the uCrop activity's own result back to the editor, as if the user had confirmed
        // the crop.
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        TestSupport.idle();
        // The temp file is gone once the result has been handled.
        assertFalse(temps[0].exists());
        // Cropping replaces the GL surface view with a new one.
        assertNotSame(before, editor.mImageView);
        // The ratio is kept at 2048 wide: 1000 * 2048 / 3000 = 682.67, cut to 682.
        assertEquals("2048x682", editor.mImageView.getImageWidth() + "x" + editor.mImageView.getImageheight());
        assertEquals(before.getFilterConfig(), editor.mImageView.getFilterConfig()); // the new surface keeps the chain

        tap(editor.cropButton);
        crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(1, tempDir.listFiles().length);
        // Cancelling removes the temp file too.
        shadow.receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertEquals(0, tempDir.listFiles().length);
    }

    @Test
    public void saveWritesPictureAndEntitiesToCurrentPicAndOpensSaveActivity() throws Exception {
        PreviewActivity editor = TestSupport.openEditor(TestSupport.picture(400, 300));
        // A green 80x80 sticker, passed as PNG bytes in the sticker extra the editor reads.
        Bitmap sticker = TestSupport.picture(80, 80);
        sticker.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        sticker.compress(Bitmap.CompressFormat.PNG, 100, png);
        editor.onActivityResult(PreviewActivity.SELECT_STICKER_REQUEST_CODE, 123,
                new Intent().putExtra(StickerFragment.EXTRA_STICKER, png.toByteArray()));
        TestSupport.idle();

        tap(editor.saveButton);
        // The save runs in the background, and the editor finishes once it is done.
        waitFor(editor::isFinishing);
        Intent next = shadowOf(editor).getNextStartedActivity();
        while (next.getComponent() == null) { // the launcher's pick, still queued
            next = shadowOf(editor).getNextStartedActivity();
        }
        assertEquals(SaveActivity.class.getName(), next.getComponent().getClassName());
        Bitmap saved = decode(new File(app.getCacheDir(), "currentPic"));
        // Same pixel count as the 400x300 picture, so the entities are drawn onto it at the
        // picture's size.
        assertEquals(400 * 300, saved.getWidth() * saved.getHeight());
        // The corner pixel is still the picture and the centre is the sticker's green, so the
        // sticker was merged over the middle.
        assertTrue(near(PICTURE, saved.getPixel(5, 5)) && near(Color.GREEN, saved.getPixel(200, 150)));
    }

    @Test
    public void savesDatedJpegWithWatermarkScansShowsAndToastsElseToastsError() throws Exception {
        // Watermark on, so the saved file must differ from the picture near its bottom-right
        // corner.
        prefs.edit().putBoolean("pref_watermark", true).apply();
        SaveActivity save = openSaveActivity(true);

        assertEquals(app.getString(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
        File[] files = new File(FileUtil.getPath()).listFiles();
        // Exactly one file, named eight digits, an underscore, six digits, then _cameracy.jpg.
        assertTrue(files.length == 1 && files[0].getName().matches("\\d{8}_\\d{6}_cameracy\\.jpg"));
        Bitmap saved = decode(files[0]);
        // the watermark sits at the bottom right (back camera)
        assertTrue(near(PICTURE, saved.getPixel(5, 5)) && !near(PICTURE, saved.getPixel(364, 276)));
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + files[0].getPath(), scan.getDataString());
        ImageView shown = save.findViewById(R.id.imageFinal);
        // The saved picture is shown on screen, and its bitmap has not been recycled.
        assertTrue(shown.isShown() && !((BitmapDrawable) shown.getDrawable()).getBitmap().isRecycled());
        // scaleImage: the 310dp box at xhdpi
        assertEquals("620x465", shown.getLayoutParams().width + "x" + shown.getLayoutParams().height);

        File folder = files[0].getParentFile();
        // Putting a plain file where the folder was makes the next save fail to write, which must
        // show the error toast.
        assertTrue(files[0].delete() && folder.delete() && folder.createNewFile());
        openSaveActivity(true);
        assertEquals(app.getString(R.string.error_saving), ShadowToast.getTextOfLatestToast());
        // no picture: saveBitmap's null, nothing written
        assertTrue(folder.delete());
        openSaveActivity(false);
        assertEquals(app.getString(R.string.error_saving), ShadowToast.getTextOfLatestToast());
        // The folder is made again, but nothing is written into it.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void scaleImageFitsTallPictureByItsHeightInGridCell() {
        ImageView cell = new ImageView(app);
        // The starting 10x10 layout params must be replaced by the shown size.
        cell.setLayoutParams(new RecyclerView.LayoutParams(10, 10));
        cell.setImageBitmap(Bitmap.createBitmap(50, 100, Bitmap.Config.ARGB_8888));
        // 100 dp at xhdpi is 200 px; the 50x100 picture is taller than it is wide, so its height
        // becomes 200 and its width 100.
        Utilities.scaleImage(cell, app, 100, "grid");
        Bitmap shown = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        assertEquals("100x200", shown.getWidth() + "x" + shown.getHeight());
        assertEquals("100x200", cell.getLayoutParams().width + "x" + cell.getLayoutParams().height);
    }

    /** An app with a launcher activity, so getLaunchIntentForPackage finds it. */
    private void install(String pkg) throws Exception {
        // The package manager shadow needs both the activity and a MAIN/LAUNCHER filter before
        // getLaunchIntentForPackage returns an intent for pkg.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void shareButtonsSendToInstalledAppElseChooserMessengerReplacesTwitter() throws Exception {
        // At first only the package at index 3 of apps is installed; with it present,
        // shareTwitterButton is gone and shareMessengerButton is visible.
        install("com.facebook.orca");
        SaveActivity save = openSaveActivity(true);
        assertEquals(View.GONE, save.shareTwitterButton.getVisibility());
        assertEquals(View.VISIBLE, save.shareMessengerButton.getVisibility());

        // apps[i] is the package that buttons[i] should send to, and null marks the button that
        // always opens a chooser.
        String[] apps = {"com.instagram.android", "com.twitter.android", "com.facebook.katana", "com.facebook.orca",
                "com.whatsapp", null};
        View[] buttons = {save.shareInstagramButton, save.shareTwitterButton, save.shareFacebookButton,
                save.shareMessengerButton, save.shareWhatsappButton, save.shareOthersButton};
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < buttons.length; i++) {
                // performClick works on a hidden button too, so every button is exercised in both
                // rounds.
                buttons[i].performClick();
                Intent sent = shadowOf(save).getNextStartedActivity();
                // In round 0 only index 3 is installed, so every other button falls back to a
                // chooser that wraps the send; in round 1 all five are installed and only the last
                // button still uses a chooser.
                if (apps[i] == null || (round == 0 && i != 3)) {
                    assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
                    sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
                } else {
                    // A direct send may name its target by component or by package alone; either
                    // way it must be the expected package.
                    assertEquals(apps[i], sent.getComponent() != null ? sent.getComponent().getPackageName() : sent.getPackage());
                }
                assertEquals(Intent.ACTION_SEND, sent.getAction());
                // Every send, direct or wrapped, carries the saved photo's URI as the stream.
                assertEquals(Uri.parse(save.photoUri), sent.getParcelableExtra(Intent.EXTRA_STREAM));
            }
            // Installs all five apps before round 1; index 3 is already present, and
            // addActivityIfNotPresent allows that.
            for (int i = 0; i < 5; i++) {
                install(apps[i]);
            }
        }
    }

    @Test
    public void shareTapsBeforeTheSaveEndsSendNothing() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // The collected tasks never run, so the save is still pending while the buttons are
        // clicked.
        ShadowPausedAsyncTask.overrideExecutor(queued::add); // the save task waits
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class).setup().get();
        for (View button : new View[] {save.shareInstagramButton, save.shareFacebookButton, save.shareOthersButton}) {
            button.performClick();
        }
        // No activity was started, so the share buttons need a finished save.
        assertNull(shadowOf(save).getNextStartedActivity());
    }

    @Test
    public void unpaidUserGetsBannerAdInterstitialAt4thBackPremiumBannerAt10thOpen() throws Exception {
        // The counters start at 9 opens and 3 saves; each save in this test adds one, so the two
        // saves end at 5.
        prefs.edit().putInt("openedTimes", 9).putInt("photosSaved", 3).apply();
        SaveActivity save = openSaveActivity(true);
        // An unpaid user gets the bottom banner shown once the save is done.
        assertTrue(Appodeal.isInitialized(Appodeal.BANNER_BOTTOM) && Appodeal.isShown(Appodeal.BANNER_BOTTOM));
        // At 9 opens the premium banner stays hidden.
        assertFalse(save.findViewById(R.id.bannerPremium).isShown());
        save.onBackPressed();
        // The first back after this save shows no interstitial.
        assertFalse(Appodeal.isShown(Appodeal.INTERSTITIAL));

        Robolectric.buildActivity(MainActivity.class).setup(); // the start counts the 10th open
        save = openSaveActivity(true);
        // At 10 opens the premium banner shows, and tapping it opens PremiumActivity.
        tap(save.findViewById(R.id.bannerPremium));
        assertEquals(PremiumActivity.class.getName(), shadowOf(save).getNextStartedActivity().getComponent().getClassName());
        save.onBackPressed();
        // The back after the second save shows the interstitial.
        assertTrue(Appodeal.isShown(Appodeal.INTERSTITIAL));
        assertEquals(5, prefs.getInt("photosSaved", 0));
    }
}
