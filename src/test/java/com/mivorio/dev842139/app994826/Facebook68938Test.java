/*
 * Binds the shared web-screen tests to the Facebook68938 screen by passing its start-page string
 * and reading its WebView and refresh item straight from the activity's fields.
 */
package com.mivorio.dev842139.app994826;

import android.app.Activity;
import android.view.MenuItem;
import android.webkit.WebView;

public class Facebook68938Test extends WebScreenJobs
{
	public Facebook68938Test()
	{
		super(Facebook68938.class, R.string.Facebook68938_webview_content);
	}

	WebView webView(Activity activity)
	{
		return ((Facebook68938) activity).webView;
	}

	MenuItem refreshItem(Activity activity)
	{
		return ((Facebook68938) activity).refreshItem;
	}
}
