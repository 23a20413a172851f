package com.bribera.nadadering.arenaofvalor;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and styles from the current theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource an attribute points to, or 0. */
    static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour: what reads on its background. */
    static int getPrimaryColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    static int getSecondaryColor(Context themed, int fallback) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
