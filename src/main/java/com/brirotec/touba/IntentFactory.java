package com.brirotec.touba;

import android.net.Uri;

/**
 * Prepares the links a page hands to other apps.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /** The link with its scheme normalised, cut to at most maxLength characters. */
    public static Uri withFlags(Uri uri, int maxLength) {
        String text = uri.normalizeScheme().toString();
        return text.length() <= maxLength ? Uri.parse(text) : Uri.parse(text.substring(0, maxLength));
    }

    /** The link without surrounding blanks and with its scheme normalised, for an outside viewer. */
    public static Uri sanitize(Uri uri) {
        return Uri.parse(uri.toString().trim()).normalizeScheme();
    }
}
