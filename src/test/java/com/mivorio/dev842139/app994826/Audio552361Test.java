/*
 * Runs the shared screen jobs on Audio552361 and checks its cache sync. The playing asset, not the
 * remote track, gets the PLAYING and PAUSED states, and a deleted download is dropped by the sync.
 */
package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class Audio552361Test extends AudioScreenJobs
{
	public Audio552361Test()
	{
		super(Audio552361.class, Audio552361_PlaylistManager.class);
	}

	/** Each playback state change syncs the cache: a kept file stays, a vanished one is dropped. */
	@Test
	public void cacheSyncMarksThePlayingTrackAndDropsAFileThatIsGone() throws Exception
	{
		open();
		loadSavedPlaylist(server.url("/;stream.mp3"));
		String uri = server.url("/track.mp3");
		select(1, 12);
		await(() -> cache.get().isCached(uri));
		// Row 0 is the chime.wav asset of the saved list, so the state change concerns that item
		// while the remote track stays merely cached.
		row(0).performClick();
		await(() -> cache.get().getItem("chime.wav").state == CacheItem.CacheState.PLAYING);
		assertTrue(cache.get().isCached(uri));

		assertTrue(new File(cache.get().getPath(uri)).delete());
		click(R.id.pause);
		await(() -> !cache.get().isCached(uri) && cache.get().getItem("chime.wav").state == CacheItem.CacheState.PAUSED);
		// The remote row's menu matches an uncached track that is not playing.
		assertEquals("[6, 1, 2, 3, 4, 11, 12, 14]", groups(1));
	}
}
