/*
 * Subclasses supply the layout hook and the answers to the abstract questions. onCreate runs the
 * hook and then sets up the action bar, onPostCreate reads the theme colours and schedules the ad
 * reload, and onDestroy cancels that reload. Up in the action bar starts the first resolvable
 * parent from getParentClassNamesArray and finishes this screen.
 */
package com.mivorio.dev842139.app994826;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through the setContentView() hook, shows
 * its title in the action bar, hands the theme's toolbar colours to onToolbarSwatchReady, loads
 * the content ad again after a delay and navigates Up to the first parent screen that can be
 * started.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/** Delay before onDelayedAdLoad runs, in milliseconds. */
	private static final long AD_LOAD_DELAY = 2000;

	/**
	 * Created with the activity on the main thread, so it posts to the main looper.
	 */
	private final Handler handler = new Handler();

	private final Runnable delayedAdLoad = new Runnable()
	{
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen's Up navigation can reach a parent screen.
	 */
	public static class NavigationChecker
	{
		/**
		 * True when style is "material" (Up arrow in the action bar) and one of the screen's
		 * parent classes, other than the screen itself, is an activity of this app.
		 */
		public boolean isParentReachable(Activity activity, String style)
		{
			return "material".equals(style) && activity instanceof MivorioActivity && findParent((MivorioActivity) activity) != null;
		}
	}

	/**
	 * Walks the names in order, skips this screen's own class and returns the first one the
	 * package manager resolves, or null when none does.
	 */
	static Intent findParent(MivorioActivity activity)
	{
		for (String name : activity.getParentClassNamesArray())
		{
			Intent intent = new Intent().setClassName(activity, name);
			if (!name.equals(activity.getClass().getName()) && activity.getPackageManager().resolveActivity(intent, 0) != null)
			{
				return intent;
			}
		}
		return null;
	}

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/** Class names of the screens Up navigation may go to, first match wins. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called once the screen is created with the theme's toolbar colour and its title colour; -1
	 * stands for a colour the theme does not give.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor)
	{
	}

	/** Runs a while after the screen is created, to load the content ad again. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The hook runs inside the subclass's call to super.onCreate, before the rest of the
		// subclass's onCreate, so it may not rely on fields that code sets.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (!isToolbarEnabled())
			{
				actionBar.hide();
			}
			// The Up arrow follows the subclass's answer; onOptionsItemSelected checks the same
			// answer before navigating.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The screen's onCreate has finished here, so the views it inflated can take the colours.
		TypedArray theme = obtainStyledAttributes(new int[] {R.attr.colorPrimary, R.attr.toolbar_theme});
		// -1 comes back when the theme lacks colorPrimary, matching the convention
		// onToolbarSwatchReady expects.
		int toolbarColor = theme.getColor(0, -1);
		int toolbarTheme = theme.getResourceId(1, 0);
		theme.recycle();
		int titleColor = -1;
		// 0 means the theme names no toolbar theme, so the title colour stays -1.
		if (toolbarTheme != 0)
		{
			TypedArray toolbar = obtainStyledAttributes(toolbarTheme, new int[] {android.R.attr.textColorPrimary});
			titleColor = toolbar.getColor(0, -1);
			toolbar.recycle();
		}
		onToolbarSwatchReady(toolbarColor, titleColor);
		// Each created screen posts one delayed reload; onDestroy removes it so it never runs on a
		// destroyed screen.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.i("MivorioActivity", "Screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
	}

	@Override
	public void onDestroy()
	{
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Shows the given string resource as the screen's title. */
	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu(Menu) once it has inflated its own items. The base has
	 * no items of its own to add. Returns true so the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems)
	{
		// inflater and addOwnItems are not read; the result is the platform's default for the
		// menu.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			Intent parent = findParent(this);
			// CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward, dropping the
			// screens above it, instead of stacking a new copy.
			parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(parent);
			// This screen is finished as well, so Back does not return to it.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
