package com.evsafen.android.utils;

/**
 * Font family names for Typeface.create; Android ships these families with the system fonts.
 */
public final class FontsUtils {
    public static final String LIGHT = "sans-serif-light";
    public static final String REGULAR = "sans-serif";
    public static final String MEDIUM = "sans-serif-medium";

    private FontsUtils() {
    }
}
