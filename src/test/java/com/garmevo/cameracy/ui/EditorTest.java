/*
 * Drives the picture editor under Robolectric through real clicks, long presses and touch events,
 * then checks the effect chain by reading the GL preview's filter configuration string. Every test
 * opens the editor on a fresh 60x40 picture through TestSupport.openEditor. The helpers find a
 * tile by strip and index, read the chain, and send a down/up touch pair followed by two seconds
 * of main-looper time, so posted work runs before any assertion. Native graphics mode lets real
 * bitmaps be decoded, measured and checked for recycling. The chain tests depend on the strip
 * order in STRIPS and on tile 0 of each strip being the none tile.
 */
package com.garmevo.cameracy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garmevo.cameracy.R;
import com.garmevo.cameracy.TestSupport;
import com.garmevo.cameracy.model.FilterDB;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.wysaid.view.ImageGLSurfaceView;

/**
 * The launcher opens the editor, its strips feed the renderer's chain, favourites, panels and
 * discard; then the chain's rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /**
     * Strip row ids in the order filters, masks, gradients, lights; the launcher test's sizes
     * array {3, 2, 2, 2} is indexed in this same order.
     */
    private static final int[] STRIPS = {R.id.layoutFilters, R.id.layoutMasks, R.id.layoutGradient, R.id.layoutLights};

    /**
     * Each strip child is a container whose first child is the button, so i = 0 is the none tile
     * and real effects start at 1; a different layout makes the casts throw ClassCastException.
     */
    static PreviewActivity.MyFilterButton tile(PreviewActivity a, int strip, int i) {
        ViewGroup row = a.findViewById(strip);
        return (PreviewActivity.MyFilterButton) ((ViewGroup) row.getChildAt(i)).getChildAt(0);
    }

    private static String chain(PreviewActivity a) {
        return ((ImageGLSurfaceView) a.findViewById(R.id.imgPreview)).getFilterConfig();
    }

    /**
     * Dispatches touch events instead of calling performClick, so touch listeners on the buttons
     * see the gesture as well; both events share one timestamp at (5, 5) inside the view.
     */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, 5, 5, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        // Advancing the main looper two seconds lets delayed runnables posted by the listeners
        // finish before the caller reads visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static int shown(PreviewActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void launcherOpensPickedPictureWithFourStrips() throws Exception {
        PreviewActivity editor = TestSupport.openEditor(TestSupport.picture(60, 40));
        // The picked picture is copied to the cache file currentPic; decoding it back at width 60
        // shows the copy kept the picked width.
        File currentPic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "currentPic");
        assertEquals(60, BitmapFactory.decodeStream(new FileInputStream(currentPic)).getWidth());
        ImageGLSurfaceView image = editor.findViewById(R.id.imgPreview);
        assertEquals(40, image.getImageheight());
        // Expected real tiles per strip; each row has one more child for the none tile, so the
        // filters row has 1 + 3 = 4 children.
        int[] sizes = {3, 2, 2, 2};
        for (int s = 0; s < 4; s++) {
            ViewGroup row = editor.findViewById(STRIPS[s]);
            assertEquals(1 + sizes[s], row.getChildCount());
            assertEquals(99999, tile(editor, STRIPS[s], 0).getIdFilter());
            assertEquals("", tile(editor, STRIPS[s], 0).getFilterConfig());
        }
        assertEquals(1, tile(editor, R.id.layoutFilters, 1).getIdFilter());
        for (int s = 0; s < 4; s++) {
            for (int i = 1; i <= sizes[s]; i++) {
                // Tile thumbnails load asynchronously, so each is polled up to 100 times with an
                // idle and a 20 ms sleep, about two seconds, before a missing drawable fails the
                // test.
                for (int wait = 0; wait < 100 && tile(editor, STRIPS[s], i).getDrawable() == null; wait++) {
                    TestSupport.idle();
                    Thread.sleep(20);
                }
                assertNotNull(tile(editor, STRIPS[s], i).getDrawable());
            }
        }

        // After a second launcher start the stored open count must read 2, and the filter table
        // must hold 9 rows, the sum 3 + 2 + 2 + 2 of the strip sizes, so starting again added no
        // duplicate rows.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(again).getInt("openedTimes", 0));
        assertEquals(9, DataSupport.where("id > ?", "0").find(FilterDB.class).size());
        again.findViewById(R.id.pickButton).performClick();
        // The pick button starts an activity for result, so the intent comes from the
        // started-for-result queue and must ask for any image type.
        Intent pick = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
    }

    @Test
    public void tileTapAndSeekBarFillTheChain() throws Exception {
        PreviewActivity editor = TestSupport.openEditor(TestSupport.picture(60, 40));
        // Filter tile 2 puts its whole command list in the chain, with its blend entry at the
        // default intensity 100.
        tile(editor, R.id.layoutFilters, 2).performClick();
        assertEquals("@adjust saturation 0 @adjust level 0.05 0.95 1 @blend mix filter/f2.png 100", chain(editor));

        ((SeekBar) editor.findViewById(R.id.seekBar)).setProgress(40);
        ImageGLSurfaceView image = editor.findViewById(R.id.imgPreview);
        // Progress 40 becomes intensity 0.4 on the view and the label reads 40%, while the chain
        // string still ends in 100: moving the slider does not rewrite the chain.
        assertEquals(0.4f, image.getFilterIntensity(), 1e-6);
        assertTrue(chain(editor).endsWith(" 100"));
        assertEquals("40%", ((TextView) editor.findViewById(R.id.textPercentageFilter)).getText().toString());
        // Picking a mask then writes the slider value into the filter's blend entry, turning 100
        // into 40, and appends the mask at 100.
        tile(editor, R.id.layoutMasks, 1).performClick();
        assertEquals("@adjust saturation 0 @adjust level 0.05 0.95 1 @blend mix filter/f2.png 40"
                + " @blend sl mask/m1.png 100", chain(editor));
    }

    @Test
    public void longPressStarsTileAndNextOpenPutsItFirst() throws Exception {
        PreviewActivity editor = TestSupport.openEditor(TestSupport.picture(60, 40));
        PreviewActivity.MyFilterButton warm = tile(editor, R.id.layoutFilters, 3);
        assertTrue(warm.performLongClick());
        // Child 1 of the tile's container is the favourite marker, shown once the tile is starred.
        assertEquals(View.VISIBLE, ((ViewGroup) warm.getParent()).getChildAt(1).getVisibility());
        // The star is stored as fav = 1 in the filter's row, which is how it carries into the next
        // editor.
        assertEquals(1, DataSupport.where("id_filter = ?", "3").find(FilterDB.class).get(0).getFav());
        assertEquals(editor.getString(R.string.added_to_fav), ShadowToast.getTextOfLatestToast());

        PreviewActivity next = TestSupport.openEditor(TestSupport.picture(60, 40));
        PreviewActivity.MyFilterButton first = tile(next, R.id.layoutFilters, 1);
        // Starred filters sort before the rest, so id 3 now sits at index 1, right after the none
        // tile, with its marker shown.
        assertEquals(3, first.getIdFilter());
        assertEquals(View.VISIBLE, ((ViewGroup) first.getParent()).getChildAt(1).getVisibility());
        // A second long press toggles the star off and writes fav back to 0.
        first.performLongClick();
        assertEquals(0, DataSupport.where("id_filter = ?", "3").find(FilterDB.class).get(0).getFav());
    }

    @Test
    public void buttonsOpenAndCloseThePanelsAndImageTapClosesThem() throws Exception {
        PreviewActivity editor = TestSupport.openEditor(TestSupport.picture(60, 40));
        // The filter button shows the filter strip together with the intensity bar, and a second
        // tap hides the strip again.
        tap(editor.findViewById(R.id.filterImage));
        assertEquals(View.VISIBLE, shown(editor, R.id.horizontalFilters));
        assertEquals(View.VISIBLE, shown(editor, R.id.seekBar));
        tap(editor.findViewById(R.id.filterImage));
        assertEquals(View.INVISIBLE, shown(editor, R.id.horizontalFilters));

        tap(editor.findViewById(R.id.overlayButton));
        assertEquals(View.VISIBLE, shown(editor, R.id.overlayBar));
        // Only one side panel stays open: opening gradients hides the overlay bar.
        tap(editor.findViewById(R.id.gradientButton));
        assertEquals(View.INVISIBLE, shown(editor, R.id.overlayBar));
        assertEquals(View.VISIBLE, shown(editor, R.id.horizontalGradient));
        tap(editor.findViewById(R.id.textImage));
        assertEquals(View.VISIBLE, shown(editor, R.id.overlayTextBar));

        // A tap on the motion view with no entity under it closes every open panel and the
        // intensity bar.
        tap(editor.findViewById(R.id.main_motion_view));
        for (int id : new int[] {R.id.horizontalGradient, R.id.seekBar, R.id.overlayTextBar}) {
            assertEquals(View.INVISIBLE, shown(editor, id));
        }
    }

    @Test
    public void backAsksAndYesRecyclesAndCloses() throws Exception {
        PreviewActivity editor = TestSupport.openEditor(TestSupport.picture(60, 40));
        ImageGLSurfaceView image = editor.findViewById(R.id.imgPreview);
        // The shown bitmap is held now so that its recycling can be checked after the editor
        // closes.
        Bitmap shownPicture = ((BitmapDrawable) image.getDrawable()).getBitmap();
        editor.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back only opens a confirm dialog; its negative button keeps the editor running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(editor.isFinishing());

        editor.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.are_you_sure_discard),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button recycles the shown picture's bitmap and finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(shownPicture.isRecycled());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void chainKeepsTypeOrderOneEntryPerTypeAndTrims() throws Exception {
        PreviewActivity editor = TestSupport.openEditor(TestSupport.picture(60, 40));
        // A lone entry is trimmed: no leading spaces are left for the empty filter, mask and
        // gradient slots.
        tile(editor, R.id.layoutLights, 2).performClick();
        assertEquals("@blend scr light/l2.png 100", chain(editor));
        tile(editor, R.id.layoutGradient, 1).performClick();
        // Filter 1 then filter 3: there is one entry per type, so the second replaces the first.
        tile(editor, R.id.layoutFilters, 1).performClick();
        tile(editor, R.id.layoutFilters, 3).performClick();
        // Entries follow the fixed type order filter, mask, gradient, light, whatever the click
        // order; with no mask chosen, the expected string has two spaces before the gradient
        // entry.
        assertEquals("@curve R(0,0)(128,150)(255,255) @blend overlay filter/f3.png 100"
                + "  @blend sl gradient/g1.png 100 @blend scr light/l2.png 100", chain(editor));
    }

    @Test
    public void noneTileClearsOnlyItsType() throws Exception {
        PreviewActivity editor = TestSupport.openEditor(TestSupport.picture(60, 40));
        tile(editor, R.id.layoutFilters, 1).performClick();
        tile(editor, R.id.layoutMasks, 2).performClick();
        // The filters' none tile removes only the filter entry and leaves the mask in place.
        tile(editor, R.id.layoutFilters, 0).performClick();
        assertEquals("@blend ml mask/m2.png 100", chain(editor));
        ((SeekBar) editor.findViewById(R.id.seekBar)).setProgress(30);
        // Clearing the last entry leaves an empty string with no leftover spaces; the slider move
        // just before it changes nothing.
        tile(editor, R.id.layoutMasks, 0).performClick();
        assertEquals("", chain(editor));
    }
}
