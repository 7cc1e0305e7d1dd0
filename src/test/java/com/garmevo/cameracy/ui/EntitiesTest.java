/*
 * Checks the editor's entity layer, the MotionView above the GL preview. A sticker arrives as a
 * PNG in an activity result and lands selected, and text entities are edited through a dialog
 * fragment and the font buttons. Taps select or deselect, the toolbar's remove item deletes the
 * selection, and drags and pinches move and scale an entity. The touch helpers build raw
 * MotionEvents with explicit times, so the view's gesture handling sees taps, double taps, drags
 * and two-finger scaling as intended. The last test also checks the transparent thumbnail render
 * and that only taps on empty space reach the GL view beneath.
 */
package com.garmevo.cameracy.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.flask.colorpicker.ColorPickerView;
import com.garmevo.cameracy.R;
import com.garmevo.cameracy.TestSupport;
import com.garmevo.cameracy.util.TextEditorDialogFragment;
import com.garmevo.cameracy.viewmodel.Font;
import com.garmevo.cameracy.widget.ImageEntity;
import com.garmevo.cameracy.widget.MotionEntity;
import com.garmevo.cameracy.widget.MotionView;
import com.garmevo.cameracy.widget.TextEntity;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Stickers (editor side), text, select and remove in the editor's MotionView, then its touch and drawing rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntitiesTest {

    /**
     * Event time and down time are the same value, and the event is not recycled; each caller
     * picks the spacing between its events.
     */
    private static void touch(View view, int action, float x, float y, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /** A tap, then time enough that the next is no double tap. */
    private static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, time);
        // The up comes 50 ms after the down, well short of a long press, so it registers as a
        // plain tap.
        touch(view, MotionEvent.ACTION_UP, x, y, time + 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Completes the picker round trip: the sticker button starts an activity for result, and the
     * reply carries a 1x1 PNG under bitmap_sticker, which the editor turns into an ImageEntity
     * over the 300x200 picture.
     */
    private static PreviewActivity editorWithSticker() throws Exception {
        PreviewActivity editor = TestSupport.openEditor(TestSupport.picture(300, 200));
        tap(editor.stickerButton, 5, 5);
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A single opaque red pixel makes every drawn sticker pixel exactly Color.RED in the
        // thumbnail checks.
        Bitmap.createBitmap(new int[] {Color.RED}, 1, 1, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("bitmap_sticker", png.toByteArray()));
        TestSupport.idle();
        return editor;
    }

    private static MenuItem removeItem(PreviewActivity editor) {
        // Idles first so that pending main-thread work, such as a menu update after the selection
        // changed, has run before the item's visibility is read.
        TestSupport.idle();
        return ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_remove);
    }

    private static EditText textBox(PreviewActivity editor) {
        // The text dialog is found by its class-name tag; if it is not showing, the lookup returns
        // null and the following calls throw NullPointerException.
        return ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(
                TextEditorDialogFragment.class.getName())).getDialog().findViewById(R.id.edit_text_view);
    }

    @Test
    public void stickerResultLandsSelectedInTheMotionView() throws Exception {
        PreviewActivity editor = editorWithSticker();
        assertTrue(editor.motionView.getSelectedEntity() instanceof ImageEntity);
        // A new sticker is selected both in the view and on the entity itself.
        assertTrue(editor.motionView.getSelectedEntity().isSelected());
    }

    @Test
    public void textIsAddedTypedResizedColouredFontedAndReedited() throws Exception {
        PreviewActivity editor = TestSupport.openEditor(TestSupport.picture(300, 200));
        // The text button adds a TextEntity, selects it, shows the text bar and opens the text
        // dialog.
        tap(editor.textButton, 5, 5);
        TextEntity text = (TextEntity) editor.motionView.getSelectedEntity();
        assertTrue(editor.textBarShown);
        EditText box = textBox(editor);
        // Typing updates the layer's text at once, without closing the dialog.
        box.setText("Hello");
        assertEquals("Hello", text.getLayer().getText());
        int narrow = text.getWidth();

        Font font = text.getLayer().getFont();
        // One press of the increase button leaves the size at 0.112, and the entity is re-measured
        // wider.
        editor.findViewById(R.id.increaseFontButton).performClick();
        assertEquals(0.112f, font.getSize(), 1e-5f);
        assertTrue(text.getWidth() > narrow);
        // From 0.02, a press of the decrease button leaves the size unchanged.
        font.setSize(0.02f);
        editor.findViewById(R.id.decreaseFontButton).performClick();
        assertEquals(0.02f, font.getSize(), 1e-5f);

        editor.findViewById(R.id.colorFontButton).performClick();
        AlertDialog colours = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom frame holds the ColorPickerView as its first child; clicking that
        // view's child 3 selects colour 3 of its list.
        ViewGroup picker = (ViewGroup) ((ViewGroup) colours.findViewById(R.id.custom)).getChildAt(0);
        picker.getChildAt(3).performClick();
        // The positive button copies the picked colour into the font.
        colours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals((int) ((ColorPickerView) picker).getAllColors()[3], font.getColor());

        editor.findViewById(R.id.changeFontButton).performClick();
        AlertDialog fonts = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking list row 2 sets the font's typeface to adapter item 2.
        fonts.getListView().performItemClick(null, 2, 2);
        assertEquals(fonts.getListView().getAdapter().getItem(2), font.getTypeface());

        // Closed, it opens again on a double tap on the text.
        box.getRootView().findViewById(R.id.text_editor_done).performClick();
        TestSupport.idle();
        // canvasRect is in view coordinates, so its centre is a point on the text.
        RectF at = text.canvasRect();
        long time = SystemClock.uptimeMillis();
        // Events at 0, 60, 120 and 180 ms form down-up-down-up; the second down falls inside the
        // double-tap window, which reopens the dialog on the existing text.
        for (int i = 0; i < 4; i++) {
            // ACTION_DOWN is 0, ACTION_UP 1.
            touch(editor.motionView, i % 2, at.centerX(), at.centerY(), time + 60 * i);
        }
        TestSupport.idle();
        assertEquals("Hello", textBox(editor).getText().toString());
    }

    @Test
    public void tapSelectsAndRemoveDeletes() throws Exception {
        PreviewActivity editor = editorWithSticker();
        MotionEntity sticker = editor.motionView.getSelectedEntity();
        // The point (1, 1) lies outside the sticker, so this tap clears the selection and the
        // remove item hides.
        tap(editor.motionView, 1, 1);
        assertNull(editor.motionView.getSelectedEntity());
        assertFalse(removeItem(editor).isVisible());

        RectF at = sticker.canvasRect();
        // A tap on the sticker's centre selects that same object again and shows the remove item.
        tap(editor.motionView, at.centerX(), at.centerY());
        assertSame(sticker, editor.motionView.getSelectedEntity());
        assertTrue(removeItem(editor).isVisible());
        // Remove deletes the selected entity and hides the item, so a tap on the same spot then
        // hits nothing.
        editor.onOptionsItemSelected(removeItem(editor));
        assertNull(editor.motionView.getSelectedEntity());
        assertFalse(removeItem(editor).isVisible());
        tap(editor.motionView, at.centerX(), at.centerY());
        assertNull(editor.motionView.getSelectedEntity());
    }

    @Test
    public void draggedAndPinchedStickerIsHitAndDrawnWhereItIs() throws Exception {
        PreviewActivity editor = editorWithSticker();
        MotionView view = editor.motionView;
        MotionEntity sticker = view.getSelectedEntity();
        RectF first = sticker.canvasRect();
        long time = SystemClock.uptimeMillis();
        // Down, a move by (+40, +20), then up within 40 ms: the entity moves by exactly the
        // finger's offset.
        touch(view, MotionEvent.ACTION_DOWN, first.centerX(), first.centerY(), time);
        touch(view, MotionEvent.ACTION_MOVE, first.centerX() + 40, first.centerY() + 20, time + 20);
        touch(view, MotionEvent.ACTION_UP, first.centerX() + 40, first.centerY() + 20, time + 40);
        RectF moved = sticker.canvasRect();
        assertEquals(first.left + 40, moved.left, 0.01f);
        assertEquals(first.top + 20, moved.top, 0.01f);

        // Fingers spread from 180 to 400 px apart.
        time += 1000;
        // The first finger goes down 90 px left of the centre.
        touch(view, MotionEvent.ACTION_DOWN, moved.centerX() - 90, moved.centerY(), time);
        // Pointer index 1 is packed into the action bits so that the event marks the second finger
        // as the one going down.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The second finger lands 90 px right of the centre, 180 px from the first.
        view.dispatchTouchEvent(pinch(time + 10, MotionEvent.ACTION_POINTER_DOWN | second, moved, 90));
        // Halves of 100, 125, ..., 200 spread the fingers to 400 px, about 2.2 times the starting
        // distance; the test asks only for more than 1.3 times.
        for (int half = 100; half <= 200; half += 25) {
            view.dispatchTouchEvent(pinch(time + half, MotionEvent.ACTION_MOVE, moved, half));
        }
        view.dispatchTouchEvent(pinch(time + 210, MotionEvent.ACTION_POINTER_UP | second, moved, 200));
        touch(view, MotionEvent.ACTION_UP, moved.centerX() - 200, moved.centerY(), time + 220);
        RectF scaled = sticker.canvasRect();
        assertTrue(scaled.width() > moved.width() * 1.3f);
        // Both fingers spread evenly about the centre, so scaling keeps the centre within 0.5 px.
        assertEquals(moved.centerX(), scaled.centerX(), 0.5f);

        // The thumbnail: the entities alone, no frame on the selected one, on transparency.
        Bitmap full = view.getThumbnailImage(view.getWidth(), view.getHeight());
        // Just inside the bottom-left corner is the red sticker, and just outside is 0, fully
        // transparent, so neither a selection frame nor a background is drawn.
        assertEquals(Color.RED, full.getPixel((int) scaled.left + 1, (int) scaled.bottom - 1));
        assertEquals(0, full.getPixel((int) scaled.left - 1, (int) scaled.centerY()));
        // The render is scaled to the requested 1000x1000, so the sticker centre maps by 1000 /
        // view size; the int cast applies to the centre before the multiply.
        Bitmap thumbnail = view.getThumbnailImage(1000, 1000);
        assertEquals(1000, thumbnail.getWidth());
        assertEquals(1000, thumbnail.getHeight());
        assertEquals(Color.RED, thumbnail.getPixel((int) scaled.centerX() * 1000 / view.getWidth(),
                (int) scaled.centerY() * 1000 / view.getHeight()));
        assertEquals(0, thumbnail.getPixel(2, 2));

        // Only a tap on no entity reaches the GL view, which closes the filter strip.
        tap(editor.filterButton, 5, 5);
        // A tap on the sticker keeps it selected and does not reach the GL view, so the filter
        // strip stays open.
        tap(view, scaled.left + 2, scaled.bottom - 2);
        assertSame(sticker, view.getSelectedEntity());
        assertTrue(editor.filterPanelShown);
        // The old top-left corner is empty now, so this tap passes through to the GL view: the
        // selection clears and the strip closes.
        tap(view, first.left + 2, first.top + 2);
        assertNull(view.getSelectedEntity());
        assertFalse(editor.filterPanelShown);
    }

    /** Two fingers, half px either side of the centre. */
    private static MotionEvent pinch(long time, int action, RectF around, float half) {
        // Pointer ids equal the indices 0 and 1, so the index packed into a pointer action names
        // the finger with that id; both fingers share the centre's y.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i].x = around.centerX() + (i == 0 ? -half : half);
            at[i].y = around.centerY();
        }
        // Two pointers, no meta or button state, precision 1 on both axes, and device id, edge
        // flags, source and flags all 0.
        return MotionEvent.obtain(time, time, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
