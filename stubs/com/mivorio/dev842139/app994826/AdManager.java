/*
 * All methods are empty except showThen, which runs then synchronously.
 */
package com.mivorio.dev842139.app994826;

import android.app.Activity;

/**
 * Stand-in for the app's ad-network facade. No ad network is reachable here, so no ad is ever
 * shown: each call lets the app's own code go on as if the ad had been dismissed.
 */
public class AdManager
{
	public static void onCreate(Activity activity)
	{
	}

	public static void onStart(Activity activity)
	{
	}

	public static void onDestroy(Activity activity)
	{
	}

	/** Loads the content ad into a screen's ad slot; no ad is served here. */
	public static void loadContentAd()
	{
	}

	/** Tells the ad network a screen came back to the front. */
	public static void notifyRestart()
	{
	}

	/** Runs the given Runnable at once, as after a dismissed interstitial. */
	public static void showThen(Activity activity, Runnable then)
	{
		then.run();
	}
}
