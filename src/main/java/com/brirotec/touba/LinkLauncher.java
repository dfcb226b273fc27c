package com.brirotec.touba;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/**
 * Opens links outside the WebView: in another app, or in another screen of this app.
 */
public final class LinkLauncher {
    private LinkLauncher() {
    }

    /**
     * Opens the screen an andromo://&lt;Class&gt;/&lt;page&gt; link names, on that page. False when the
     * app has no such screen.
     */
    public static boolean tryLaunch(Activity activity, Uri uri) {
        String className = activity.getPackageName() + "." + uri.getHost();
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        if (!Arrays.asList(classes).contains(className)) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, className);
        intent.putExtra("com.brirotec.touba.NAVIGATION_PAGE", uri.getPath());
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent that writes a message to an sms: or smsto: link. */
    public static Intent buildIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens the url in the app that views it, such as the browser. */
    public static void launchUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
