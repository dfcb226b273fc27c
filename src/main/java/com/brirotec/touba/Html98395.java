package com.brirotec.touba;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.Method;

/**
 * Activity that shows HTML content in a WebView, routes special URL schemes to other apps,
 * restores page state and answers geolocation prompts from pages.
 */
public class Html98395 extends AndromoActivity {
	/**
	 * The configuration ID of this activity, or -1 if it has not been loaded yet.
	 */
	int configId = -1;
	/**
	 * The webView instance.
	 */
    WebView webView;
    /**
     * A handle to the refresh item in the menu to start/stop the progress animation
     */
    MenuItem refreshItem;
    /**
     * The current URL being shown in the webView
     */
    private String currentUrl;
    /**
     * Boolean value indicating whether this activity is resumed (between onResume and onPause).
     */
    private boolean resumed;

    /**
     * An advertising helper. This advertising helper is shared between all instances of Html98395.
     */
    private static AdGate helper = new AdGate();

    private int lastCode = -1;
    
    // True if any of the external linking features are specified
    private boolean externalLinks = false;
    	
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so that a
     * menu built in the middle of a load still starts the refresh animation.
     */
    private boolean pageLoading = false;
    
    /**
     * Read in onCreate and on every geolocation prompt. While false, every origin is denied
     * location without the user being asked.
     */
    private boolean geolocationEnabled = false;
    
    /**
     * Drives five zoom and viewport settings together in onCreate, so one flag turns zooming and
     * wide-viewport layout on or off as a set.
     */
    private boolean zoomEnabled = true;
    
    // Permission request code for the location permissions.
    private static final int PERMISSION_CODE = 1;
    
    // Property for holding reference to callback when waiting for user response to permission prompt.
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    
    // Property for holding reference to origin when waiting for user response to permission prompt.
    private String pendingGeoOrigin = null;
    
    /**
     * Both permissions are always requested together. onRequestPermissionsResult allows location
     * only if every result in the grant array is granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};    
    
    /**
     * Gets activity classes from string array resources.
     * @return array of activity classes
     */
    @Override
    public final String[] getActivityClasses() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Gets the archive name used for this app.
     * @return the archive name used for this app.
     */
    @Override
    protected final String getActivityType() { return "HTML Archive"; }
    
    /**
     * Gets the title for this activity from resources.
     * @return the title for this activity
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html98395_activity_title);
    }
        
    /**
     * Returns true if ads may be shown for this activity.
     * @return true if ads are enabled, false otherwise.
     */
    @Override
    protected final boolean shouldShowAds() {
    	return helper.isAllowed(this, "none");
    }

