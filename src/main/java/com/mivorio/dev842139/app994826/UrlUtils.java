/*
 * Sorts links by scheme and builds strings for showing them. The scheme tests are exact,
 * case-sensitive string comparisons.
 */
package com.mivorio.dev842139.app994826;

import android.net.Uri;

/**
 * Tests and display forms of the links a web screen is asked to open.
 */
public class UrlUtils
{
	/** Longest text formatForDisplay keeps before it cuts. */
	private static final int MAX_DISPLAY_LENGTH = 60;

	/** True for a link into this app's own screens, such as mivorio://Website752067/about.html. */
	public static boolean isAppLink(Uri uri)
	{
		// Matched against the app's own custom scheme.
		return "mivorio".equals(uri.getScheme());
	}

	public static String toDisplayString(Uri uri)
	{
		// Percent escapes are decoded for display; for example, %20 shows as a space.
		return Uri.decode(uri.toString());
	}

	/** Cuts a long text to MAX_DISPLAY_LENGTH characters, ending it with an ellipsis. */
	public static String formatForDisplay(String text)
	{
		// Example: a 61-character text keeps 59 characters plus the ellipsis, 60 in all. A
		// 60-character text is unchanged.
		return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}

	/** The tel: URI of the number in the link, without the // some pages write after tel:. */
	public static Uri getDialUri(Uri uri)
	{
		return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceFirst("^//", ""), null);
	}

	/** True for web pages (http, https), which stay in the WebView. */
	public static boolean shouldStayInApp(Uri uri)
	{
		return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
	}
}
