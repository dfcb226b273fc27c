package com.brirotec.touba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host: opens the launcher activity the manifest names and
 * prints what the screen shows. Run with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

        WebView webView = screen.findViewById(R.id.webView1);
        System.out.println("Screen: " + launcher.getSimpleName());
        System.out.println("Title:  " + screen.getTitle());
        System.out.println("Page:   " + (webView != null ? shadowOf(webView).getLastLoadedUrl() : "(none)"));
    }
}
