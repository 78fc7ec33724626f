/*
 * Runs the shared screen jobs on Audio552360 and checks its cache sync. A download played by a row
 * tap stays pinned, and is dropped once its file is deleted and the track is paused.
 */
package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class Audio552360Test extends AudioScreenJobs
{
	public Audio552360Test()
	{
		super(Audio552360.class, Audio552360_PlaylistManager.class);
	}

	/** The cache sync on each playback change keeps a download pinned only while its file is in the cache folder. */
	@Test
	public void cacheSyncUnpinsADownloadWhoseFileIsGone() throws Exception
	{
		open();
		loadSavedPlaylist(server.url("/;stream.mp3"));
		String uri = server.url("/track.mp3");
		select(1, 12);
		await(() -> cache.get().isCached(uri));

		row(1).performClick();
		await(() -> cache.get().getItem(uri).state == CacheItem.CacheState.PLAYING);
		assertTrue(cache.get().isCached(uri));

		// Removing the cached file directly leaves the map still marking it cached until the pause
		// triggers a sync.
		assertTrue(new File(cache.get().getPath(uri)).delete());
		click(R.id.pause);
		await(() -> cache.get().getItem(uri).state == CacheItem.CacheState.PAUSED);
		assertFalse(cache.get().isCached(uri));
		// Groups 11 and 12 are back beside the paused row's 15, 17 and 18, so the menu offers the
		// download again.
		assertEquals("[6, 1, 2, 3, 4, 11, 12, 15, 17, 18]", groups(1));
	}
}
