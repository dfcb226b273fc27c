package com.brirotec.touba;

import android.content.Context;

import java.util.Arrays;

/**
 * Names of the app's screens, as listed in activity_000_classes and titled by their
 * &lt;Class&gt;_activity_title strings.
 */
public final class StationNames {
    private StationNames() {
    }

    /** The position of the screen in activity_000_classes, or -1. */
    public static int getIndex(Context context) {
        return Arrays.asList(classes(context)).indexOf(context.getClass().getName());
    }

    /** The title of the screen at index, or the app's name when index names no screen. */
    public static String getName(Context context, int index) {
        String[] classes = classes(context);
        if (index < 0 || index >= classes.length) {
            return context.getString(R.string.app_name);
        }
        String name = classes[index].substring(classes[index].lastIndexOf('.') + 1);
        return context.getString(context.getResources().getIdentifier(name + "_activity_title", "string", context.getPackageName()));
    }

    private static String[] classes(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }
}
