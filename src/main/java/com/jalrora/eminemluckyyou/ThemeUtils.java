/*
 * Reads one theme attribute at a time through a one-element TypedArray, which is recycled in a
 * finally block even when reading throws. The public color helpers differ only in the theme, the
 * attribute and the fallback they pass to getColor. obtainStyle builds a new theme from the
 * context's resources and copies the context's theme into it, so applying the style leaves the
 * context's own theme unchanged.
 */
package com.jalrora.eminemluckyyou;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colors and style references from themes. A color that is not set reads as -1.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getAttributeColor(Context context, int attr) {
        // As an ARGB int, -1 is 0xFFFFFFFF, which is opaque white.
        return getColor(context.getTheme(), attr, -1);
    }

    /**
     * @return Resource id the attribute refers to, 0 when it is not set.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * @return The context's theme with the style applied over it.
     */
    public static Resources.Theme obtainStyle(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // Passing true for force lets the style's values replace those copied from the context
        // theme.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    public static int getAccentColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.colorAccent, -1);
    }

    /**
     * Reads colorControlNormal; the caller chooses the value returned when it is unset.
     */
    public static int getIconColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.colorControlNormal, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            // Index 0 is the only attribute requested.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
