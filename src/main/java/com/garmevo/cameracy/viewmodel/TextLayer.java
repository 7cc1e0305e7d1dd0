/*
 * Adds the text and Font that TextEntity renders from. Both start null and are stored as given,
 * with no checks.
 */
package com.garmevo.cameracy.viewmodel;

/**
 * Layer of a text entity: the text and its Font. Text is drawn at its font size, so it starts
 * unscaled.
 */
public class TextLayer extends Layer {

    private String text;
    private Font font;

    @Override
    protected float initialScale() {
        // Called from Layer's constructor, which is possible because it reads no field of this
        // class.
        return 1f;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }
}
