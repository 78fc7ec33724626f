/*
 * Runs under native graphics mode, so screenshot draws real pixels. The splash test advances the
 * main looper's clock by 2000 ms so the delayed start fires, then builds Menu000 from the captured
 * intent and clicks each row in turn. The audio screen jobs object must be set up before that loop
 * and torn down after it, because the opened screens need what it provides.
 */
package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start as Android runs it: the splash shows its image and spinner, then opens the first
 * screen, Menu000, and finishes; each of its entries opens a screen that goes Up to it. Also the
 * README's start command: it saves a PNG of each screen shown under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashScreenActivityTest
{
	static void screenshot(Activity activity, String name) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, so a window that has not been laid
		// out still gets a 1x1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		// mkdirs returns false when the folder already exists, which does no harm here.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png")))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void showsImageAndSpinnerThenOpensNextScreenAndFinishes() throws Exception
	{
		SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Runs the work posted during setup so the views reach the state checked below.
		ShadowLooper.idleMainLooper();

		assertNotNull(((ImageView) activity.findViewById(R.id.splash_view)).getDrawable());
		assertEquals(View.GONE, activity.findViewById(R.id.splash_icon_holder).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_loading_circle).getVisibility());
		screenshot(activity, "1-splash");

		// The delayed hand-off fires within 2000 ms of clock time; after it the splash is
		// finishing.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue(activity.isFinishing());

		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Menu000.class.getName(), next.getComponent().getClassName());
		ActivityController<Menu000> menu = Robolectric.buildActivity(Menu000.class, next).setup();
		screenshot(menu.get(), "2-Menu000");

		// A tap on each entry opens that screen, and Up from it returns to the list. The services
		// are bound, and the stub server serves stubs/media on its default port, as the audio
		// screen jobs have them.
		AudioScreenJobs jobs = new Audio552358Test();
		jobs.setUp();
		String[] screens = menu.get().getResources().getStringArray(R.array.menu000_screens);
		ListView list = (ListView) menu.get().findViewById(android.R.id.list);
		for (int i = 0; i < screens.length; i++)
		{
			Shadows.shadowOf(list).performItemClick(i);
			next = Shadows.shadowOf(menu.get()).getNextStartedActivity();
			assertEquals(screens[i], next.getComponent().getClassName());
			ActivityController<? extends Activity> opened = Robolectric.buildActivity(Class.forName(screens[i]).asSubclass(Activity.class), next).setup();
			// Called after each screen is set up and before its rows are read.
			jobs.runStarted();
			if (i == 0)
			{
				// The first audio screen lists the stub server's list, expanded, after its own tracks.
				jobs.activity = (MivorioActivity) opened.get();
				// The last two rows are the stub list's tracks, titled Song and Radio.
				assertEquals("Song Radio", jobs.rowTitle(jobs.rows() - 2) + " " + jobs.rowTitle(jobs.rows() - 1));
				screenshot(opened.get(), "3-" + next.getComponent().getShortClassName().substring(1));
			}
			Shadows.shadowOf(opened.get()).clickMenuItem(android.R.id.home);
			assertEquals(Menu000.class.getName(), Shadows.shadowOf(opened.get()).getNextStartedActivity().getComponent().getClassName());
			// Closing destroys the opened screen before the next entry is clicked.
			opened.close();
		}
		menu.close();
		jobs.tearDown();
	}

	@Test
	public void splashWithoutImageKeepsItsSpinnerAndOnceLeftStartsNothing()
	{
		// Only create runs here, so the image can be removed before start. Without an image the
		// spinner must stay visible.
		ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).create();
		((ImageView) controller.get().findViewById(R.id.splash_view)).setImageDrawable(null);
		controller.start().resume().visible();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.splash_loading_circle).getVisibility());

		// Leaving the splash before the 2000 ms pass must drop the hand-off, so nothing is started
		// afterwards.
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertNull(Shadows.shadowOf(controller.get()).getNextStartedActivity());
	}
}
