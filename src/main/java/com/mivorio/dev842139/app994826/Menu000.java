/*
 * Builds the list from R.array.menu000_screens, which holds full class names: each name's part
 * after the last dot picks its title string, and a tap opens the class at the same position. The
 * base class calls setContentView() from its onCreate, so the ListView with id android.R.id.list
 * exists before this onCreate looks it up.
 */
package com.mivorio.dev842139.app994826;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's first screen, which the splash opens and every other screen goes Up to: lists the
 * screens named in R.array.menu000_screens by their titles and opens the one tapped.
 */
public class Menu000 extends MivorioActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Shared by all instances; it keeps no state of its own.
	 */
	private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();

	private String[] classNames;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		classNames = getResources().getStringArray(R.array.menu000_screens);
		String[] titles = new String[classNames.length];
		for (int i = 0; i < classNames.length; i++)
		{
			// Each screen's title is R.string.<Screen>_activity_title.
			String screen = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
			// getIdentifier returns 0 for a missing string and getString(0) then throws, so each
			// listed screen needs its title, e.g. a.b.Menu001 needs Menu001_activity_title.
			titles[i] = getString(getResources().getIdentifier(screen + "_activity_title", "string", getPackageName()));
		}
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// titles was built in classNames order, so the list position indexes classNames directly.
		startActivity(new Intent().setClassName(this, classNames[position]));
	}

	protected void setContentView()
	{
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		setContentView(list);
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		// Up shows only when a class listed in activity_000_classes, other than this one, resolves
		// to an activity.
		return navigationChecker.isParentReachable(this, "material");
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.app_name);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Menu";
	}
}
