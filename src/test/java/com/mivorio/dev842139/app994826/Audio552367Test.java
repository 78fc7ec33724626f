/*
 * Runs the shared screen jobs on Audio552367 and adds two checks of its own. The first is its
 * cache sync on a playback change. The second is that a playlist reloaded through its manager
 * keeps the playing track current at that track's new row. The reload goes through the same LOAD
 * intent the manager handles in the shared jobs.
 */
package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
		// The entry is set by hand to DOWNLOADED with no file behind it, so only the sync can
		// bring it back to NONE.
		cache.get().setState("missing.wav", CacheItem.CacheState.DOWNLOADED);

		select(1, 14);
		await(() -> cache.get().getItem(uri).state == CacheItem.CacheState.PLAYING);
		// Both waits run started services on each poll, so the sync started by the play is handled
		// before they check.
		await(() -> cache.get().getItem("missing.wav").state == CacheItem.CacheState.NONE);
		assertTrue(cache.get().isCached(uri));
	}

	/** A reload that holds the playing track at another row: that row becomes the current one. */
	@Test
	public void aReloadedListGetsTheRowOfThePlayingTrack() throws Exception
	{
		open();
		row(1).performClick();
		runStarted();
		Playlist shown = audio.get().getPlaylist();
		// The new list keeps the shown list's id and title but puts chime.wav first, and it is
		// saved under the file name the LOAD intent names.
		Playlist moved = new Playlist.PlaylistBuilder(shown.id, shown.title).addTracks(new String[] {"chime.wav", "bell.wav"},
				new String[] {"Chime", "Bell"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build();
		new Playlist.PlaylistLoader(moved).save(app, "Audio552367_playlist.json");
		// P is the package prefix from AudioScreenJobs; the action and extra are the manager's own
		// names, built the same way the shared jobs build them.
		app.startService(new Intent(P + "Audio552367.PlaylistManager.action.LOAD", null, app, Audio552367_PlaylistManager.class)
				.putExtra(P + "PlaylistManager.extra.FILENAME", "Audio552367_playlist.json"));
		// The intent only reaches the manager when runStarted hands it over.
		runStarted();
		assertEquals("Chime", audio.get().getPlaylist().getCurrentItem().title);
	}
}
