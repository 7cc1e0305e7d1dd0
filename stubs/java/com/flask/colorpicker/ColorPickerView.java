package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the colour picker's wheel: a row of swatches, the initial colour first, then
 * evenly spaced hues; a tap selects one.
 */
public class ColorPickerView extends LinearLayout {

    public enum WHEEL_TYPE { FLOWER, CIRCLE }

    private final Integer[] colors;
    private int selected;

    /**
     * Offers only `density` flat swatches, unlike the library's view, which draws a continuous
     * colour wheel.
     */
    public ColorPickerView(Context context, int initialColor, int density) {
        super(context);
        colors = new Integer[Math.max(1, density)];
        colors[0] = initialColor;
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < colors.length; i++) {
            if (i > 0) {
                colors[i] = Color.HSVToColor(new float[] {(i - 1) * 360f / (colors.length - 1), 0.8f, 0.9f});
            }
            View swatch = new View(context);
            swatch.setBackgroundColor(colors[i]);
            final int index = i;
            swatch.setOnClickListener(v -> select(index));
            addView(swatch, new LayoutParams(0, size, 1));
        }
        select(0);
    }

    /** The chosen swatch is full height, the others shorter. */
    public void select(int index) {
        selected = index;
        for (int i = 0; i < colors.length; i++) {
            getChildAt(i).setSelected(i == index);
            getChildAt(i).setScaleY(i == index ? 1f : 0.6f);
        }
    }

    public int getSelectedColor() {
        return colors[selected];
    }

    public Integer[] getAllColors() {
        return colors.clone();
    }
}
