package com.pelrelio.sounds.watercock;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeAttributes {
    private ThemeAttributes() {
    }

    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource the attribute points at, or 0 when the theme does not set it.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's colour for controls, or the fallback when the theme has none.
     */
    static int getIconColor(Context context, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorControlNormal});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
