/*
 * Hosts a WebView screen that loads a bundled asset page or a configured start page, and decides
 * for each link whether the WebView loads it or an outside app gets it. PageWebViewClient sends
 * every navigation through routeUrl. It records the top-level page URL in the activity's lastUrl
 * field and turns a load error for that page into a blank page plus a retry dialog.
 * WebChromeHandler answers geolocation prompts, parking the callback and origin in shared fields
 * until onRequestPermissionsResult resolves them. The lifecycle methods keep WebView pause and
 * resume, cookie syncing and the resumed flag in step, and the refresh menu item shows a progress
 * view between onPageStarted and onPageFinished.
 */
package com.brirotec.touba;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html98326 extends AndromoActivity {

	/**
	 * Created in onCreate and set to null by onRenderProcessGone, which is why the menu, key,
	 * lifecycle and save-state code checks it for null before use.
	 */
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so any spinner update before the menu exists is
	 * skipped.
	 */
	MenuItem refreshItem;
	/**
	 * -1 marks an unassigned id; onCreate fills it from StationNames.getIndex only while it still
	 * holds -1.
	 */
	int sessionId = -1;
	
	/**
	 * Top-level URL from the latest onPageStarted, never about:blank. handleLoadError compares
	 * failing URLs against it, and both Retry and the refresh item reload it.
	 */
	private String lastUrl;
	private int lastErrorCode = -1;
	/**
	 * Initialised false, so ordinary links load inside the WebView and sms/smsto links go to
	 * launchExternalApp; when true, routeUrl hands ordinary links to outside apps instead.
	 */
	private boolean useExternalHandler = false;
	/**
	 * True from onPageStarted until onPageFinished, letting onCreateOptionsMenu restart the
	 * spinner if the menu is built mid-load.
	 */
	private boolean pageLoading = false;
	/**
	 * Being false, onCreate leaves WebView geolocation off and WebChromeHandler denies every
	 * geolocation prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds the built-in zoom, zoom support, overview mode and wide viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	/**
	 * Holds a geolocation prompt that is waiting on the runtime-permission outcome;
	 * onRequestPermissionsResult answers it and then clears both pending fields.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	/**
	 * True between onResume and onPause; handleLoadError uses it to skip the dialog while the
	 * activity is in the background.
	 */
	private boolean resumed;

	@Override
	public final String[] getActivityClasses() {
		// Reads the class list from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html98326_activity_title);
	}

	/**
	 * Static, so one AdGate is shared by every instance of this activity; shouldShowAds asks it
	 * with the key "none".
	 */
	private static AdGate adGate = new AdGate();
	
	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
	}

	/**
	 * Replaces the refresh item's icon with a progress layout; onPageFinished restores it by
	 * setting the action view back to null.
	 */
	protected final void startRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
		}
	}
	
	/**
	 * Decides where each navigation goes and reacts to page start, finish and errors. Inside this
	 * class, this.lastUrl is the client's own last routed URL, separate from the activity's
	 * lastUrl that onPageStarted sets.
	 */
	final class PageWebViewClient extends WebViewClient {

		// Last url routed by this client
		String lastUrl = "";
		
		/**
		 * Records the URI as the client's last routed URL before trying, so an about:blank that
		 * follows can re-route it. Any exception from startActivity counts as a failure, and the
		 * toast appears only for a non-zero resource id.
		 */
		private boolean launchIntentWithToast(String action, Uri uri, int toastResId) {
			this.lastUrl = uri.toString();
			boolean launched = false;
			
			try {
				Intent intent = new Intent(action, uri);
				Html98326.this.startActivity(intent);
				launched = true;
			} catch (Exception ex) {
				launched = false;
			}
			
			if (!launched && toastResId != 0) {
				Toast.makeText(Html98326.this.getApplicationContext(), toastResId, Toast.LENGTH_SHORT).show();
			}
			
			return launched;
		}
		
		/**
		 * Builds the intent through LinkLauncher.buildIntent; any exception, including one from
		 * building the intent, shows the generic no-app toast and returns false.
		 */
		private boolean launchExternalApp(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			
			try {
				Intent intent = LinkLauncher.buildIntent(uri, scheme);
				Html98326.this.startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(Html98326.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				
				return false;
			}
		}
		
		/**
		 * Returns the value for shouldOverrideUrlLoading: true means the WebView must not load the
		 * URL itself, false lets it load. Special app URIs, tel, sms/smsto (only without external
		 * handling), mailto, geo, market and vnd.youtube are checked in that order; each is
		 * launched outside and returns true. For example, an https page with useExternalHandler
		 * false reaches the last branch, is recorded and returns false, so the WebView loads it.
		 */
		private boolean routeUrl(WebView view, Uri uri) {
			boolean result = true;
			
			String urlScheme = uri.getScheme();
			String urlString = uri.toString();
			Uri fixedUri = null;
			String fixedUrl = null;
			
			// Failure to launch only shows a toast; the URL is still consumed so the WebView never
			// tries to render it.
			if (UriInspector.isAndromoUri(uri)) {
				// Route to native navigation
				if (!LinkLauncher.tryLaunch(Html98326.this, uri)) {
					Toast.makeText(
						Html98326.this.getApplicationContext(), 
						Html98326.this.getString(R.string.failed_to_open_url, UriInspector.getDisplayString(uri)), 
						Toast.LENGTH_SHORT)
						.show();
				}
				
				result = true;
				this.lastUrl = uri.toString();
			} else if ("tel".equals(urlScheme)) {
				// Launch phone app
				launchIntentWithToast("android.intent.action.DIAL", IntentFactory.withFlags(UriInspector.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				result = true;
			} else if (!Html98326.this.useExternalHandler && ("sms".equals(urlScheme) || "smsto".equals(urlScheme))) {
				// Launch messaging app
				launchExternalApp(IntentFactory.withFlags(uri, 5432), urlScheme);
				result = true;
			} else if ("mailto".equals(urlScheme)) {
				// Launch email app
				launchIntentWithToast("android.intent.action.VIEW", IntentFactory.withFlags(uri, 5418), R.string.no_email_clients_configured);
				result = true;
			} else if ("geo".equals(urlScheme)) {
				// Launch external maps
				launchIntentWithToast("android.intent.action.VIEW", IntentFactory.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location);
				result = true;
			} else if ("market".equals(urlScheme)) {
				// Launch market
				launchIntentWithToast("android.intent.action.VIEW", IntentFactory.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link);
				result = true;
			} else if ("vnd.youtube".equals(urlScheme)) {
				// Launch external YouTube app
				launchIntentWithToast("android.intent.action.VIEW", IntentFactory.withFlags(uri, 5383), R.string.no_app_found_to_open_url);
				result = true;
			} else {
				// Open remaining urls outside the WebView
				if (Html98326.this.useExternalHandler) {
					// With external handling, blocked URIs return false and so stay in the
					// WebView. Any other URI is sanitised and handed to LinkLauncher.launchUrl,
					// with a missing handler reported by toast.
					try {
						if (UriInspector.isBlockedUri(uri)) {
							this.lastUrl = urlString;
							result = false;
						} else {
							fixedUri = IntentFactory.sanitize(uri);
							fixedUrl = fixedUri.toString();
							
							try {
								// Open the url outside the WebView
								LinkLauncher.launchUrl(view.getContext(), fixedUrl);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(Html98326.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
							}
							
							this.lastUrl = fixedUrl;
							result = true;
						}
					} catch (Exception e) {
						// Reached when something other than ActivityNotFoundException is thrown.
						// The toast names the URI that got furthest: the original if blocked, the
						// sanitised one if it was built, otherwise the original. The load is still
						// consumed.
						if (UriInspector.isBlockedUri(uri)) {
							Toast
								.makeText(
									Html98326.this.getApplicationContext(), 
									Html98326.this.getString(R.string.failed_to_open_url, UriInspector.toDisplayText(UriInspector.getDisplayString(uri))), 
									Toast.LENGTH_SHORT)
								.show();
							this.lastUrl = urlString;
						} else if (fixedUri != null) {
							Toast
									.makeText(
										Html98326.this.getApplicationContext(), 
										Html98326.this.getString(R.string.failed_to_open_url, UriInspector.getDisplayString(fixedUri)), 
										Toast.LENGTH_SHORT)
									.show();
							this.lastUrl = fixedUrl;
						} else {
							Toast
									.makeText(
										Html98326.this.getApplicationContext(), 
										Html98326.this.getString(R.string.failed_to_open_url, UriInspector.getDisplayString(uri)), 
										Toast.LENGTH_SHORT)
									.show();
							this.lastUrl = urlString;
						}
						
						result = true;
					}
				} else {
				
					// The base asset URL is always allowed to load in the WebView.
					if ("file:///android_asset/webkit/".equals(urlString)) {
						// Let the WebView load its base asset url
						result = false;
					} else if ("about:blank".equalsIgnoreCase(urlString)) {
						// An about:blank navigation gets special handling: if the last routed URL
						// used one of the app-launching schemes, looksLikeSchemePage becomes true.
						boolean looksLikeSchemePage = false;
						Uri lastUri = Uri.parse(this.lastUrl);
						
						if (lastUri != null) {
							String scheme = lastUri.getScheme();
							looksLikeSchemePage = 
								"andromo".equals(scheme) || 
								"tel".equals(scheme) || 
								"mailto".equals(scheme) || 
								"geo".equals(scheme) || 
								"market".equals(scheme) || 
								"vnd.youtube".equals(scheme) || 
								"sms".equals(scheme) || 
								"smsto".equals(scheme);
						}
						
						// A scheme URL is routed again, which relaunches its outside app.
						// Otherwise the last routed page is reloaded into the WebView. Either way
						// the blank load itself is cancelled.
						if (looksLikeSchemePage) {
							// Try to recover from launch URL
							routeUrl(view, lastUri);
						} else {
							// Try to recover from the current page
							view.loadUrl(this.lastUrl);
						}
						
						result = true;
					} else {
						// Any other URL is remembered as the last routed URL and left for the
						// WebView to load.
						this.lastUrl = urlString;
						result = false;
					}
				}
			}
			
			return result;
		}
		
		/**
		 * Only a failure of the current top-level URL counts, so failed sub-resources are ignored.
		 * The page is replaced with about:blank. onPageStarted skips that URL, so lastUrl keeps
		 * the failed address for Retry, and onPageFinished clears history so Back cannot return to
		 * the broken page.
		 */
		private void handleLoadError(final WebView view, String url) {
			// Only display error to the user if it was the top level url
			if (Html98326.this.lastUrl != null && Html98326.this.lastUrl.equals(url)) {
				view.loadUrl("about:blank");
				
				// A paused or finishing activity still gets the blank page but no dialog.
				if (Html98326.this.resumed && !Html98326.this.isFinishing()) {
					// Display a warning to the user
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html98326.this);
					
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					
					builder.setPositiveButton(
						"Retry",
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								// Reloads the activity's lastUrl, which still holds the failed
								// address because the blank page was never recorded.
								if (Html98326.this.lastUrl != null) {
									// Retry
									view.loadUrl(Html98326.this.lastUrl);
								}
							}
						}
					);
					
					builder.setNegativeButton(
						"Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}
					);
					
					builder.create().show();
				}
			}
		}
		
		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clearing the flag here and nulling the action view below ends the refresh spinner
			// begun in onPageStarted.
			Html98326.this.pageLoading = false;

			if (Html98326.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(Html98326.this.refreshItem, null);
			}

			// Relies on CookieSyncManager.createInstance having run in onCreate before any page
			// could load.
			CookieSyncManager.getInstance().sync();
			
			if (url.equals("about:blank")) {
				// Clear history after showing a blank page
				view.clearHistory();
			}
		}

		/**
		 * Every page start, including the blank error page, restarts the spinner; only the URL
		 * tracking skips about:blank.
		 */
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Do not track about:blank, which is loaded after a load error
			if (!url.equals("about:blank")) {
				Html98326.this.lastUrl = url;
			}

			Html98326.this.pageLoading = true;

			startRefreshAnimation();
		}

		/**
		 * On API 24 and later this variant reports errors for sub-resources as well as the main
		 * frame, so the URL comparison in handleLoadError does the filtering.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * Deprecated variant used before API 24; it passes the failing URL straight to the same
		 * handler.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		/**
		 * Destroys and drops the crashed WebView; returning true tells the system the app handled
		 * the render-process loss, so the app keeps running without a page view.
		 */
		@Override
	    public final boolean onRenderProcessGone(WebView webView,
	                                   RenderProcessGoneDetail detail) {
	        if (Html98326.this.webView != null) {
	            Html98326.this.webView.destroy();
	            Html98326.this.webView = null;
	        }
	        
	        return true;
	    }
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view,String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * API 24+ entry point; the request's URI goes straight to routeUrl.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return routeUrl(view, request.getUrl());
		}
		
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result;
			
			// A null or empty URL is consumed without routing, but still becomes the client's last
			// routed URL.
			if (url == null || url.equals("")) {
				this.lastUrl = url;
				return true;
			} else {
				result = routeUrl(view, Uri.parse(url));
			}
			
			return result;
		}
	}

	
	final class WebChromeHandler extends WebChromeClient {
		/**
		 * Always grants twice the estimated size, for example a 5 MB estimate gets a 10 MB quota.
		 */
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Answers the page's location request through callback.invoke. The third argument false
		 * means the decision is not remembered for later prompts.
		 */
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (Html98326.this.geolocationEnabled) {
            	// Both location permissions must already be granted to allow the request
            	// immediately.
            	if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html98326.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) &&
            			(android.support.v4.content.ContextCompat.checkSelfPermission(Html98326.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
            		// We already have permissions - simply allow geolocation
            		callback.invoke(origin, true, false);
            	} else {
            		// Stored before any request because the answer arrives later, in
            		// onRequestPermissionsResult or one of the dialog listeners below.
            		Html98326.this.pendingLocationCallback = callback;
            		Html98326.this.pendingLocationOrigin = origin;
            		
	            	// Request permissions if denied
	                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html98326.this, "android.permission.ACCESS_FINE_LOCATION") &&
	                		!ActivityCompat.shouldShowRequestPermissionRationale(Html98326.this, "android.permission.ACCESS_COARSE_LOCATION")) {
	                    // No explanation needed; request the permission
	                    ActivityCompat.requestPermissions(Html98326.this, locationPermissions, 1);
	                } else {
	                	// When the platform suggests a rationale, an explanation dialog comes
	                	// first. OK then requests the permissions; Cancel or dismissing the dialog
	                	// denies the origin.
	                	String explanationMessage = Html98326.this.getString(R.string.location_permission_request);
	                	DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html98326.this, locationPermissions, 1);									
									break;
								case DialogInterface.BUTTON_NEGATIVE:
						        	// Denial goes through the stored callback; the pending fields
						        	// are left as they are here.
						        	Html98326.this.pendingLocationCallback.invoke(Html98326.this.pendingLocationOrigin, false, false);
									break;
								}
							}
	                	};
	                	
	                	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
					        	Html98326.this.pendingLocationCallback.invoke(Html98326.this.pendingLocationOrigin, false, false);
							}
	                	};
	                	
		                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Html98326.this).setMessage(explanationMessage)
		                		.setPositiveButton(android.R.string.ok, permissionListener)
		                		.setNegativeButton(android.R.string.cancel, permissionListener)
		                		.setOnCancelListener(cancelListener);

		                dialogBuilder.create().show();
	                }
            	}
            } else {
            	// With geolocation off, every origin is denied without asking for permissions.
            	callback.invoke(origin, false, false);
            }
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the first onCreate of this instance assigns the id, because the field starts at -1.
		if (this.sessionId == -1) {
			this.sessionId = StationNames.getIndex(this);
		}

		setActivityTitle(R.string.Html98326_activity_title);
		
		// Must run before any CookieSyncManager.getInstance call in the page callbacks, onPause
		// and onResume.
		CookieSyncManager.createInstance(this);

		this.webView = (WebView) findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new WebChromeHandler());
		
		// Geolocation is switched on in the WebView settings only when the flag allows it,
		// matching the check in WebChromeHandler.
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}

		this.webView.setWebViewClient(new PageWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases go under the app's own data directory, built from the package name.
		this.webView.getSettings().setDatabasePath(
				"/data/data/" + this.getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		
		// Mixed-content mode and third-party cookies exist only from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			// Allow http content inside https pages
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}

		// Plugin state is set only on SDK levels above 7.
		if (Build.VERSION.SDK_INT > 7) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Enable the zoom control (whether displayed or not)
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Hides the on-screen zoom buttons while pinch zoom stays active through the built-in zoom
		// setting.
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		// Downloads first look for a viewer matching the URL and MIME type; if none exists, the
		// URL goes to LinkLauncher.launchUrl instead.
		this.webView.setDownloadListener(new DownloadListener() {

			@Override
			public final void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					Html98326.this.startActivity(i);
				} catch (ActivityNotFoundException e) {
					LinkLauncher.launchUrl(Html98326.this.webView.getContext(), url);
				}
			}

		});

		String urlName = "";
		Intent intent = this.getIntent();

		if (intent != null) {
			// getStringExtra yields null when the extra is absent, which the next check covers.
			urlName = intent.getStringExtra("com.brirotec.touba.NAVIGATION_PAGE");
		}

		if (urlName != null && !urlName.equals("")) {
			urlName = "file:///android_asset/Html98326" + urlName;
			this.webView.loadUrl(urlName);
		} else {
			// Restore the previous webview state if it exists
			if (savedInstanceState != null) {
				this.webView.restoreState(savedInstanceState);
			} else {
				this.webView.loadUrl(getString(R.string.Html98326_webview_content));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);

		// Cached so the page callbacks can swap this item's action view.
		this.refreshItem = menu.findItem(R.id.refresh);

		// The menu can be built after a load has already started, so the spinner is restored here.
		if (this.pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and falls through to the default handling only when
		// there is nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();

		// Reloading lastUrl rather than the current page retries a failed load, because the
		// WebView itself is showing about:blank at that point.
		if (itemId == R.id.refresh) {
			if (this.webView != null) {
				// Load the last known url. This makes it easy to retry load errors
				if (this.lastUrl != null) {
					this.webView.loadUrl(this.lastUrl);
				} else {
					// Else try to reload
					this.webView.reload();
				}
			}

			// The refresh item is reported as handled even when the WebView is gone.
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	// Calls a no-argument WebView method by name, ignoring failures
	private void invokeWebViewMethod(String methodName) {
        // Looks up a public no-argument WebView method by name; only the three reflection
        // exceptions are caught, so any other exception still propagates.
        if (this.webView != null) try {
        	Method method = WebView.class.getMethod(methodName);
            method.invoke(this.webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Pauses WebView processing alongside the activity, then stops cookie syncing and clears
		// the resumed flag that gates error dialogs.
		invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Handles only request code 1 while a geolocation prompt is pending; every other result
	    // goes to the superclass.
	    if ((requestCode == 1) && (this.pendingLocationCallback != null) && (this.pendingLocationOrigin != null)) {
	        // If request is cancelled, the result arrays are empty.
	        boolean allowed = false;
	        
	        // Access is allowed only if every result is granted, so [GRANTED, DENIED] gives false
	        // and empty arrays also give false.
	        if (grantResults.length > 0) {
                allowed = true;
	            for (int result : grantResults) {
	                if (result != PackageManager.PERMISSION_GRANTED) {
	                    allowed = false;
	                    break;
	                }
	            }
	        }
	        
            this.pendingLocationCallback.invoke(this.pendingLocationOrigin, allowed, false);
            // Cleared so later permission results are passed to the superclass instead of reusing
            // the callback.
            this.pendingLocationCallback = null;
            this.pendingLocationOrigin = null;
	    } else {
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Mirrors onPause: resumes the WebView, restarts cookie syncing and marks the activity as
		// able to show dialogs.
		invokeWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (this.webView != null) {
			// Saves the WebView's history state, which onCreate restores when no navigation extra
			// is supplied.
			this.webView.saveState(outState);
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
}
