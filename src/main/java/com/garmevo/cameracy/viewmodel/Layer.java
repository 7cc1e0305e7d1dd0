/*
 * Holds one entity's canvas position and scale. The constructor takes the starting scale from the
 * overridable initialScale, and every later change of scale goes through setScale, which clamps
 * it.
 */
package com.garmevo.cameracy.viewmodel;

/**
 * Placement of one entity on the canvas: its top-left corner in canvas pixels and its scale, as
 * the drag and pinch gestures change them.
 */
public class Layer {

    public static final float MIN_SCALE = 0.06f;
    public static final float MAX_SCALE = 4f;

    private float x;
    private float y;
    private float scale;

    public Layer() {
        // initialScale runs inside this constructor, so an override runs before its own class's
        // fields are initialised and must not read them.
        scale = initialScale();
    }

    /**
     * A sticker starts at 40% of the size that fits the canvas.
     */
    protected float initialScale() {
        return 0.4f;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        // Clamps to the range MIN_SCALE..MAX_SCALE, so setScale(10) stores 4 and setScale(0.01)
        // stores 0.06.
        this.scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    /**
     * Multiplies the scale by the factor, kept within MIN_SCALE and MAX_SCALE.
     */
    public void postScale(float factor) {
        setScale(scale * factor);
    }

    public void postTranslate(float dx, float dy) {
        // Position has no bounds, so a drag can move a layer partly or wholly off the canvas.
        x += dx;
        y += dy;
    }
}
