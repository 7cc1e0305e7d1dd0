package com.cunoraz.tagview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for the tag-chip library's TagView: a row (no wrapping) of TextView chips in the tags'
 * colours, white text; a tap reports the tag and its place.
 */
public class TagView extends LinearLayout {

    public interface OnTagClickListener {
        void onTagClick(Tag tag, int position);
    }

    private OnTagClickListener listener;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One horizontal row that never wraps, unlike the tag library's TagView, which flows chips
        // onto further lines.
        setOrientation(HORIZONTAL);
    }

    public void addTags(List<Tag> tags) {
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (final Tag tag : tags) {
            final int position = getChildCount();
            TextView chip = new TextView(getContext());
            chip.setText(tag.text);
            chip.setTextColor(Color.WHITE);
            chip.setBackgroundColor(tag.layoutColor);
            chip.setPadding(pad, pad / 2, pad, pad / 2);
            chip.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onTagClick(tag, position);
                }
            });
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(pad / 2, pad / 2, pad / 2, pad / 2);
            addView(chip, params);
        }
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }
}
