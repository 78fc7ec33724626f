/*
 * Builds the Website752067 screen and checks what the base activity sets up on it: the title, the
 * Up flag, and an Up that starts the first listed parent with CLEAR_TOP and then finishes the
 * screen.
 */
package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The base's own jobs, through a web screen: title, and Up to the first parent screen the app has. */
@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest
{
	@Test
	public void showsTheTitleAndGoesUpToTheParentScreen()
	{
		// The parent is the first name in activity_000_classes. It is registered with the shadow
		// package manager so that it exists as an installed activity before the screen is built.
		String parent = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)[0];
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
				new ComponentName(RuntimeEnvironment.getApplication(), parent));
		Website752067 activity = Robolectric.buildActivity(Website752067.class).setup().get();

		ActionBar actionBar = activity.getSupportActionBar();
		assertEquals(activity.getString(R.string.Website752067_activity_title), actionBar.getTitle().toString());
		assertNotEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		// Clicking home must start the parent, clearing the activities above it, and finish this
		// screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(parent, up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
	}
}
