package com.brirotec.touba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Scanner;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlScreenTest {

    /**
     * Each row holds the test label, which is also the screen's asset folder, then the activity
     * class and a page its start page links to.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Html98326", Html98326.class, "second.html"},
                {"Html98395", Html98395.class, "article.html"}});
    }

    private final String name;
    private final Class<? extends AndromoActivity> screenClass;
    private final String secondPage;
    private AndromoActivity screen;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    public HtmlScreenTest(String name, Class<? extends AndromoActivity> screenClass, String secondPage) {
        this.name = name;
        this.screenClass = screenClass;
        this.secondPage = secondPage;
    }

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume and builds its options menu,
        // so the WebView and the menu exist for every test.
        screen = Robolectric.buildActivity(screenClass).setup().get();
        webView = screen.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
    }

    private String page(String file) {
        return "file:///android_asset/" + name + "/" + file;
    }

    private String asset(String file) throws Exception {
        try (InputStream in = screen.getAssets().open(name + "/" + file)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one string.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void opensOnItsBundledStartPage() throws Exception {
        assertEquals(page("index.html"), shadowWebView.getLastLoadedUrl());
        String start = asset("index.html");
        // The start page links to the second page by a bare relative href, which is what makes it
        // load from the same asset folder.
        assertTrue(start.contains("href=\"" + secondPage + "\""));
        assertTrue(asset(secondPage).contains("<h1>"));
    }

    @Test
    public void bundledLinkLoadsInTheWebView() {
        // False means the WebView loads the bundled page itself and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, page(secondPage)));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void httpLinkStaysInTheWebViewWhileMailAndPhoneLinksLeaveThroughAnIntent() {
        // The app opens web links in place (its external-link setting is off).
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://www.example.com/"));
        assertNull(shadowOf(screen).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:contact@example.com"));
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:contact@example.com"), mail.getData());

        // The dial intent's number keeps only the plus sign and digits: "+1 (555) 010-2030"
        // becomes tel:+15550102030.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 (555) 010-2030"));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+15550102030"), dial.getData());
    }

    @Test
    public void downloadIsHandedToAViewerOfItsType() {
        // The listener doesn't download anything: it starts a viewer for the URL, and the intent
        // keeps the reported MIME type.
        shadowWebView.getDownloadListener().onDownloadStart(
                "http://www.example.com/guide.pdf", "agent", "attachment", "application/pdf", 1000L);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://www.example.com/guide.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void backGoesBackInThePageHistoryThenLeaves() {
        // Two history entries: the first back press steps back to index.html, and the second finds
        // no earlier page, so the screen finishes.
        shadowWebView.pushEntryToHistory(page("index.html"));
        shadowWebView.pushEntryToHistory(page(secondPage));

        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(screen.isFinishing());

        pressBack();
        // The count stays at 1: the second press leaves the screen rather than calling goBack
        // again.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(screen.isFinishing());
    }

    private void pressBack() {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void refreshSpinsWhileAPageLoadsAndReloadsTheCurrentPage() {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // A started page sets an action view on the refresh item, which acts as the spinner, and a
        // finished page removes it.
        client.onPageStarted(webView, page(secondPage), null);
        assertNotNull(refresh.getActionView());
        client.onPageFinished(webView, page(secondPage));
        assertNull(refresh.getActionView());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The click loads the second page that the client last reported, not the start page the
        // screen loaded in setup.
        assertEquals(page(secondPage), shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void failedPageShowsTheErrorDialogAndRetryLoadsItAgain() {
        String url = page(secondPage);
        client.onPageStarted(webView, url, null);
        // The error is for the page being loaded, so the screen swaps in about:blank and shows its
        // error dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the button click posted before the reloaded URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void failedImageOfThePageShowsNoDialog() {
        client.onPageStarted(webView, page("index.html"), null);
        // The error is for a resource other than the page started, so no dialog is shown and the
        // page stays loaded.
        client.onReceivedError(webView, WebViewClient.ERROR_FILE_NOT_FOUND, "missing", page("logo.png"));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(page("index.html"), shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void pageAskingForTheLocationIsDenied() {
        // The app's geolocation setting is off: every origin is refused without asking the user.
        final Object[] answer = new Object[3];
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://www.example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = origin;
                        answer[1] = allow;
                        answer[2] = retain;
                    }
                });
        assertEquals("http://www.example.com", answer[0]);
        assertEquals(false, answer[1]);
        assertEquals(false, answer[2]);
        // The refusal comes without a runtime location permission request.
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }
}
