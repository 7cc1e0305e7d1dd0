/*
 * Builds a tagview Tag from text and then sets its id and layout colour, which the constructor
 * used here does not take.
 */
package com.garmevo.cameracy.widget;

import com.cunoraz.tagview.Tag;

public class CustomTag {

    private Tag tag;

    public CustomTag(int id, String text, int layoutColor) {
        this.tag = new Tag(text);
        this.tag.id = id;
        this.tag.layoutColor = layoutColor;
    }

    public Tag getTag() {
        return tag;
    }
}
