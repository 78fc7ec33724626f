/*
 * Hosts one WebView that loads a page bundled in assets (picked by an intent extra), a saved
 * WebView state, or a start URL from resources. The WebViewClient subclass routes each navigation.
 * App links and the tel, sms, mailto, geo, market and vnd.youtube schemes go to other apps through
 * intents, and about:blank is sent back to the last recorded URL. The WebChromeClient subclass
 * answers geolocation prompts, asking for runtime permission when needed and keeping the pending
 * callback and origin until onRequestPermissionsResult settles them. Lifecycle methods pause and
 * resume the WebView and cookie syncing, and track whether the activity is visible so load errors
 * raise a retry dialog only then.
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

public class Website752067 extends com.mivorio.dev842139.app994826.MivorioActivity {
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches to answer a pending geolocation prompt.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so one checker is shared by every instance; isParentReachable is its only user here.
     */
    private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 marks that the app name resource id has not been looked up yet.
     */
    int appNameResId = -1;
    private int pendingIndex = -1;
    /**
     * While false, handleUrlLoad sends sms and smsto links to launchUriIntent and takes the in-app
     * branch for other URLs, which reroutes about:blank.
     */
    private boolean externalAppHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so the
     * spinner appears even if the menu is built mid-load.
     */
    private boolean pageLoading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and every geolocation prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Callback and origin of a prompt waiting on the user; set before asking for permission and
     * cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Last page started other than about:blank, so it still names the failed page after the error
     * screen replaces it; refresh and Retry load it again.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; gates the connection error dialog.
     */
    private boolean resumed;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it;
     * lookup, access and invocation failures are all ignored, and a null webView makes it a no-op.
     */
    private void callWebViewMethod(String name)
    {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB leads to a request for a
            // 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website752067.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website752067.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Both permissions already held: allow the origin, with retain false so the
                    // answer is not remembered for later prompts.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored because the answer now comes later, from a dialog listener or from
                    // onRequestPermissionsResult.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // A rationale is needed when the user has denied before, so an explanation
                    // dialog comes first and the system request only follows OK.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website752067.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website752067.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The result arrives in onRequestPermissionsResult under
                                        // code 1, which answers the stored callback.
                                        ActivityCompat.requestPermissions(Website752067.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the explanation denies the origin straight
                                        // away without asking the system.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the dialog counts as a denial, so the page is not
                                // left waiting for an answer.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        (new android.support.v7.app.AlertDialog.Builder(Website752067.this))
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();

                    } else {
                        // No rationale needed: go straight to the system permission request.
                        ActivityCompat.requestPermissions(Website752067.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation is off for this activity, so every origin is refused.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class WebPageClient extends WebViewClient {
        /**
         * URL last handled or handed off; handleUrlLoad uses it to decide where an about:blank
         * navigation should go.
         */
        String lastUrl = "";

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                // Loading is done, so the progress view set by showLoadingIndicator is removed
                // from the refresh item.
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            // Flushes cookies from this page load to storage.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // about:blank is the error screen; clearing history makes canGoBack false, so the
                // back key leaves the activity instead of stepping into earlier pages.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps the real page that the error screen
            // replaced.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            showLoadingIndicator();
        }

        private void handleLoadError(final WebView view, String failingUrl) {
            // Only errors for the main page matter; a failed image or script has a different URL
            // than currentUrl and is ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // The dialog is raised only when the activity is in the foreground and not being
                // torn down.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website752067.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // currentUrl still holds the failed page, because onPageStarted
                            // ignores about:blank, so Retry requests it again.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the dead WebView and drops the reference, so the null checks in onKeyDown,
            // refresh and callWebViewMethod skip it; returning true reports the crash as handled.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both onReceivedError overloads pass the failing URL as a string to handleLoadError.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * Records the URI in lastUrl before trying, so an about:blank afterwards can reroute to
         * it; any failure to build or start the intent shows a toast, and the result is false.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            boolean result = false;
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                result = true;
            } catch (Exception ignored) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return result;
        }

        /**
         * Same pattern as launchUriIntent with a plain action intent; an errorMessage of 0 means
         * fail without a toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage) {
            boolean result = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                result = true;
            } catch (Exception ignored) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            return result;
        }

        /**
         * Returns true when the activity has dealt with the URL itself, so the WebView must not
         * load it, and false to let the WebView load it. App links are checked first, then the
         * known schemes in order, then the remaining URLs.
         */
        private boolean handleUrlLoad(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UrlUtils.isAppLink(uri)) {
                // If no app opens the link, a toast names the URL; either way the WebView does not
                // load it.
                if (!IntentUtils.openAppLink(Website752067.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The tel URI is rewritten by UrlUtils.getDialUri first; ACTION_DIAL opens the
                // dialer with the number rather than placing the call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!externalAppHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Here URLs that shouldStayInApp load in the WebView and all others are turned into an
            // external URI and opened outside it.
            if (externalAppHandling) {
                Uri intentUri = null;
                String intentUrl = null;

                try {
                    if (UrlUtils.shouldStayInApp(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        intentUri = IntentFactory.buildExternalUri(uri);
                        intentUrl = intentUri.toString();
                        try {
                            IntentUtils.openUrl(view.getContext(), intentUrl);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = intentUrl;
                        return true;
                    }
                } catch (Exception ignored) {
                }

                // Reached only when an exception broke the block above; the toast shows the
                // external URI if one was built, otherwise the original URI.
                if (UrlUtils.shouldStayInApp(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;
                return true;
            } else {
                // This asset URL is always let through to the WebView.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                }

                // A tel link handed to the dialer leaves lastUrl as that tel URI; if about:blank
                // is then requested, its scheme matches, handleUrlLoad runs again on it and the
                // dialer is launched again. For any other lastUrl the WebView loads that URL
                // instead. Returning true keeps about:blank itself from loading.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean rerouteAboutBlank = false;
                    if (lastUri != null) {
                        scheme = lastUri.getScheme();

                        rerouteAboutBlank = "mivorio".equals(scheme);
                        rerouteAboutBlank = rerouteAboutBlank || "tel".equals(scheme);
                        rerouteAboutBlank = rerouteAboutBlank || "mailto".equals(scheme);
                        rerouteAboutBlank = rerouteAboutBlank || "geo".equals(scheme);
                        rerouteAboutBlank = rerouteAboutBlank || "market".equals(scheme);
                        rerouteAboutBlank = rerouteAboutBlank || "vnd.youtube".equals(scheme);
                        rerouteAboutBlank = rerouteAboutBlank || "sms".equals(scheme);
                        rerouteAboutBlank = rerouteAboutBlank || "smsto".equals(scheme);
                    }

                    if (rerouteAboutBlank) {
                        handleUrlLoad(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }

                    return true;
                }
            }

            // Ordinary page: record it and let the WebView load it.
            lastUrl = url;
            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both shouldOverrideUrlLoading overloads route into handleUrlLoad.
            return handleUrlLoad(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded in lastUrl and blocked by returning true.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrlLoad(view, uri);
            } else {
                lastUrl = url;
                return true;
            }
        }
    }

    protected final void showLoadingIndicator() {
        // refreshItem is null until the menu is created; onCreateOptionsMenu calls this again if a
        // load is already running.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website752067_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app name id is looked up only once per instance, while the field still holds its -1
        // default.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        setToolbarTitle(R.string.Website752067_activity_title);
        // Must exist before onPageFinished, onPause and onResume use
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data folder for its package.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";

        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later: mixed content allowed in compatibility mode, and third-party
            // cookies accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives all four zoom and viewport settings together; the on-screen zoom
        // buttons stay hidden, so zoom is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads go to an app that views the URL for its MIME type; if none exists the URL is
        // opened through IntentUtils.openUrl.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException ex) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String contentPath = "";
        Intent intent = getIntent();
        if (intent != null) {
            contentPath = intent.getStringExtra("com.mivorio.dev842139.app994826.NAVIGATION_PAGE");
        }

        // Without an extra, a recreated activity gets its saved WebView state back and a fresh
        // start loads the configured URL.
        if (contentPath == null || contentPath.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website752067_webview_content));
            }
        } else {
            String assetPath = "file:///android_asset/Website752067" + contentPath;
            webView.loadUrl(assetPath);
        }

        findViewById(R.id.contentAdLayout);
        int adType = AdSettings.Provider.type;
        // onDelayedAdLoad repeats these same ad steps.
        AdManager.loadContentAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can switch the item between spinner and icon.
        refreshItem = menu.findItem(R.id.refresh);
        // A page may already be loading before the menu exists.
        if (pageLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int adType = AdSettings.Provider.type;
        AdManager.loadContentAd();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing the activity and the "material" key.
        return navigationChecker.isParentReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and only leaves the activity when there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            if (webView != null) {
                // currentUrl is preferred because reload would only reload about:blank after an
                // error.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing, and marks the activity hidden so no error dialog
        // is shown.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only code 1 with a prompt still pending; any other result goes to the
        // superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            // An empty result array, such as an interrupted request, counts as denied; [GRANTED,
            // DENIED] also gives false, since all entries must be granted.
            if (grantResults.length > 0) {
                granted = true;
                for (int state : grantResults) {
                    if (state != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, granted, false);
            // Cleared so a later result cannot answer the same prompt twice.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts what onPause stopped and allows the error dialog again.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saved state is restored in onCreate only when no page extra was supplied.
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
}