    /**
     * Perform any initialization of the activity layout.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }
    
    /**
     * Called after super.onCreate() completes; shows the content banner.
     */
    @Override
    public final void reloadAds() {
        super.reloadAds();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Shows the animation for reloading content.
     */
    protected final void startRefreshing() {
    	// refreshItem stays null until the options menu has been created. A load that starts
    	// earlier gets its animation from onCreateOptionsMenu instead.
    	if (refreshItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    
    /**
     * Called when the activity is first created.
     * @param savedInstanceState any stored state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)    {
        super.onCreate(savedInstanceState);
        
        // The lookup only runs while the ID is still -1, so an ID that is already loaded is kept.
        if (configId == -1) {
            configId = StationNames.getIndex(this);
        }
        
        setActivityTitle(R.string.Html98395_activity_title);
        // CookieSyncManager.getInstance() throws IllegalStateException unless createInstance ran
        // first. onPause, onResume and onPageFinished all depend on this line running before them.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);        
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // setMixedContentMode and setAcceptThirdPartyCookies only exist from API 21.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView , true);
        }
        // setPluginState only exists from API 8.
        if (android.os.Build.VERSION.SDK_INT > 7) {
    		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden, while pinch zoom still follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is first offered to any app that can view the URL with its MIME type.
        // LinkLauncher only gets it when no such app exists.
        webView.setDownloadListener(new DownloadListener() {

        	/**
        	 * Fires when a file is requested for download by the webView control. Opens the file in an appropriate
        	 * viewer, or hands it to LinkLauncher if no viewer is found.
        	 * 
        	 * @param url The URL to download
        	 * @param userAgent The value of the user agent
        	 * @param contentDisposition The content disposition of the download
        	 * @param mimetype The MIME type of the content
        	 */
        	@Override
        	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        		final Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                	LinkLauncher.launchUrl(webView.getContext(), url);
                }
        	}
        });
    
		String startPage = "";
		Intent i = getIntent();
		// getStringExtra returns null when the extra is absent, so startPage can be null here as
		// well as empty.
		if (i != null) {
			startPage = i.getStringExtra("com.brirotec.touba.NAVIGATION_PAGE");
		}
		
		// If the start page is a file, load it into the webView
		if (startPage != null && !startPage.equals("")) {
			String url = "file:///android_asset/Html98395" + startPage;
			webView.loadUrl(url);
		}
		else {
	        	// Restore any saved state, otherwise load the content URL.        	
	        	if (savedInstanceState != null) {
	    			webView.restoreState(savedInstanceState);
	        	}
	        	else {
	        		webView.loadUrl(getString(R.string.Html98395_webview_content));
	        	}
		}
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.webview_options_menu, menu);
    	
    	refreshItem = menu.findItem(R.id.refresh);
    	
    	// Make sure the refresh animation continues if the page is still loading
    	if (pageLoading) {
    		startRefreshing();
    	}
    	
    	return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Check if the key event was the Back button and if there's history
	    if ((keyCode == KeyEvent.KEYCODE_BACK ) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// currentUrl is reloaded instead of calling reload(). After a failed load the view
				// shows about:blank, while currentUrl still names the failed page because
				// onPageStarted skips about:blank.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				}
				else {
					webView.reload();					
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
    @Override
    public void onPause(){    	
        super.onPause();
        // Called by reflection so a missing or inaccessible WebView.onPause is ignored instead of
        // failing.
        invokeWebViewMethod("onPause");
        // Flush any cookies or database operations
        CookieSyncManager.getInstance().stopSync();
        // Cleared here so showOfflineDialog opens no dialog while the activity is paused.
        resumed = false; 
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Only a result for this request code, with a geolocation prompt still waiting, is handled
    	// here. Any other result goes to super.
    	if (requestCode == PERMISSION_CODE && pendingGeoCallback != null && pendingGeoOrigin != null) {
	    	boolean allowed = false;
	    	// An empty result array, such as an interrupted request, counts as denied.
	    	if (grantResults.length > 0) {
	    		allowed = true;
	    		for (int result : grantResults) {
	    			if (result != PackageManager.PERMISSION_GRANTED) {
	    				allowed = false;
	    				break;
	    			}
	    		}
	    	}
	    	// The last argument is false, so the WebView does not remember the decision and will
	    	// ask again on the next prompt.
	    	pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
	    	// Both fields are cleared so that a later result cannot reach a callback that was
	    	// already answered.
	    	pendingGeoCallback = null;
	    	pendingGeoOrigin = null;
	    	return;
    	}
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    /**
     * Indicates that this activity is being resumed
     */
    @Override
    public void onResume(){
        super.onResume();
        invokeWebViewMethod("onResume");
        // Sync any cookies or database operations
        CookieSyncManager.getInstance().startSync();
        resumed = true; 
    }
    
    /**
     * Capture the state of the webView
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Store the state of the webView in the Bundle.
    	if (webView != null) {
    		// Saved state is only restored in onCreate when no navigation page extra was passed.
    		webView.saveState(outState);
    	}
    }
    
    @Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	/**
	 * Invoke a method on the WebView instance. If the method does not exist or cannot be invoked, nothing occurs.
	 * @param method the name of the method to invoke
	 */
	private void invokeWebViewMethod(String method) {
		if (webView != null) {
			try {
				// getMethod with no parameter types finds only a public no-argument method. Every
				// failure is swallowed, so an absent method is a no-op.
				Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (java.lang.reflect.InvocationTargetException e) {
			}
		}
	}
	
	/**
     * Handles database quota requests and geolocation permission prompts.
     */
    final class HtmlChromeClient extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		        // The quota is set to twice the estimated size. For example, an estimate of 5 MB
		        // gives a 10 MB quota.
		        quotaUpdater.updateQuota(estimatedSize * 2);
		}
    	
		@Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Location is allowed at once only when both fine and coarse permission are
                // already granted.
                if (ContextCompat.checkSelfPermission(Html98395.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html98395.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                }
                else {
                	// Save the callback for when the user grants permission (see onRequestPermissionsResult())
                	pendingGeoCallback = callback;
                	// The stored callback is answered later by onRequestPermissionsResult or by
                	// the rationale dialog below.
                	pendingGeoOrigin = origin;
                	
                	// Request permissions to access location services.
		        	if (!ActivityCompat.shouldShowRequestPermissionRationale(Html98395.this, Manifest.permission.ACCESS_FINE_LOCATION) && 
		        			!ActivityCompat.shouldShowRequestPermissionRationale(Html98395.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
		        		ActivityCompat.requestPermissions(Html98395.this, locationPermissions, PERMISSION_CODE);
		        	}
		        	else {
		        		// The user has denied permissions. Show a rationale.
		        		String message = getString(R.string.location_permission_request);				        		
				        // OK requests the permissions again. Cancel, like dismissing the dialog,
				        // denies the origin.
				        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialogInterface, int i) {
				                switch (i) {
				                    case DialogInterface.BUTTON_POSITIVE:
				                    	ActivityCompat.requestPermissions(Html98395.this, locationPermissions, PERMISSION_CODE);
				                        break;
				                    case DialogInterface.BUTTON_NEGATIVE:
				                    	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				                        break;
				                }
				            }
				        };
				        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				        	@Override
				        	public void onCancel(DialogInterface dialogInterface) {
				        		pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
				        	}
				        };
		        		        		
				        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html98395.this);
				        builder.setMessage(message)
				        	   .setPositiveButton(android.R.string.ok, dialogClickListener)
				               .setNegativeButton(android.R.string.cancel, dialogClickListener)
				               .setOnCancelListener(cancelListener)
				               .create()
				               .show();
		        	}
                }
            }
            else {
                // With geolocation off, the origin is denied and the decision is not retained.
                callback.invoke(origin, false, false);
            }
        };
    }
    
    final class HtmlWebViewClient extends WebViewClient {
        // The previous URL handled by this WebView
        String lastUrl = "";
        
        /**
         * Blanks the page and offers a retry dialog when the current URL failed to load.
         * @param view the WebView that failed to load
         * @param failingUrl the URL that failed to load
         */
        private void showOfflineDialog(final WebView view, String failingUrl) {
            // Only a failure of the page currently shown leads to blanking. Failures of other
            // requests made by that page are ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // The error page is replaced with a blank page. currentUrl is not overwritten by
                // about:blank, so Retry reloads the failed page.
                view.loadUrl("about:blank");
            	// No dialog is opened unless the activity is in the foreground and not finishing.
            	if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html98395.this);
            		builder.setTitle("No Internet connection");
            		builder.setMessage("Please check your connection and try again.");
            		builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which) {
                			if (currentUrl != null) {
                				view.loadUrl(currentUrl);
                			}                    			
            			}
            		});
            		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which) {
            				dialog.dismiss();
            			}
            		});
            		builder.create().show();
            	}
            }
        }
    	/**
    	 * Displays a loading indicator in the toolbar.
    	 */
        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favIcon) {
        	// about:blank is never stored, so currentUrl keeps naming the last real page.
        	if (!url.equals("about:blank")) {
        		currentUrl = url;
        	}
              pageLoading = true;

            startRefreshing();
          }
        
        @Override
        public final void onLoadResource(WebView view, String url) {
        }
        
    	/**
    	 * Hides the loading indicator in the toolbar.
    	 */
        @Override
        public final void onPageFinished (WebView view, String url) {
        	pageLoading = false;
        	if (refreshItem != null) {
        		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        	}
            // Cookies are written out after every finished page, not only on pause.
            CookieSyncManager.getInstance().sync();
            // If the user clicked Back to the welcome page then clear the history so you can't go forward again.
            if (url.equals("about:blank")) {
            	view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true keeps the app process alive after the renderer died. The field is
            // nulled so the null-checked callers skip the dead view.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest (WebView view, String url) {
        	return super.shouldInterceptRequest(view, url);
        }

        
        /**
         * This API 24 overload and the String overload below both end in handleUrl.
         */
        @TargetApi(24)
		@Override
    	public final boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
    		return handleUrl(view, request.getUrl());
    	}
        
        /**
         * Determines what to do with a specific URL. Empty URLs are treated as handled.
         * @param view the WebView that owns the URL
         * @param url the URL to handle
         * @return true if the load was handled, false otherwise
         */
        @Override
    	public final boolean shouldOverrideUrlLoading (WebView view, String url) {
            // A null or empty URL is consumed, so the WebView never tries to load it.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }
            else {
        		lastUrl = url;
        		return true;
            }
    	}
        
        /**
         * Launches a URL in its respective application (Messenger, E-Mail, Map, Phone Dialer, etc.).
         * 
         * @param action the intent action
         * @param uri the Uri for the Intent data
         * @param toastId the resource ID of the toast message to display if the app can't be launched
         * @return true if the URL launches as expected, false in all other cases
         */
        private boolean launchIntent(String action, Uri uri, int toastId) {
            // Recorded before launching, so an about:blank request replays this link.
            lastUrl = uri.toString();
            boolean result;
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                result = true;
            }
            catch (Exception e){
                result = false;
                if (toastId != 0) {
                    Toast.makeText(getApplicationContext(), toastId, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }
        
        /**
         * Attempt to launch an app based on the provided URI scheme.
         * 
         * @param uri the URI to launch
         * @param scheme the scheme of the original URL
         * @return true if the URL launches as expected, false in all other cases
         */
        private boolean launchExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            boolean result;
            try {
                Intent i = LinkLauncher.buildIntent(uri, scheme);
                    startActivity(i);                
                result = true;
            }
            catch (Exception e){
                result = false;
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return result;
        }
        
        
        /**
         * Determines what to do with a specific URL, launching external apps for special schemes.
         * @param view the WebView that owns the URL
         * @param uri the URI to handle
         * @return true if the load was handled, false otherwise
         */
        private boolean handleUrl(WebView view, Uri uri) {        	
            String scheme = uri.getScheme();
            String url = uri.toString();

            // External URIs are always consumed, even when no app opens them. The failure is only
            // reported with a toast.
            if (UriInspector.isAndromoUri(uri)) {
                if (!LinkLauncher.tryLaunch(Html98395.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Launch the dialer for phone numbers
            if ("tel".equals(scheme)) {
                // Launch results are ignored here and below, so these links never load in the
                // WebView, even when no app can take them.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.withFlags(UriInspector.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // Launch the SMS app if indicated
            else if (!externalLinks && (("sms".equals(scheme) || "smsto".equals(scheme)))) {
                launchExternalUri(IntentFactory.withFlags(uri, 5432), scheme);
                return true;
            }
            // Launch the email app if indicated
            else if ("mailto".equals(scheme)){
                launchIntent(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            // Launch the maps app if indicated
            else if ("geo".equals(scheme)){
                launchIntent(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            // Launch the market app if indicated
            else if ("market".equals(scheme)){
                launchIntent(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            // Launch the YouTube app if indicated
            else if ("vnd.youtube".equals(scheme)){
                launchIntent(Intent.ACTION_VIEW, IntentFactory.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalLinks) {
                // Try to open the converted URL in an external app
                Uri tmpUri = null;
                String newUrl = null;
                try {
                    if (UriInspector.isBlockedUri(uri)) {
                        // Leave this URL to the WebView
                        lastUrl = url;
                        return false;
                    }
                    else {
                        tmpUri = IntentFactory.sanitize(uri);
                        newUrl = tmpUri.toString();
                        try {
                            LinkLauncher.launchUrl(view.getContext(), newUrl);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = newUrl;
                        return true;
                    }
                } catch (Exception ex) {
                }

                // Reached only when the conversion or hand-off above threw. The toast names the
                // original URI or the converted one, whichever applies.
                if (UriInspector.isBlockedUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.toDisplayText(UriInspector.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
                else if (tmpUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayString(tmpUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = newUrl;
                    return true;
                }

                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = url;
                return true;
            }

            // This asset URL is loaded by the WebView itself and does not change lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // A request for about:blank replays lastUrl instead. Schemes in this list go back
            // through handleUrl so that the matching app opens again. For example, a lastUrl of
            // "tel:123" reopens the dialer.
            if ("about:blank".equalsIgnoreCase(url)) {
                // Handle the last URL again instead of the blank page.
                Uri lastUri = Uri.parse(lastUrl);
                boolean blocked = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    blocked =
                            "andromo".equals(lastScheme) ||
                                    "tel".equals(lastScheme) ||
                                    "mailto".equals(lastScheme) ||
                                    "geo".equals(lastScheme) ||
                                    "market".equals(lastScheme) ||
                                    "vnd.youtube".equals(lastScheme) ||
                                    "sms".equals(lastScheme) ||
                                    "smsto".equals(lastScheme);
                }
                if (blocked) {
                    handleUrl(view, lastUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            else {
                // Ordinary URLs are recorded and left for the WebView to load.
                lastUrl = url;
                return false;
            }
        }
    }
}
