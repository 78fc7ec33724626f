/*
 * Defines the tests every web screen must pass. A subclass names the screen class and its
 * start-page string and says how to reach the screen's WebView and refresh item. Each test starts
 * the screen through start, then drives its WebViewClient, download listener and chrome client
 * directly. It checks the shadow WebView, started intents, toasts and dialogs. installApp adds a
 * handler app for a filter, so the link and download tests can compare having no handler with
 * having one.
 */
package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs of a web screen; Facebook68938Test and Website752067Test run them on each screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class WebScreenJobs
{
	/**
	 * Asset URL prefix; removing it from a loaded URL gives the asset's path.
	 */
	static final String PAGE = "file:///android_asset/";

	private final Class<? extends MivorioActivity> screen;
	/**
	 * String resource id of the screen's start-page URL.
	 */
	private final int startPage;

	WebScreenJobs(Class<? extends MivorioActivity> screen, int startPage)
	{
		this.screen = screen;
		this.startPage = startPage;
	}

	abstract WebView webView(Activity activity);

	abstract MenuItem refreshItem(Activity activity);

	/**
	 * A null navigation page leaves the screen on its start page; otherwise the screen opens that
	 * page in its own asset folder.
	 */
	ActivityController<? extends MivorioActivity> start(String navigationPage)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("com.mivorio.dev842139.app994826.NAVIGATION_PAGE", navigationPage);
		return Robolectric.buildActivity(screen, intent).setup();
	}

	WebViewClient client(Activity activity)
	{
		return shadowOf(webView(activity)).getWebViewClient();
	}

	private void assertShippedPage(Activity activity, String url) throws Exception
	{
		assertEquals(url, shadowOf(webView(activity)).getLastLoadedUrl());
		// Opening the asset throws when the file is not shipped, so the loaded URL must name a
		// real asset.
		activity.getAssets().open(url.substring(PAGE.length())).close();
	}

	/** The package manager after a stand-in app was given the filter. */
	static ShadowPackageManager installApp(IntentFilter filter)
	{
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName app = new ComponentName("org.example.viewer", "org.example.viewer.Main");
		pm.addActivityIfNotPresent(app);
		// Implicit startActivity calls add the default category, so the filter needs it to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(app, filter);
		return pm;
	}

	@Test
	public void opensAndLoadsTheShippedStartPage() throws Exception
	{
		Activity activity = start(null).get();
		assertShippedPage(activity, activity.getString(startPage));
	}

	@Test
	public void opensTheAssetPageOfTheNavigationExtra() throws Exception
	{
		Activity activity = start("/about.html").get();
		assertShippedPage(activity, PAGE + screen.getSimpleName() + "/about.html");
	}

	@Test
	public void refreshSpinsWhileLoadingAndReloadsTheCurrentPage()
	{
		Activity activity = start(null).get();
		String about = PAGE + screen.getSimpleName() + "/about.html";
		// The refresh item carries an action view while a page loads and drops it when the page
		// finishes.
		client(activity).onPageStarted(webView(activity), about, null);
		assertNotNull(refreshItem(activity).getActionView());
		client(activity).onPageFinished(webView(activity), about);
		assertNull(refreshItem(activity).getActionView());

		// Loading another URL straight into the WebView does not change what refresh reloads; it
		// still loads the page the client last reported.
		webView(activity).loadUrl("about:blank");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(about, shadowOf(webView(activity)).getLastLoadedUrl());
	}

	static void pressBack(Activity activity)
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backStepsThroughHistoryThenLeaves()
	{
		Activity activity = start(null).get();
		// With two history entries, the first back goes back once and keeps the screen. The second
		// finds no history left and finishes it.
		shadowOf(webView(activity)).pushEntryToHistory("first");
		shadowOf(webView(activity)).pushEntryToHistory("second");
		pressBack(activity);
		assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	private static String[][] links(Activity activity)
	{
		return new String[][] {
			{"tel:555-0100", Intent.ACTION_DIAL, activity.getString(R.string.dialer_not_available)},
			{"sms:555-0100", Intent.ACTION_SENDTO, activity.getString(R.string.no_app_found_to_open_url)},
			{"smsto:555-0100", Intent.ACTION_SENDTO, activity.getString(R.string.no_app_found_to_open_url)},
			{"mailto:someone@example.org", Intent.ACTION_VIEW, activity.getString(R.string.no_email_clients_configured)},
			{"geo:52.5,13.4", Intent.ACTION_VIEW, activity.getString(R.string.no_app_found_to_open_map_location)},
			{"market://details?id=org.example", Intent.ACTION_VIEW, activity.getString(R.string.no_app_found_to_open_market_link)},
			{"vnd.youtube:abc123", Intent.ACTION_VIEW, activity.getString(R.string.no_app_found_to_open_url)},
		};
	}

	@Test
	public void linksGoWhereTheCodeSendsThemWithToastsWhenNoAppTakesThem()
	{
		Activity activity = start(null).get();
		WebView web = webView(activity);
		// With activity checks on, starting an intent that no app resolves throws, and the screen
		// answers with the link's toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (String[] link : links(activity))
		{
			assertTrue(client(activity).shouldOverrideUrlLoading(web, link[0]));
			assertEquals(link[0], link[2], ShadowToast.getTextOfLatestToast());
		}
		// A mivorio link that names no screen shows failed_to_open_url with the link.
		assertTrue(client(activity).shouldOverrideUrlLoading(web, "mivorio://NoSuchScreen/page.html"));
		assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/page.html"), ShadowToast.getTextOfLatestToast());

		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addAction(Intent.ACTION_DIAL);
		filter.addAction(Intent.ACTION_SENDTO);
		for (String scheme : new String[] {"tel", "sms", "smsto", "mailto", "geo", "market", "vnd.youtube"})
		{
			filter.addDataScheme(scheme);
		}
		// One app now takes every action and scheme, so each link starts its expected action with
		// the link as data.
		installApp(filter);
		for (String[] link : links(activity))
		{
			assertTrue(client(activity).shouldOverrideUrlLoading(web, link[0]));
			Intent sent = shadowOf(activity).getNextStartedActivity();
			assertEquals(link[0], link[1], sent.getAction());
			assertEquals(link[0], sent.getData().toString());
		}

		// A mivorio link to this screen opens it again, with the path after the screen name as its
		// navigation page.
		String appLink = "mivorio://" + screen.getSimpleName() + "/about.html";
		assertTrue(client(activity).shouldOverrideUrlLoading(web, appLink));
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), opened.getComponent().getClassName());
		assertEquals("/about.html", opened.getStringExtra("com.mivorio.dev842139.app994826.NAVIGATION_PAGE"));

		// An http link returns false, leaving the WebView to load it, and starts nothing.
		assertFalse(client(activity).shouldOverrideUrlLoading(web, "http://127.0.0.1/page.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void mainPageErrorShowsTheDialogWhoseRetryReloads()
	{
		Activity activity = start(null).get();
		WebView web = webView(activity);
		String page = "http://127.0.0.1/page.html";
		client(activity).onPageStarted(web, page, null);
		// An error for a URL other than the started page is a sub-resource failure and shows no
		// dialog.
		client(activity).onReceivedError(web, WebViewClient.ERROR_CONNECT, "image failed", "http://127.0.0.1/image.png");
		assertNull(ShadowDialog.getLatestDialog());

		client(activity).onReceivedError(web, WebViewClient.ERROR_CONNECT, "page failed", page);
		// A main-page error blanks the WebView and shows a dialog; its positive button reloads the
		// failed page once the looper runs.
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void downloadIsOfferedToAnAppForItsTypeElseToOneForTheUrl()
	{
		Activity activity = start(null).get();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
		browser.addDataScheme("http");
		// The only app takes http views, so no app matches the pdf type.
		installApp(browser);
		String url = "http://127.0.0.1/file.pdf";
		shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 100);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The typed intent could not start, so the download falls back to the URL alone, with no
		// type.
		assertEquals(url, sent.getDataString());
		assertNull(sent.getType());

		// With checks off, the first, typed intent starts and carries application/pdf.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 100);
		assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
	}

	@Test
	public void rendererCrashLeavesTheScreenUsable()
	{
		ActivityController<? extends MivorioActivity> controller = start(null);
		Activity activity = controller.get();
		WebView dead = webView(activity);
		// Handling the crash returns true, destroys the dead WebView and clears the screen's
		// reference to it.
		assertTrue(client(activity).onRenderProcessGone(dead, null));
		assertTrue(shadowOf(dead).wasDestroyCalled());
		assertNull(webView(activity));

		// Lifecycle, refresh and back must all cope with the null WebView; back with no WebView
		// finishes the screen.
		controller.pause().resume();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void databaseQuotaDoublesTheEstimate()
	{
		Activity activity = start(null).get();
		final long[] granted = new long[1];
		// The fourth argument is the estimated database size, 5,000,000 bytes; the granted quota
		// is twice that.
		shadowOf(webView(activity)).getWebChromeClient().onExceededDatabaseQuota("", "db", 0, 5000000, 0, quota -> granted[0] = quota);
		assertEquals(10000000, granted[0]);
	}
}
