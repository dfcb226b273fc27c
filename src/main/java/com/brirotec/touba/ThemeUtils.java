package com.brirotec.touba;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme and from the toolbar theme it names.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points to, such as the toolbar theme, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colour of a theme attribute such as colorPrimary, or 0 when the theme lacks it. */
    public static int getAttrColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    /** The context with the given theme applied on top of the context's own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a (themed) context. */
    public static int getTextColor(Context context) {
        return color(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The secondary text colour of a (themed) context, or fallback when it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return color(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The primary colour of a theme, such as the toolbar's background colour. */
    public static int getThemeColor(Context context, int themeResId) {
        return getAttrColor(getThemedContext(context, themeResId), R.attr.colorPrimary);
    }

    /** Black or white, whichever reads better on the colour. */
    public static int getContrastColor(int color) {
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness > 150 ? Color.BLACK : Color.WHITE;
    }

    /** The colour half way between two colours. */
    public static int blendColor(int color, int otherColor) {
        return Color.argb((Color.alpha(color) + Color.alpha(otherColor)) / 2,
                (Color.red(color) + Color.red(otherColor)) / 2,
                (Color.green(color) + Color.green(otherColor)) / 2,
                (Color.blue(color) + Color.blue(otherColor)) / 2);
    }

    private static int color(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
