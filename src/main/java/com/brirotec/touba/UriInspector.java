package com.brirotec.touba;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells what a link in a page points to, and how to show it in a message.
 */
public final class UriInspector {
    private static final int MAX_DISPLAY_LENGTH = 60;

    private UriInspector() {
    }

    /** An andromo:// link to another screen of the app. */
    public static boolean isAndromoUri(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /** A link no other app can open (bundled pages, about:, javascript:, data:): it stays in the WebView. */
    public static boolean isBlockedUri(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "about".equals(scheme) || "javascript".equals(scheme) || "data".equals(scheme);
    }

    /** The tel: link with the number's separators removed, ready to dial. */
    public static Uri getPhoneNumber(Uri uri) {
        return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
    }

    /** The link as a reader sees it, without percent escapes. */
    public static String getDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Text cut to a length that fits a message. */
    public static String toDisplayText(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
