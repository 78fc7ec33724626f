/*
 * Looks up the app's name in two steps: first the label's string resource id from the application
 * info, then the string for that id.
 */
package com.mivorio.dev842139.app994826;

import android.content.Context;

/**
 * Facts about the app itself.
 */
public class AppInfo
{
	/** String resource id of the app's name, as the manifest's label gives it. */
	public static int getAppNameResId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name from the string resource getAppNameResId gave. */
	public static String getAppName(Context context, int resId)
	{
		return context.getString(resId);
	}
}
