/*
 * Splash screen that shows an image from assets, positions a tinted loading spinner over it, and
 * after a random delay hands control to AdManager before opening the next activity and finishing.
 * onCreate records the start time and posts launchRunnable once, and scheduleLaunch can repost it
 * from elsewhere with a new range, subtracting the time already spent on screen. The static
 * instance field links the two: it is set in onCreate and cleared in onStop and onDestroy, so
 * scheduleLaunch does nothing once the splash is off screen. The next activity class is found by
 * reflection from the package name plus a fixed suffix.
 */
package com.mivorio.dev842139.app994826;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Random;

public class SplashScreenActivity extends Activity
{
	private final String tag = "SplashScreenActivity";
	
	final String assetPath = "splash.png";
	final int loadingX = 0;
	final int loadingY = 0;
	final int loadingSize = 48;
	final int loadingOffset = 0;
	final int imageWidth = 0;
	final int imageHeight = 0;
	final String colorHex = "#FFFFFF";
	final long delayMin = 1000;
	final long delayMax = 2000;
	final String packageSuffix = "Menu000";

	private long startTime;
	private boolean delayScheduled = false;
	private Handler handler;

	private static SplashScreenActivity instance = null;

	private Runnable launchRunnable = new Runnable()
	{
		public final void run()
		{
			// The next activity starts only when AdManager runs this callback. If the class lookup
			// or startActivity throws, the error is swallowed and the splash still finishes;
			// finish is posted through the handler created in onCreate, so it runs on the main
			// thread.
			AdManager.showThen(SplashScreenActivity.this, new Runnable()
			{
				public final void run()
				{
					try
					{
						startActivity(new Intent(SplashScreenActivity.this, Class.forName(getPackageName() + "." + packageSuffix)));
					}
					catch (Exception e)
					{
					}
					
					handler.post(new Runnable()
					{
						public final void run()
						{
							finish();
						}
					});
				}
			});
		}
	};

	/**
	 * The ratio is multiplied by zero, so the result is just offset limited to 0..unitValue; e.g.
	 * offset -12 gives 0, and offset 40 with unitValue 1080 gives 40.
	 */
	public static int clamp(float offsetRatio, int offset, int unitValue)
	{
		int result = Math.round(offsetRatio * 0.0F) + offset;
		if (result < 0)
		{
			return 0;
		}
		else if (result > unitValue)
		{
			return unitValue;
		}
		else
		{
			return result;
		}
	}

	public static void scheduleLaunch(long delayMin, long delayMax)
	{
		if (instance != null)
		{
			SplashScreenActivity activity = instance;
			// Remaining delay is a random pick in [delayMin, delayMax] minus the time since
			// onCreate, floored at 0; e.g. a 1500 ms pick after 400 ms on screen posts 1100 ms,
			// and after 2000 ms posts 0.
			long randomDelay = Math.max(0, randomDelay(delayMin, delayMax) - (System.currentTimeMillis() - activity.startTime));
			// Removing first leaves at most one pending launch.
			activity.handler.removeCallbacks(activity.launchRunnable);
			activity.handler.postDelayed(activity.launchRunnable, randomDelay);
			// The flag makes the check in onCreate skip posting its own default delay.
			activity.delayScheduled = true;
		}
	}

	/**
	 * Returns null when there is no view or drawable; otherwise ten boxed values: 0 left, 1 top, 2
	 * and 3 displayed width and height, 4 and 5 intrinsic width and height, 6 and 7 x and y scale,
	 * 8 and 9 view width and height.
	 */
	public static Object[] computeImageBounds(ImageView imageView)
	{
		Object[] results = new Object[10];
		
		if (imageView == null || imageView.getDrawable() == null) 
		{ 
			return null;
		}
		else
		{
			float[] values = new float[9];
			imageView.getImageMatrix().getValues(values);
	
			// images are scaled different x and y so handle this
			final float scaleX = values[Matrix.MSCALE_X];
			final float scaleY = values[Matrix.MSCALE_Y];
			results[6] = scaleX;
			results[7] = scaleY;
	
			Drawable d = imageView.getDrawable();
			
			int origW = d.getIntrinsicWidth();
			int origH = d.getIntrinsicHeight();
			results[4] = origW;
			results[5] = origH;
	
			// Calculate the actual dimensions
			final int actW = Math.round(origW * scaleX);
			final int actH = Math.round(origH * scaleY);
			results[2] = actW;
			results[3] = actH;
	
			int imgViewW = imageView.getWidth();
			int imgViewH = imageView.getHeight();
	
			// Offsets treat the scaled image as centered, e.g. a 1080-high view holding a 900-high
			// image gives top 90; they go negative when the image is larger than the view.
			int top = (int) (imgViewH - actH) / 2;
			int left = (int) (imgViewW - actW) / 2;
			results[0] = left;
			results[1] = top;
			results[8] = imgViewW;
			results[9] = imgViewH;
	
			return results;
		}
	}
	
