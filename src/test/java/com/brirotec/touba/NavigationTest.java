package com.brirotec.touba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void navigationMenuOpensAnotherScreenOfTheList() {
        Html98326 first = Robolectric.buildActivity(Html98326.class).setup().get();
        Menu menu = shadowOf(first).getOptionsMenu();
        assertNotNull(menu);

        // Keeps the last menu item that has a submenu, and takes that as the list of screens.
        SubMenu screens = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).hasSubMenu()) {
                screens = menu.getItem(i).getSubMenu();
            }
        }
        // The list of screens has 56 entries.
        assertEquals(56, screens.size());
        MenuItem target = null;
        for (int j = 0; j < screens.size(); j++) {
            if ("HTML 98395".contentEquals(screens.getItem(j).getTitle())) {
                target = screens.getItem(j);
            }
        }
        assertNotNull(target);
        first.onOptionsItemSelected(target);

        Intent started = shadowOf(first).getNextStartedActivity();
        assertEquals(Html98395.class.getName(), started.getComponent().getClassName());
        // The second screen is built from the intent the first one started, so its title and start
        // page come through that intent.
        Html98395 second = Robolectric.buildActivity(Html98395.class, started).setup().get();
        assertEquals("HTML 98395", second.getTitle().toString());
        WebView webView = second.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Html98395/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void andromoLinkInAPageOpensTheScreenItNamesOnItsPage() {
        Html98326 first = Robolectric.buildActivity(Html98326.class).setup().get();
        WebView page = first.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // The link's host names the screen, and its path names the page that screen opens on.
        assertTrue(client.shouldOverrideUrlLoading(page, "andromo://Html98395/article.html"));
        Intent started = shadowOf(first).getNextStartedActivity();
        Html98395 second = Robolectric.buildActivity(Html98395.class, started).setup().get();
        WebView webView = second.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Html98395/article.html", shadowOf(webView).getLastLoadedUrl());

        // An unknown screen is still handled: the client returns true, no activity starts, and a
        // toast shows the link that failed.
        assertTrue(client.shouldOverrideUrlLoading(page, "andromo://Missing/"));
        assertNull(shadowOf(first).getNextStartedActivity());
        assertEquals("Could not open andromo://Missing/", ShadowToast.getTextOfLatestToast());
    }
}
