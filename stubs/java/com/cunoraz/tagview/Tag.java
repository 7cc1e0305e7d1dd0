package com.cunoraz.tagview;

import android.graphics.Color;

/**
 * Stand-in for the tag-chip library's Tag: one chip's text, id and colour.
 */
public class Tag {

    public int id;
    public String text;
    public int layoutColor = Color.GRAY;

    public Tag(String text) {
        this.text = text;
    }
}
