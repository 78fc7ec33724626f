/*
 * Both methods hand back the Uri they are given unchanged, whatever the request code, so callers
 * can pass the result straight to an intent.
 */
package com.mivorio.dev842139.app994826;

import android.net.Uri;

/**
 * Builds the URIs a web screen hands to other apps.
 */
public class IntentFactory
{
	/**
	 * The URI to send with the given request code (5432 dial, sms and market, 5418 mail and map,
	 * 5383 video); other apps take these links as they are.
	 */
	public static Uri buildUri(Uri uri, int requestCode)
	{
		return uri;
	}

	/** The URI an outside app is asked to open for a link the WebView does not keep. */
	public static Uri buildExternalUri(Uri uri)
	{
		return uri;
	}
}
