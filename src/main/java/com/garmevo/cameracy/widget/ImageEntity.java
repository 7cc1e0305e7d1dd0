/*
 * A motion entity that draws a bitmap through the inherited matrix and recycles it on release. The
 * constructor fits the bitmap to the canvas through canvasScale and records its outline in
 * srcPoints, and width and height are always read live from the bitmap.
 */
package com.garmevo.cameracy.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmevo.cameracy.viewmodel.Layer;

public class ImageEntity extends MotionEntity {

    @NonNull
    private final Bitmap bitmap;

    public ImageEntity(@NonNull Layer layer, @NonNull Bitmap bitmap,
                       @IntRange(from = 1) int canvasWidth, @IntRange(from = 1) int canvasHeight) {
        super(layer, canvasWidth, canvasHeight);
        this.bitmap = bitmap;

        float width = bitmap.getWidth();
        float height = bitmap.getHeight();

        // Picks the smaller axis ratio so the whole bitmap fits while keeping its aspect ratio; a
        // 1000×500 bitmap on a 500×500 canvas gives min(0.5, 1.0) = 0.5.
        canvasScale = Math.min(canvasWidth * 1.0f / width, canvasHeight * 1.0f / height);

        // srcPoints holds x,y pairs for the corners, clockwise from top-left, and indices 8–9
        // repeat the top-left corner to close the outline.
        srcPoints[0] = 0;
        srcPoints[1] = 0;

        srcPoints[2] = width;
        srcPoints[3] = 0;

        srcPoints[4] = width;
        srcPoints[5] = height;

        srcPoints[6] = 0;
        srcPoints[7] = height;

        srcPoints[8] = 0;
        srcPoints[9] = 0;
    }

    @Override
    public void drawContent(@NonNull Canvas canvas, @Nullable Paint drawingPaint) {
        canvas.drawBitmap(bitmap, matrix, drawingPaint);
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public void release() {
        // The isRecycled check makes repeated release calls do nothing after the first.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