	private static long randomDelay(long min, long max)
	{
		Random random = new Random();
		// Uniform over min..max inclusive, since nextInt yields 0..max-min; with 1000 and 2000
		// that is 1000 to 2000 ms.
		return random.nextInt((int)(max - min) + 1) + (int)(min);
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set before anything else so scheduleLaunch can reach this activity while it is live.
		instance = this;
		handler = new Handler();
		
		AdManager.onCreate(this);

		// Hides the status and navigation bars and lays content out behind them; immersive mode
		// keeps them hidden until the user swipes from an edge.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

		setContentView(R.layout.splash);
		
		final ImageView splashView = (ImageView)findViewById(R.id.splash_view);
		final ImageView splashIconHolder = (ImageView)findViewById(R.id.splash_icon_holder);
		try
		{
			InputStream splashStream = getAssets().open(assetPath);
			splashView.setImageBitmap(BitmapFactory.decodeStream(splashStream));
			splashStream.close();
			// The placeholder icon is hidden only after the asset opens; if opening or reading
			// throws, the icon stays visible and the error is swallowed.
			splashIconHolder.setVisibility(View.GONE);
		}
		catch (Exception e)
		{
		}

		final ProgressBar loadingCircle = (ProgressBar)findViewById(R.id.splash_loading_circle);
		// Posted so it runs after layout, when the ImageView has a size and image matrix to
		// measure.
		loadingCircle.post(new Runnable()
		{
			public final void run()
			{
				// MULTIPLY scales each spinner pixel by the configured color; white leaves it
				// unchanged.
				loadingCircle.getIndeterminateDrawable().setColorFilter(Color.parseColor(colorHex), PorterDuff.Mode.MULTIPLY);
				
		        Object[] bounds = computeImageBounds(splashView);
				// Without a splash image there is nothing to place the spinner over.
				if (bounds == null)
				{
					return;
				}

				int targetX = clamp((Float)bounds[6], (Integer)bounds[0], (Integer)bounds[8]);
				int targetY = clamp((Float)bounds[7], (Integer)bounds[1], (Integer)bounds[9]);
				// Spinner size follows the image's horizontal scale, e.g. 48 at scale 1.5 gives 72
				// px.
				int targetSize = Math.round(loadingSize * (Float)bounds[6]);
				
				loadingCircle.setX(targetX);
				loadingCircle.setY(targetY);
				ViewGroup.LayoutParams params = loadingCircle.getLayoutParams();
				params.height = targetSize;
				params.width = targetSize;
				loadingCircle.setLayoutParams(params);
			}
		});
		
		startTime = System.currentTimeMillis();

		// Skipped when scheduleLaunch has already posted a launch.
		if (!delayScheduled)
		{
			delayScheduled = true;
			handler.postDelayed(launchRunnable, randomDelay(delayMin, delayMax));
		}
	}

	protected void onDestroy()
	{
		super.onDestroy();
		
		instance = null;
		// A launch still pending when the splash is left must not start the next screen.
		handler.removeCallbacks(launchRunnable);
		
		AdManager.onDestroy(this);
	}

	protected void onStart()
	{
		super.onStart();
		
		AdManager.onStart(this);
	}

	protected void onStop()
	{
		super.onStop();
		
		instance = null;
        // Drops the hide flags so the bars return, while keeping the fullscreen layout flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}
}
