/*
 * Finds the launcher activity through the package manager's launch intent, starts it with
 * Robolectric's full lifecycle, and checks its class, its title and the bundled page its WebView
 * last loaded.
 */
package com.brirotec.touba;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherScreenOpensWithItsTitleAndPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent names the class only as a string, so it is loaded by name and narrowed
        // to Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        // setup() runs create, start and resume, so the page load has happened before the checks.
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(Html98326.class, launcher);
        assertEquals("HTML 98326", screen.getTitle().toString());
        WebView webView = screen.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Html98326/index.html", shadowOf(webView).getLastLoadedUrl());
    }
}
