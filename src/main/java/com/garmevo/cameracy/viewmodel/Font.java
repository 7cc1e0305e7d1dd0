/*
 * Holds text styling (colour, size and typeface name) and lets size be changed by deltas; only
 * decreaseSize enforces a lower bound, while increaseSize and setSize accept any value.
 */
package com.garmevo.cameracy.viewmodel;

public class Font {

    private int color;
    private float size;
    private String typeface;

    private interface Limits {
        float MIN_FONT_SIZE = 0.01f;
    }

    public Font() {
    }

    public void decreaseSize (float sizeDelta) {
        // Steps that would take size below 0.01 are ignored rather than clamped, so size 0.05 with
        // delta 0.05 stays 0.05.
        if (size - sizeDelta >= Limits.MIN_FONT_SIZE) size -= sizeDelta;
    }

    public int getColor() {
        return color;
    }

    public float getSize() {
        return size;
    }

    public String getTypeface() {
        return typeface;
    }

    public void increaseSize (float sizeDelta) {
        size += sizeDelta;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setTypeface(String typeface) {
        this.typeface = typeface;
    }
}
