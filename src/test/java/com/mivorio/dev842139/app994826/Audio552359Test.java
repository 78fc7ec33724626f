/*
 * Runs the shared screen jobs on Audio552359 and adds two checks of its own. The first is that the
 * current time blinks only while a track is paused. The second is that the cache sync run on each
 * playback change unpins a download whose file was deleted. Both drive the screen through the
 * AudioScreenJobs helpers, which hand every started intent to the bound service instances.
 */
package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class Audio552359Test extends AudioScreenJobs
{
	public Audio552359Test()
	{
		super(Audio552359.class, Audio552359_PlaylistManager.class);
	}

	@Test
	public void theTimeBlinksOnlyWhilePaused() throws Exception
	{
		open();
		click(R.id.play);
		click(R.id.pause);
		// Half a second of main-looper time is enough for the paused blink to hide the time; after
		// play, a further second must leave it shown.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
	}

	/** Each playback change checks the downloads: one whose file is gone is no longer kept. */
	@Test
	public void aDownloadStaysKeptOnlyWhileItsFileExists() throws Exception
	{
		open();
		loadSavedPlaylist(server.url("/;stream.mp3"));
		String uri = server.url("/track.mp3");
		// Row 1 of the saved list is the remote track; the wait that follows shows that this group
		// starts its download.
		select(1, 12);
		await(() -> cache.get().isCached(uri));

		select(1, 14);
		await(() -> cache.get().getItem(uri).state == CacheItem.CacheState.PLAYING);
		assertTrue(cache.get().isCached(uri));

		// The file is removed behind the cache's back, so only the sync started by the next state
		// change can notice it.
		assertTrue(new File(cache.get().getPath(uri)).delete());
		select(1, 16);
		await(() -> cache.get().getItem(uri).state == CacheItem.CacheState.PAUSED);
		assertFalse(cache.get().isCached(uri));
	}
}
