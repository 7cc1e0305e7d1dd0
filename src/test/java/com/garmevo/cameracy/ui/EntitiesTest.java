package com.garmevo.cameracy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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

/**
 * Jobs 5 (editor side), 6 and 7: stickers and text in the editor's MotionView; then its hit test,
 * touch routing and thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntitiesTest {

    private static void touch(View view, int action, float x, float y, long time) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap, then time enough that the next one is no double tap. */
    private static void tap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, time);
        touch(view, MotionEvent.ACTION_UP, x, y, time + 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static PreviewActivity editorWithSticker(int color) throws Exception {
        PreviewActivity editor = TestSupport.openEditor(TestSupport.picture(300, 200));
        tap(editor.stickerButton, 5, 5);
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(StickersActivity.class.getName(), request.getComponent().getClassName());
        Bitmap sticker = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        sticker.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("bitmap_sticker", png.toByteArray()));
        TestSupport.idle();
        return editor;
    }

    private static MenuItem removeItem(PreviewActivity editor) {
        TestSupport.idle();
        return ((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_remove);
    }

    @Test
    public void stickerResultLandsSelectedInTheMotionView() throws Exception {
        PreviewActivity editor = editorWithSticker(Color.RED);
        MotionEntity entity = editor.motionView.getSelectedEntity();
        assertTrue(entity instanceof ImageEntity);
        assertTrue(entity.isSelected());
        assertTrue(removeItem(editor).isVisible());
    }

    @Test
    public void textIsAddedEditedResizedColouredAndRetyped() throws Exception {
        PreviewActivity editor = TestSupport.openEditor(TestSupport.picture(300, 200));
        tap(editor.textButton, 5, 5);
        TextEntity text = (TextEntity) editor.motionView.getSelectedEntity();
        DialogFragment editorDialog = (DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(TextEditorDialogFragment.class.getName());
        EditText box = editorDialog.getDialog().findViewById(R.id.edit_text_view);
        box.setText("Hello");
        assertEquals("Hello", text.getLayer().getText());
        int narrow = text.getWidth();

        Font font = text.getLayer().getFont();
        editor.findViewById(R.id.increaseFontButton).performClick();
        assertEquals(0.112f, font.getSize(), 1e-5f);
        assertTrue(text.getWidth() > narrow);
        font.setSize(0.02f);
        editor.findViewById(R.id.decreaseFontButton).performClick();
        assertEquals(0.02f, font.getSize(), 1e-5f);

        editor.findViewById(R.id.colorFontButton).performClick();
        AlertDialog colours = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView picker = find(colours.getWindow().getDecorView(), ColorPickerView.class);
        picker.getChildAt(3).performClick();
        colours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals((int) picker.getAllColors()[3], font.getColor());

        editor.findViewById(R.id.changeFontButton).performClick();
        AlertDialog fonts = (AlertDialog) ShadowDialog.getLatestDialog();
        fonts.getListView().performItemClick(null, 2, 2);
        assertEquals(fonts.getListView().getAdapter().getItem(2), font.getTypeface());

        // A double tap on the text opens the editor again, holding the text.
        editorDialog.dismiss();
        TestSupport.idle();
        RectF at = text.canvasRect();
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            touch(editor.motionView, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), time + 100 * i);
            touch(editor.motionView, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), time + 100 * i + 30);
        }
        TestSupport.idle();
        DialogFragment again = (DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(TextEditorDialogFragment.class.getName());
        assertNotEquals(editorDialog, again);
        assertEquals("Hello", ((EditText) again.getDialog().findViewById(R.id.edit_text_view)).getText().toString());
    }

    @Test
    public void tapSelectsAndRemoveDeletes() throws Exception {
        PreviewActivity editor = editorWithSticker(Color.RED);
        MotionEntity sticker = editor.motionView.getSelectedEntity();
        tap(editor.motionView, 1, 1);
        assertNull(editor.motionView.getSelectedEntity());
        assertFalse(removeItem(editor).isVisible());

        RectF at = sticker.canvasRect();
        tap(editor.motionView, at.centerX(), at.centerY());
        assertSame(sticker, editor.motionView.getSelectedEntity());
        Toolbar toolbar = editor.findViewById(R.id.toolbar);
        assertTrue(removeItem(editor).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_remove, 0);
        assertNull(editor.motionView.getSelectedEntity());
        assertFalse(removeItem(editor).isVisible());
        tap(editor.motionView, at.centerX(), at.centerY());
        assertNull(editor.motionView.getSelectedEntity());
    }

    @Test
    public void movedAndPinchedStickerIsHitWhereItIsDrawnAndHidesTouchesFromTheImage() throws Exception {
        PreviewActivity editor = editorWithSticker(Color.RED);
        MotionView view = editor.motionView;
        MotionEntity sticker = view.getSelectedEntity();
        RectF first = sticker.canvasRect();
        long time = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, first.centerX(), first.centerY(), time);
        touch(view, MotionEvent.ACTION_MOVE, first.centerX() + 40, first.centerY() + 20, time + 20);
        touch(view, MotionEvent.ACTION_UP, first.centerX() + 40, first.centerY() + 20, time + 40);
        RectF moved = sticker.canvasRect();
        assertEquals(first.left + 40, moved.left, 0.01f);
        assertEquals(first.top + 20, moved.top, 0.01f);

        // Two fingers spread from 180 px apart to 400 px around the sticker's centre.
        time += 1000;
        touch(view, MotionEvent.ACTION_DOWN, moved.centerX() - 90, moved.centerY(), time);
        view.dispatchTouchEvent(pinch(time + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), moved, 90));
        for (int half = 100; half <= 200; half += 25) {
            view.dispatchTouchEvent(pinch(time + half, MotionEvent.ACTION_MOVE, moved, half));
        }
        view.dispatchTouchEvent(pinch(time + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), moved, 200));
        touch(view, MotionEvent.ACTION_UP, moved.centerX() - 200, moved.centerY(), time + 210);
        RectF scaled = sticker.canvasRect();
        assertTrue(scaled.width() > moved.width() * 1.3f);
        assertEquals(moved.centerX(), scaled.centerX(), 0.5f);

        tap(editor.filterButton, 5, 5);
        assertTrue(editor.filterPanelShown);
        tap(view, 1, 1);
        assertNull(view.getSelectedEntity());
        assertFalse(editor.filterPanelShown);
        tap(editor.filterButton, 5, 5);
        tap(view, scaled.left + 2, scaled.bottom - 2);
        assertSame(sticker, view.getSelectedEntity());
        assertTrue(editor.filterPanelShown);
        tap(view, first.left + 2, first.top + 2);
        assertNull(view.getSelectedEntity());
    }

    @Test
    public void thumbnailHoldsTheEntitiesAloneOnTransparency() throws Exception {
        PreviewActivity editor = editorWithSticker(Color.RED);
        MotionView view = editor.motionView;
        RectF at = view.getSelectedEntity().canvasRect();
        System.out.println("DBG lp " + view.getLayoutParams().width + "x" + view.getLayoutParams().height + " size " + view.getWidth() + "x" + view.getHeight() + " img " + editor.mImageView.getImageWidth() + " focus " + editor.hasWindowFocus());
        editor.onWindowFocusChanged(true); TestSupport.idle(); System.out.println("DBG2 " + view.getWidth() + "x" + view.getHeight());
        Bitmap full = view.getThumbnailImage(view.getWidth(), view.getHeight());
        assertEquals(Color.RED, full.getPixel((int) at.centerX(), (int) at.centerY()));
        assertEquals(Color.TRANSPARENT, full.getPixel(1, 1));
        // The selected sticker's frame is left out.
        assertEquals(Color.TRANSPARENT, full.getPixel((int) at.left - 1, (int) at.centerY()));

        Bitmap thumbnail = view.getThumbnailImage(1000, 1000);
        assertEquals(1000, thumbnail.getWidth());
        assertEquals(1000, thumbnail.getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, thumbnail.getConfig());
        assertEquals(Color.RED, thumbnail.getPixel((int) (at.centerX() * 1000 / view.getWidth()),
                (int) (at.centerY() * 1000 / view.getHeight())));
        assertEquals(0, Color.alpha(thumbnail.getPixel(3, 3)));
    }

    private static MotionEvent pinch(long time, int action, RectF around, float half) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = around.centerX() + (i == 0 ? -half : half);
            coords[i].y = around.centerY();
        }
        return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
