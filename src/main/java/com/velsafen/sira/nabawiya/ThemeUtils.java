/*
 * Wraps Theme.resolveAttribute for two uses. One is the app's current theme, reached through a
 * Context. The other is a theme that getStyle builds from a single style, so that getTextColor and
 * getSecondaryColor can read its colours. A missing attribute returns the stated fallback rather
 * than throwing.
 */
package com.velsafen.sira.nabawiya;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme and from a style given by resource id.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that a theme attribute names, or -1 when the theme does not set it. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a colour given as a resource leaves its resource id, which is
        // then looked up. A literal colour arrives in data with resourceId 0.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The resource id that a theme attribute refers to, or 0 when the theme does not set it. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference stays unresolved, so data holds the referenced id
        // itself.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** A theme holding just the given style, so its attributes can be read. */
    public static Resources.Theme getStyle(Context context, int resId) {
        Resources.Theme style = context.getResources().newTheme();
        // force set to true lets the style's values overwrite anything already in the fresh theme.
        style.applyStyle(resId, true);
        return style;
    }

    /** The style's primary text colour, or -1 when it sets none. */
    public static int getTextColor(Resources.Theme style) {
        return resolveColor(style, android.R.attr.textColorPrimary, -1);
    }

    /** The style's secondary text colour, or the given primary colour when it sets none. */
    public static int getSecondaryColor(Resources.Theme style, int primary) {
        return resolveColor(style, android.R.attr.textColorSecondary, primary);
    }

    private static int resolveColor(Resources.Theme style, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!style.resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // Only inline colour ints count. A value of any other type, such as a colour selector
        // file, gives the fallback.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? value.data : fallback;
    }
}
