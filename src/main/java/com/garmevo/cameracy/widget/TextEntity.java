/*
 * Turns the TextLayer's text and Font into a bitmap and leaves its placement to MotionEntity; that
 * bitmap is both the drawn content and the source of getWidth and getHeight. updateEntity is the
 * only path that renders: the constructor calls it, and it must be called again whenever the
 * layer's text or Font changes, because drawing always uses the last bitmap. canvasScale is never
 * changed here, so at layer scale 1 one bitmap pixel is one canvas pixel.
 */
package com.garmevo.cameracy.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmevo.cameracy.util.FontProvider;
import com.garmevo.cameracy.viewmodel.Font;
import com.garmevo.cameracy.viewmodel.TextLayer;

/**
 * Text on the picture. The layer's text is rendered into a bitmap in its Font: the size is a
 * fraction of the canvas width, lines wrap at the canvas width and are centred.
 */
public class TextEntity extends MotionEntity {

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    @NonNull
    private final FontProvider fontProvider;
    @Nullable
    private Bitmap bitmap;

    public TextEntity(@NonNull TextLayer textLayer, int canvasWidth, int canvasHeight,
                      @NonNull FontProvider fontProvider) {
        super(textLayer, canvasWidth, canvasHeight);
        this.fontProvider = fontProvider;
        updateEntity();
    }

    /**
     * Renders the text again after a change of text or Font, keeping the entity's centre.
     */
    public void updateEntity() {
        // The first render has no centre to keep, so a new entity stays at the layer's position;
        // later renders note the centre before the size changes.
        PointF center = bitmap != null ? absoluteCenter() : null;
        Bitmap old = bitmap;
        // The old bitmap is recycled only once the new one exists, and getWidth and getHeight
        // switch to the new size at once.
        bitmap = render();
        if (old != null) {
            old.recycle();
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // Corners run clockwise from the top-left, the order MotionEntity.draw needs to close its
        // frame.
        srcPoints[0] = 0;
        srcPoints[1] = 0;
        srcPoints[2] = width;
        srcPoints[3] = 0;
        srcPoints[4] = width;
        srcPoints[5] = height;
        srcPoints[6] = 0;
        srcPoints[7] = height;
        if (center != null) {
            // Re-centring makes a longer or shorter text grow or shrink equally on both sides.
            moveCenterTo(center);
        }
    }

    @SuppressWarnings("deprecation")
    private Bitmap render() {
        // Before layout the canvas may be 0x0.
        int maxWidth = Math.max(1, canvasWidth);
        TextLayer textLayer = getLayer();
        Font font = textLayer.getFont();
        String text = textLayer.getText() == null ? "" : textLayer.getText();
        // Font size times the canvas width, with a floor of 1 px: size 0.1 on a 1080-px canvas
        // gives 108-px text.
        textPaint.setTextSize(Math.max(1f, font.getSize() * maxWidth));
        textPaint.setColor(font.getColor());
        textPaint.setTypeface(fontProvider.getTypeface(font.getTypeface()));

        // An empty text keeps one em of width, so it can still be seen selected and tapped.
        float desired = Math.max(StaticLayout.getDesiredWidth(text, textPaint), textPaint.getTextSize());
        // The single-line width, rounded up, capped at the canvas width so that longer text wraps,
        // and at least 1 px. Example: a 250.3-px line on a 200-px canvas gives 200, and the text
        // wraps.
        int width = Math.max(1, Math.min(maxWidth, (int) Math.ceil(desired)));
        // Line-spacing multiplier 1, no extra spacing and no font padding, so the height is just
        // the lines' height.
        StaticLayout layout = new StaticLayout(text, textPaint, width,
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        // Floor of 1 because createBitmap needs positive dimensions.
        int height = Math.max(1, layout.getHeight());

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(result));
        return result;
    }

    @Override
    @NonNull
    public TextLayer getLayer() {
        return (TextLayer) layer;
    }

    @Override
    public void drawContent(@NonNull Canvas canvas, @Nullable Paint drawingPaint) {
        // Draws nothing once release has recycled the bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, matrix, drawingPaint);
        }
    }

    @Override
    public int getWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    @Override
    public int getHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    @Override
    public void release() {
        // The field stays set, so getWidth and getHeight still report the old size after release.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
