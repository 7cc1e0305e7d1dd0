/*
 * Lists system font family names and turns a name into a Typeface. Each typeface is created on
 * first request and reused after that. FontsAdapter draws every name in its typeface through
 * getTypeface.
 */
package com.garmevo.cameracy.util;

import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fonts text can be drawn in: Android's own font families, so no font files are needed.
 */
public class FontProvider {

    private static final String DEFAULT_FONT_NAME = "sans-serif";
    private static final List<String> FONT_NAMES = Arrays.asList(
            DEFAULT_FONT_NAME, "serif", "monospace", "sans-serif-condensed", "sans-serif-light");

    /**
     * Grows by one entry per distinct name asked for, including names outside FONT_NAMES.
     */
    private final Map<String, Typeface> typefaces = new HashMap<>();

    public FontProvider(Resources resources) {
    }

    @NonNull
    public List<String> getFontNames() {
        // Returns the same fixed list on every call; Arrays.asList allows set but not add or
        // remove.
        return FONT_NAMES;
    }

    @NonNull
    public String getDefaultFontName() {
        return DEFAULT_FONT_NAME;
    }

    /** The typeface of a family name, the default one for null. */
    @NonNull
    public Typeface getTypeface(@Nullable String name) {
        String key = name == null ? DEFAULT_FONT_NAME : name;
        Typeface typeface = typefaces.get(key);
        if (typeface == null) {
            // Typeface.create returns the default family for a name the system does not know, and
            // that result is cached under the name given.
            typeface = Typeface.create(key, Typeface.NORMAL);
            typefaces.put(key, typeface);
        }
        return typeface;
    }
}
