package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Audio552367Test extends AudioScreenJobs
{
	public Audio552367Test()
	{
		super(Audio552367.class, Audio552367_PlaylistManager.class);
	}

	/**
	 * The screen's cache sync on each playback state change: a downloaded file stays, an entry
	 * marked downloaded whose file is gone goes back to none, and the playing row is marked.
	 */
	@Test
	public void cacheSyncKeepsDownloadedFilesResetsMissingOnesAndMarksThePlayingRow() throws Exception
	{
		open();
		loadSavedPlaylist(server.url("/;stream.mp3"));
		String uri = server.url("/track.mp3");
		select(1, 12);
		await(() -> cache.get().isCached(uri));
		cache.get().setState("missing.wav", CacheItem.CacheState.DOWNLOADED);

		select(1, 14);
		await(() -> cache.get().getItem(uri).state == CacheItem.CacheState.PLAYING);
		await(() -> cache.get().getItem("missing.wav").state == CacheItem.CacheState.NONE);
		assertTrue(cache.get().isCached(uri));
	}
}
