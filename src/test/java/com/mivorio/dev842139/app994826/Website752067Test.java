/*
 * Binds WebScreenJobs to the Website752067 screen and its webview content string, and reaches that
 * screen's webView and refreshItem fields by casting the given activity.
 */
package com.mivorio.dev842139.app994826;

import android.app.Activity;
import android.view.MenuItem;
import android.webkit.WebView;

public class Website752067Test extends WebScreenJobs
{
	public Website752067Test()
	{
		super(Website752067.class, R.string.Website752067_webview_content);
	}

	WebView webView(Activity activity)
	{
		return ((Website752067) activity).webView;
	}

	MenuItem refreshItem(Activity activity)
	{
		return ((Website752067) activity).refreshItem;
	}
}
