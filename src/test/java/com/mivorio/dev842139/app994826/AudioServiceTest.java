/*
 * Tests AudioService by sending it start-command intents and checking its getters together with
 * the local broadcasts it sends. setUp collects those broadcasts in arrival order, and received()
 * turns the ones with a given action into strings. Each test creates the service, installs a
 * playlist built by screenPlaylist(), and drives it with send(). send() idles the main looper so
 * that queued player callbacks and broadcasts have run before the test asserts. Both assets are
 * one second long, so idling the looper for 1100 ms moves playback past the end of a track. The
 * last test plays a playlist the service does not hold yet, which makes it load that playlist from
 * a saved file through Audio552358_PlaylistManager.
 */
package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Every action and extra name is built from this prefix, as P + "broadcast." + name or P +
	 * "extra." + name.
	 */
	static final String P = "com.mivorio.dev842139.app994826.";
	static final String SCREEN_ID = P + "Audio552358";

	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty list that only
	 * its own broadcasts fill.
	 */
	final List<Intent> broadcasts = new ArrayList<Intent>();
	Context context;

	/**
	 * Registers the two assets of screen 58 (1 s each) with the host's media player and records
	 * the service's broadcasts.
	 */
	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		for (String file : new String[] { "audio/chime.wav", "audio/bell.wav" })
		{
			// The shadow player gives each asset a duration of 1000 ms and a preparation delay of
			// 0, which is the basis of the 1100 ms waits below.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context.getAssets().openFd(file)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
		{
			filter.addAction(P + "broadcast." + action);
		}
		// A broadcast that carries Intent.CATEGORY_DEFAULT still matches this filter, and
		// broadcasts with no category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * The four arrays run in parallel, one entry per track: file name, title, an all-null third
	 * column, and the source type "asset".
	 */
	static Playlist screenPlaylist(Context context)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = "Audio552358/playlist_0";
		builder.id = SCREEN_ID;
		return builder.addTracks(new String[] { "chime.wav", "bell.wav" }, new String[] { "Chime", "Bell" },
				new String[2], new String[] { "asset", "asset" }).build();
	}

	/**
	 * An index of 0 or more is sent as the track-index extra, and a negative index such as -1
	 * sends no extra. The explicit intent targets the controller's own service class.
	 */
	static void send(ServiceController<? extends AudioService> controller, String action, int index)
	{
		Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), controller.get().getClass());
		if (index >= 0)
		{
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		controller.withIntent(intent).startCommand(0, 1);
		ShadowLooper.idleMainLooper();
	}

	List<String> received(String action, String extra)
	{
		List<String> values = new ArrayList<String>();
		for (Intent intent : broadcasts)
		{
			if (intent.getAction().equals(P + "broadcast." + action))
			{
				// A broadcast with no extras, or without this extra, is recorded as the string
				// "null" and is never skipped, so list sizes always match broadcast counts.
				values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get(P + "extra." + extra) : null));
			}
		}
		return values;
	}

	@Test
	public void playsTwoTrackPlaylistThroughPauseSeekNextPreviousAndEnd()
	{
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();
		Playlist playlist = screenPlaylist(context);
		service.setPlaylist(playlist);

		send(controller, service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals("chime.wav", service.getCurrentItem().uri);
		assertEquals("Chime", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		assertEquals("[Preparing, Playing]", received("STATE_CHANGED", "STATE").toString());
		assertEquals("[Chime]", received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
		// Only the number of TRACK_CHANGED broadcasts is checked, so the "STATE" extra name passed
		// here has no effect.
		assertEquals(1, received("TRACK_CHANGED", "STATE").size());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		send(controller, service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		service.seekTo(400);
		ShadowLooper.idleMainLooper();
		assertEquals(400, service.getPosition());
		// The seek's broadcast is the second POSITION_CHANGED entry, so at least one position
		// broadcast was sent before it.
		assertEquals("400", received("POSITION_CHANGED", "SEEK_POSITION").get(1));
		// Play for index 0 while track 0 is paused resumes at 400 and does not restart from 0.
		send(controller, service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals(400, service.getPosition());

		send(controller, service.getNextAction(), -1);
		assertEquals("bell.wav", service.getCurrentItem().uri);
		assertEquals(1, playlist.getCurrentIndex());
		send(controller, service.getPreviousAction(), -1);
		assertEquals("chime.wav", service.getCurrentItem().uri);

		// At its end the first track hands over to the second, which ends playback (repeat off).
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		// Previous has just restarted chime. Its 1000 ms end falls within the 1100 ms wait, so
		// playback hands over to bell.
		assertEquals("bell.wav", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
		// Bell ends during this second wait, and with repeat off the service stops, reports
		// position -1 and leaves the foreground.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertTrue(service.isStopped());
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void repeatModesAndShuffleDecideTheFollowingTrack()
	{
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();
		service.setPlaylist(screenPlaylist(context));
		// With ONE_TRACK, bell (index 1) replays itself when it ends instead of stopping.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(controller, service.getPlayAction(), 1);
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals("bell.wav", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());

		// With ALL_TRACKS, bell is the last track, so its end wraps to index 0, chime.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals("chime.wav", service.getCurrentItem().uri);

		// Shuffling visits every track once per round, starting after the current one.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "three");
		Playlist three = builder.addTracks(new String[] { "chime.wav", "bell.wav", "drum.wav" }, new String[3],
				new String[3], new String[] { "asset", "asset", "asset" }).build();
		// The current index is set before shuffle(), so index 1 counts as already played in this
		// round.
		three.setCurrentIndex(1);
		three.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		three.shuffle();
		List<Integer> visited = new ArrayList<Integer>();
		// Manual advance returns false once the round is used up. With three tracks and index 1
		// already played, exactly two indices are collected.
		while (three.advance(Playlist.AdvanceMode.MANUAL))
		{
			visited.add(three.getCurrentIndex());
		}
		assertEquals(2, visited.size());
		assertFalse(visited.contains(1));
		// After the loop the current track is visited.get(1), and previous() steps back to
		// visited.get(0).
		assertTrue(three.previous());
		assertEquals(visited.get(0).intValue(), three.getCurrentIndex());
	}

	@Test
	public void reportsEmptyPlaylistBadIndexAndMissingFile()
	{
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();
		// No playlist has been set yet, which gives the first error.
		send(controller, service.getPlayAction(), 0);
		service.setPlaylist(screenPlaylist(context));
		// The playlist has two tracks, so index 5 is out of range and is reported by number.
		send(controller, service.getPlayAction(), 5);
		// Unlike chime.wav and bell.wav, this asset has no media info registered in setUp. The
		// failure message uses the track title "Missing".
		Playlist missing = new Playlist.PlaylistBuilder("id", "missing")
				.addTracks(new String[] { "missing.wav" }, new String[] { "Missing" }, new String[] { "" }, new String[] { "asset" }).build();
		service.setPlaylist(missing);
		send(controller, service.getPlayAction(), 0);

		assertEquals("[There is no track to play., There is no track 5., Unable to play Missing.]",
				received("ERROR", "ERROR_MESSAGE").toString());
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
	}

	@Test
	public void playRequestForAnotherPlaylistLoadsItsFileFirst() throws Exception
	{
		// The playlist is saved as a file first so that the load intent below has something to
		// read.
		new Playlist.PlaylistLoader(screenPlaylist(context)).save(context, "Audio552358_playlist.json");
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();

		Intent loadIntent = Audio552358_PlaylistManager.createLoadIntent(context, "Audio552358_playlist.json");
		Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
		play.putExtra(P + "extra.TRACK_INDEX", 1);
		play.putExtra(P + "extra.PLAYLIST_ID", SCREEN_ID);
		play.putExtra(P + "extra.TITLE", "Bell");
		// The service does not hold the playlist with this id, so it starts the pending load
		// intent instead of playing.
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
		controller.withIntent(play).startCommand(0, 1);
		// No playlist is loaded yet, but the title extra already serves as the now-playing text.
		assertNull(service.getPlaylist());
		assertEquals("Bell", service.getNowPlayingText());

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServiceController<Audio552358_PlaylistManager> manager = Robolectric.buildService(Audio552358_PlaylistManager.class, started).create();
		// onHandleIntent is called directly so that the load runs on the test thread. Idling the
		// looper then lets the service receive the playlist and play index 1.
		manager.get().onHandleIntent(started);
		ShadowLooper.idleMainLooper();
		assertEquals(SCREEN_ID, service.getPlaylist().id);
		assertTrue(service.isPlaying());
		assertEquals("bell.wav", service.getCurrentItem().uri);
	}
}
