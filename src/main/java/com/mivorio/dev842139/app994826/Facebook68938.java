/*
 * An activity that hosts one WebView and decides where each navigation goes. On creation it loads
 * a bundled asset page named in its launch intent, otherwise restores saved state, otherwise loads
 * a configured start URL. Every navigation passes through PageClient.handleUrl, which sends
 * special schemes to other apps through intents and records the URL it last handled in lastUrl, so
 * a later about:blank can be rerouted or reloaded. ChromeClient grants database quota and handles
 * geolocation prompts by keeping the WebView callback in pendingLocationCallback and
 * pendingLocationOrigin until onRequestPermissionsResult answers request code 1. The page
 * callbacks share currentUrl, loading and refreshItem with the options menu to drive the refresh
 * spinner and the retry dialog, and onPause and onResume switch resumed and cookie syncing.
 */
package com.mivorio.dev842139.app994826;

import android.Manifest;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook68938 extends MivorioActivity {
	/**
	 * Answers the WebView's browser-side requests; a geolocation prompt is settled here, in the
	 * dialog listeners, or later in onRequestPermissionsResult.
	 */
	final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
				long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {

			// Each time the quota is exceeded, the new quota is twice the estimated size, e.g. an
			// estimate of 5 MB gives 10 MB; the quota and totalQuota arguments are not used.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
            	// If we already have the required permissions, callback can be invoked immediately.
            	boolean haveLocationPermissions = ContextCompat.checkSelfPermission(Facebook68938.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            			ContextCompat.checkSelfPermission(Facebook68938.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            	if (haveLocationPermissions) {
            		// The arguments are origin, allow and retain; retain is false, so the WebView
            		// asks again on the origin's next request.
            		callback.invoke(origin, true, false);
            		return;
            	}
	            // These fields must be set before asking, because the answer arrives later in the
	            // dialog listeners or onRequestPermissionsResult, which read them; a second prompt
	            // before an answer replaces the first callback.
	            pendingLocationCallback = callback;
	            pendingLocationOrigin = origin;

	            // Explain why location is needed before asking
            	if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook68938.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
            			ActivityCompat.shouldShowRequestPermissionRationale(Facebook68938.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            		final String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request code 1 must match the check in
								// onRequestPermissionsResult; any other code would leave the
								// callback pending and pass the result to super.
								ActivityCompat.requestPermissions(Facebook68938.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Denying here does not clear the pending fields; they stay set
								// until a permission result clears them or a new prompt replaces
								// them.
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
								break;
							}
						}
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
						}
					};
	        		// OK requests the permissions and Cancel denies; dismissing the dialog with
	        		// Back or an outside tap fires cancelListener, which also denies.
	        		new android.support.v7.app.AlertDialog.Builder(Facebook68938.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	            } else {
	            	// No rationale to show, ask for the permissions directly.
	            	ActivityCompat.requestPermissions(Facebook68938.this, locationPermissions, 1);
	            }
            } else {
            	// With geolocation off, the origin is denied and the denial is not retained.
            	callback.invoke(origin, false, false);
            }
        }
	}

	/**
	 * Sends every navigation through handleUrl and follows the page lifecycle; lastUrl holds the
	 * URL most recently handed to another app or allowed to load, and starts as an empty string.
	 */
	final class PageClient extends WebViewClient {

		String lastUrl = "";

		/**
		 * Acts only on errors for currentUrl, so a failed load of a page the user has already left
		 * is ignored; it blanks the page and then offers to reload currentUrl.
		 */
		private void showRetryDialog(final WebView view, String failingUrl) {
			// Only show if is most recent page being loaded
			if (currentUrl == null || !currentUrl.equals(failingUrl)) {
				return;
			}
			// onPageStarted does not store about:blank as currentUrl, so Retry still reloads the
			// page that failed, and onPageFinished clears history for the blank page.
			view.loadUrl("about:blank");

            // Only show the dialog while the activity is resumed.
            if (resumed && !Facebook68938.this.isFinishing()) {
            	android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Facebook68938.this);
            	dialogBuilder.setTitle("No Internet connection");
            	dialogBuilder.setMessage("Please check your connection and try again.");

            	dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dlg, int sumthin) {
            			if (currentUrl != null) {
            				view.loadUrl(currentUrl);
            			}
            		}
            	});
            	dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dlg, int sumthin) {
            			dlg.dismiss();
            		}
            	});
            	dialogBuilder.create().show();
            }
		}

		/**
		 * Records the URI in lastUrl before trying, so a following about:blank reroutes it; any
		 * exception from building or starting the intent shows a toast and returns false.
		 */
		private boolean launchIntentForUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Records lastUrl the same way; a resource id of 0 suppresses the failure toast. handleUrl
		 * ignores the returned boolean and reports the URL as handled either way.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int stringResourceIfFallbackFails) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (stringResourceIfFallbackFails != 0) {
					Toast.makeText(getApplicationContext(), stringResourceIfFallbackFails, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URL itself and false to let it load.
		 * Branches are checked in order: app links, tel, sms and smsto, mailto, geo, market,
		 * vnd.youtube, the external mode, the asset webkit directory, about:blank, then every
		 * other URL loads in place. For example, a tel link opens the dialer through ACTION_DIAL
		 * and returns true.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
			// This branch always consumes the URL, even when opening fails and only a toast is
			// shown.
			if (UrlUtils.isAppLink(uri)) {
				if (!IntentUtils.openAppLink(Facebook68938.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
            } else if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
            } else if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
            } else if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
            } else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
            } else if (handleExternally) {
				Uri fallbackUri = null;
				String fallbackUrl = null;
            	try {
					if (UrlUtils.shouldStayInApp(uri)) {
						lastUrl = url;
						return false;
					}
					fallbackUri = IntentFactory.buildExternalUri(uri);
					fallbackUrl = fallbackUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), fallbackUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = fallbackUrl;
					return true;
				} catch (Exception e1) {
	            	// The URL could not be opened by an installed app, so show an unobtrusive toast
	            	if (UrlUtils.shouldStayInApp(uri)) {
						Toast.makeText(getApplicationContext(),
	            				getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
	            	} else if (fallbackUri != null) {
	            		// Reached when the rewrite succeeded but opening threw something other
	            		// than ActivityNotFoundException, so the toast names the rewritten URI.
	            		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
						lastUrl = fallbackUrl;
	            		return true;
	            	} else {
	            		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
	            	}
            		// Every failure in external mode consumes the URL, so the WebView never loads
            		// a link that could not be handed off.
            		lastUrl = url;
	            	return true;
				}
            } else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// If the previous URL was handed to another app, handle it again; otherwise reload it
				Uri lastUri = Uri.parse(lastUrl);
				// Example: if lastUrl is a tel URL, handleUrl runs again on it and dials again; if
				// lastUrl is an https page, that page reloads in the WebView. The mivorio scheme
				// is rerouted along with the schemes handled above.
				boolean rerouteAboutBlank = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("mivorio".equals(lastScheme)
							|| "tel".equals(lastScheme) || "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)) {
						rerouteAboutBlank = true;
					}
				}
				if (rerouteAboutBlank) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				lastUrl = url;
				return false;
			}
        }

		/**
		 * Clears loading and removes the spinner view, and syncs cookies so they are stored.
		 * History is cleared on about:blank so Back cannot step back to pages loaded before it.
		 */
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null); // Stop animating
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		/**
		 * about:blank is skipped here so refresh and Retry never target the blank page.
		 */
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		/**
		 * Both error overloads go through showRetryDialog, which ignores any URL other than
		 * currentUrl.
		 */
		public final void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			showRetryDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
			// This overload also reports sub-resource failures; because their URL differs from
			// currentUrl, they show no dialog.
			showRetryDialog(view, req.getUrl().toString());
		}

		/**
		 * A null or empty URL is consumed without loading and stored in lastUrl.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}
			lastUrl = url;
			return true;
        }

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The newer overload passes the request's Uri straight to the same routing.
			return handleUrl(view, request.getUrl());
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		public final void onLoadResource(WebView view, String url) {
			
		}

		/**
		 * Returning true reports the renderer crash as handled; webView is destroyed and set to
		 * null, so later code guarded by a null check skips it and the activity keeps running
		 * without a page.
		 */
		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Drop the dead WebView instead of crashing.

			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}

	/**
	 * Fine and coarse location are requested together, so a granted request returns two entries in
	 * grantResults.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();

	/**
	 * Set by onGeolocationPermissionsShowPrompt and cleared only in onRequestPermissionsResult
	 * after the answer.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	/**
	 * Read by showRetryDialog to decide whether a dialog may be shown.
	 */
	private boolean resumed;

	public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook68938_activity_title);
	}

    protected String getActivityTypeForAnalytics() {
    	return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
    	return navigationChecker.isParentReachable(this, "material");
    }

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing method or
	 * any reflection failure is ignored, and a null webView makes this do nothing.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 means not yet set, so the app name id is looked up once per instance.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		setToolbarTitle(R.string.Facebook68938_activity_title);
    	
    	// getInstance in onPageFinished, onPause and onResume relies on the instance being created
    	// here first.
    	CookieSyncManager.createInstance(this);

        // The layout set by setContentView must contain webView1; both clients are attached before
        // any load, so the first navigation is already routed.
        webView = (WebView) findViewById( R.id.webView1 );
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are stored under the app's own data directory, built from its package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets some insecure content load on secure pages; third-party
			// cookies are enabled for this WebView. Both calls exist only from Lollipop on, hence
			// the version check.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

        if (Build.VERSION.SDK_INT > 7) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
		// zoomEnabled drives zoom support, the overview fit and the wide viewport together, while
		// the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
 		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that can view its URL and MIME type; if none can, the
		// URL is opened through IntentUtils.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
        	@Override
        	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        		Intent i = new Intent(Intent.ACTION_VIEW);
        		i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
        	}
        });


		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("com.mivorio.dev842139.app994826.NAVIGATION_PAGE");
		}
        if (url != null && !url.equals("")) {
	        url = "file:///android_asset/Facebook68938".concat(url);
	        webView.loadUrl(url);
        } else if (savedInstanceState != null) {
        	webView.restoreState(savedInstanceState);
        } else {
	        webView.loadUrl(getString(R.string.Facebook68938_webview_content));
        }

        // Create content ad
		findViewById(R.id.contentAdLayout);
		int adSetting = AdSettings.Provider.type;
		// The same ad loading is repeated in onDelayedAdLoad.
		AdManager.loadContentAd();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// refreshItem is stored so the page callbacks can animate it; the menu may be built after
		// a load has started, hence the loading check.
		refreshItem = menu.findItem(R.id.refresh);
		// Animate refresh if loading
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Create content ad
		findViewById(R.id.contentAdLayout);
		int adSetting = AdSettings.Provider.type;
		AdManager.loadContentAd();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back first steps through WebView history and leaves the activity only when none is left.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
    		webView.goBack();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

	    // Handle item selection
	    switch (id) {
	    case R.id.refresh:
	        if (webView != null) {
	        	// Reload the last started URL if known, otherwise refresh the webView
	        	if (currentUrl != null) {
	        		webView.loadUrl(currentUrl);
	        	} else {
	        		webView.reload();
	        	}
	        }
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	public void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing; onResume reverses both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a pending geolocation prompt with request code 1 is answered here. The location is
		// allowed only if every permission was granted, e.g. fine granted but coarse denied gives
		// false; an empty grantResults means the request was interrupted and counts as a denial.
		if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
			boolean allow = true;
			if (grantResults.length > 0) {
				for (int gr : grantResults) {
					if (gr != PackageManager.PERMISSION_GRANTED) {
						allow = false;
						break;
					}
				}
			} else {
				allow = false;
			}
			pendingLocationCallback.invoke(pendingLocationOrigin, allow, false);
			// Clearing both fields stops a later result from invoking a callback that has already
			// been answered.
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		// Set after the WebView resumes, so showRetryDialog may show dialogs again.
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (webView != null) {
			// Saves the back/forward list into the bundle that onCreate restores when no page
			// extra is given.
			webView.saveState(state);
		}
	}
	
	public void onStart() {
		super.onStart();
	}	
	
	public void onStop() {
		super.onStop();
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Replaces the refresh item's view with a progress layout, which onPageFinished removes; this
	 * does nothing before the menu exists.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	/**
	 * Becomes null after onRenderProcessGone, so every use is guarded.
	 */
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Null until the first non-blank page starts; refresh then falls back to reload.
	 */
	private String currentUrl;
	/**
	 * -1 means not yet looked up; onCreate fills it once.
	 */
	int appNameResId = -1;
	private int fallbackValue = -1;
	/**
	 * Selects between scheme-by-scheme routing and the rewrite-and-open-externally mode in
	 * handleUrl.
	 */
	private boolean handleExternally = false;
	/**
	 * True between onPageStarted and onPageFinished; read when the menu is created.
	 */
	private boolean loading = false;

	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
}
