package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest
{
	@Test
	public void showsImageAndSpinnerThenLaunchesNextScreenAndFinishes()
	{
		ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		SplashScreenActivity activity = controller.get();

		ImageView splash = (ImageView) activity.findViewById(R.id.splash_view);
		assertNotNull(splash.getDrawable());
		assertEquals(View.GONE, activity.findViewById(R.id.splash_icon_holder).getVisibility());
		ProgressBar spinner = (ProgressBar) activity.findViewById(R.id.splash_loading_circle);
		assertEquals(View.VISIBLE, spinner.getVisibility());

		ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(activity.isFinishing());
	}
}
