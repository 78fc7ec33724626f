/*
 * Static helpers that build an intent for a link and start it: SENDTO for message links, an
 * explicit screen of this package for app links, and VIEW for other URLs.
 */
package com.mivorio.dev842139.app994826;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts other apps, or the app's own screens, for the links a web screen is asked to open.
 */
public class IntentUtils
{
	/** Extra naming the asset page a web screen opens, below its own asset folder. */
	static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev842139.app994826.NAVIGATION_PAGE";

	/** A message intent for a link of scheme sms or smsto; messaging apps take both. */
	public static Intent createIntent(Uri uri, String scheme)
	{
		// The scheme argument is not read; the intent keeps the uri as given.
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	/**
	 * Opens an app link mivorio://Screen/page: the screen of that class name, given the page as
	 * its navigation page. False when the app has no such screen.
	 */
	public static boolean openAppLink(Activity activity, Uri uri)
	{
		Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
		if (activity.getPackageManager().resolveActivity(intent, 0) == null)
		{
			return false;
		}
		// A bare "/" is not passed on; "/a.html" is passed with its leading slash.
		if (uri.getPath() != null && uri.getPath().length() > 1)
		{
			intent.putExtra(EXTRA_NAVIGATION_PAGE, uri.getPath());
		}
		activity.startActivity(intent);
		return true;
	}

	/** Opens the URL in an outside app; throws ActivityNotFoundException when none takes it. */
	public static void openUrl(Context context, String url)
	{
		// NEW_TASK lets a context that is not an activity start it.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
