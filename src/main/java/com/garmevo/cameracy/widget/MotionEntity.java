/*
 * Base for the overlays drawn on the picture. Subclasses supply the content and its size, and this
 * class turns the layer's placement into one matrix that serves both drawing and hit tests.
 * updateMatrix rebuilds that matrix from canvasScale and the layer each time canvasRect or draw
 * runs, so a change to the layer shows on the next call with no refresh step. Subclasses fill
 * srcPoints with the content corners, and draw maps them to destPoints to outline the selected
 * entity.
 */
package com.garmevo.cameracy.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmevo.cameracy.viewmodel.Layer;

/**
 * Something drawn over the picture in MotionView. Its content, getWidth() x getHeight() in its own
 * pixels, is drawn through a matrix scaled by canvasScale * the layer's scale and moved to the
 * layer's position.
 */
public abstract class MotionEntity {

    @NonNull
    protected final Layer layer;
    /**
     * Shared by drawing and hit testing and reset on every use, so between calls it holds only
     * what the last updateMatrix left in it.
     */
    protected final Matrix matrix = new Matrix();
    /** Scale from the content's own pixels to canvas pixels at layer scale 1. */
    protected float canvasScale = 1f;
    /** Content corners (x, y pairs, clockwise from top-left), in content pixels. */
    protected final float[] srcPoints = new float[10];
    /** srcPoints mapped through the matrix. */
    protected final float[] destPoints = new float[10];
    protected final int canvasWidth;
    protected final int canvasHeight;
    private boolean isSelected;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MotionEntity(@NonNull Layer layer, int canvasWidth, int canvasHeight) {
        this.layer = layer;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(3f);
    }

    public abstract void drawContent(@NonNull Canvas canvas, @Nullable Paint drawingPaint);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void release();

    @NonNull
    public Layer getLayer() {
        return layer;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    protected void updateMatrix() {
        // Scale comes first and translation second, so the content's (0,0) lands exactly on the
        // layer's (x, y). Example: canvasScale 1, layer scale 0.4 and position (100, 50) put
        // 500x200 content at (100,50)-(300,130).
        float scale = canvasScale * layer.getScale();
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(layer.getX(), layer.getY());
    }

    /** The content's rectangle on the canvas. */
    @NonNull
    public RectF canvasRect() {
        updateMatrix();
        // Built from getWidth and getHeight, so the result changes as soon as a subclass's content
        // size changes.
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        matrix.mapRect(rect);
        return rect;
    }

    @NonNull
    public PointF absoluteCenter() {
        RectF rect = canvasRect();
        return new PointF(rect.centerX(), rect.centerY());
    }

    public void moveCenterTo(@NonNull PointF center) {
        // Moves the layer by the gap between the current centre and the wanted one and leaves the
        // scale alone.
        PointF current = absoluteCenter();
        layer.postTranslate(center.x - current.x, center.y - current.y);
    }

    /** Whether the point, in canvas pixels, lies on the entity as it is placed now. */
    public boolean pointInLayerRect(@NonNull PointF point) {
        // Tests against the axis-aligned rectangle of the scaled and moved content, which is the
        // same area the frame outlines.
        return canvasRect().contains(point.x, point.y);
    }

    /**
     * Draws the content, and a frame around it when selected.
     */
    public void draw(@NonNull Canvas canvas, @Nullable Paint drawingPaint) {
        updateMatrix();
        drawContent(canvas, drawingPaint);
        if (isSelected) {
            // Maps only the first four points, eight floats, so those must hold the corners in
            // order for the frame to close.
            matrix.mapPoints(destPoints, 0, srcPoints, 0, 4);
            // Each pass joins one corner to the next, and the modulo joins the last corner back to
            // the first.
            for (int i = 0; i < 8; i += 2) {
                canvas.drawLine(destPoints[i], destPoints[i + 1],
                        destPoints[(i + 2) % 8], destPoints[(i + 3) % 8], borderPaint);
            }
        }
    }
}
