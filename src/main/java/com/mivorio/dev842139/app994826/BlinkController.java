/*
 * Repeats a caller's Runnable on the main looper every 500 ms: start() clears any queued tick and
 * schedules one a full interval later, each tick runs the action and then queues itself again, and
 * stop() removes the queued tick so the chain ends.
 */
package com.mivorio.dev842139.app994826;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second from start() until stop(), for example to
 * make a view blink.
 */
public class BlinkController
{
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable action;

	private final Runnable tick = new Runnable()
	{
		public void run()
		{
			action.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkController(Runnable action)
	{
		this.action = action;
	}

	/** Starts blinking; a running blink starts over. */
	public void start()
	{
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
