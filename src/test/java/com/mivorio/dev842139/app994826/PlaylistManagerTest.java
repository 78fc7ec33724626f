/*
 * Drives each playlist manager service through its intents on the calling thread and records the
 * local broadcasts it sends. run creates a service for a request intent, calls its onHandleIntent
 * by reflection and idles the main looper so the broadcasts arrive. listen registers the receiver
 * that fills received, and run clears that list first. expandSaveLoad chains EXPAND, LOAD and SAVE
 * on one file, so each step depends on the file and the static playlist slot left by the step
 * before.
 */
package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Prefix of the managers' extra keys; FILENAME, STATUS and the resource-id keys are appended
	 * to it.
	 */
	static final String EXTRA = "com.mivorio.dev842139.app994826.PlaylistManager.extra.";

	final Context context = RuntimeEnvironment.getApplication();
	final List<String> received = new ArrayList<String>();
	StubHttpServer server;

	@After
	public void tearDown()
	{
		if (server != null)
		{
			server.stop();
		}
	}

	/**
	 * Runs one request through a freshly created manager, as its worker thread would, and returns
	 * the broadcasts it sent as "ACTION STATUS".
	 */
	<T extends IntentService> List<String> run(Class<T> manager, String prefix, String action, String fileName, Intent extras)
	{
		received.clear();
		Intent intent = new Intent(prefix + "action." + action, null, context, manager);
		intent.putExtra(EXTRA + "FILENAME", fileName);
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		// The service is only created, not started, so the request reaches it solely through the
		// reflective call below.
		T service = Robolectric.buildService(manager, intent).create().get();
		try
		{
			// getDeclaredMethod needs the manager class itself to declare onHandleIntent. A
			// missing method, or an exception thrown inside it, becomes an AssertionError.
			manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		// Local broadcasts are delivered on the main looper, so they land in received only after
		// it is idled.
		ShadowLooper.idleMainLooper();
		// A copy is returned because the next run clears received.
		return new ArrayList<String>(received);
	}

	void listen(String prefix)
	{
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
		{
			filter.addAction(prefix + "broadcast." + name);
		}
		// Adding the default category lets broadcasts that carry it still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Keeps the text after the action's last dot plus the STATUS extra. For example,
				// an action ending in broadcast.PLAYLIST_NOT_LOADED with STATUS STALE is recorded
				// as "PLAYLIST_NOT_LOADED STALE".
				received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	<T extends IntentService> void expandSaveLoad(Class<T> manager, Consumer<Playlist> setSlot, Supplier<Playlist> slot) throws Exception
	{
		// For Audio552358_PlaylistManager the prefix is
		// com.mivorio.dev842139.app994826.Audio552358.PlaylistManager. and the file is
		// Audio552358_PlaylistManager.json.
		String prefix = "com.mivorio.dev842139.app994826." + manager.getSimpleName().replace("_", ".") + ".";
		String file = manager.getSimpleName() + ".json";
		listen(prefix);

		// Every manager expands the same Audio552363 track arrays. SAVE_AFTER_EXPANDING makes a
		// successful expand also save, which gives two broadcasts.
		Intent arrays = new Intent();
		arrays.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio552363_track_files);
		arrays.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio552363_track_titles);
		arrays.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio552363_track_descriptions);
		arrays.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio552363_track_types);
		arrays.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// With an empty slot there is nothing to expand, so the manager reports ERROR_EXPANDING.
		setSlot.accept(null);
		assertEquals("[ERROR ERROR_EXPANDING]", run(manager, prefix, "EXPAND", file, arrays).toString());

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.id = "screen";
		builder.name = "list";
		setSlot.accept(builder.build());
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(manager, prefix, "EXPAND", file, arrays).toString());
		assertEquals(7, slot.get().size());

		// Clearing the slot first shows that LOAD fills it from the file written by the expand
		// above.
		setSlot.accept(null);
		assertEquals("[PLAYLIST_LOADED]", run(manager, prefix, "LOAD", file, null).toString());
		Playlist loaded = slot.get();
		assertEquals("screen", loaded.id);
		assertEquals("bell.wav", loaded.getItem(1).uri);
		assertTrue(loaded.getItem(1).isAsset());
		assertEquals("[PLAYLIST_SAVED]", run(manager, prefix, "SAVE", file, null).toString());

		// A file saved more than a day ago is stale; a missing one is not found.
		File saved = context.getFileStreamPath(file);
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// Replaces only the first timestamp with 1000, so the file reads as saved more than a day
		// ago. LOAD then reports STALE and leaves the file in place, as the delete below requires.
		Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes(StandardCharsets.UTF_8));
		assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(manager, prefix, "LOAD", file, null).toString());
		assertTrue(saved.delete());
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(manager, prefix, "LOAD", file, null).toString());
		assertFalse(saved.exists());
	}

	@Test
	public void everyManagerExpandsSavesAndLoadsByIntent() throws Exception
	{
		// One server stays up for all eight managers and is stopped by tearDown.
		server = new StubHttpServer(new File("stubs/media"), StubHttpServer.DEFAULT_PORT);
		expandSaveLoad(Audio552358_PlaylistManager.class, Audio552358_PlaylistManager::setCurrentPlaylist, Audio552358_PlaylistManager::getCurrentPlaylist);
		expandSaveLoad(Audio552359_PlaylistManager.class, Audio552359_PlaylistManager::setCurrentPlaylist, Audio552359_PlaylistManager::getCurrentPlaylist);
		expandSaveLoad(Audio552360_PlaylistManager.class, Audio552360_PlaylistManager::setCurrentPlaylist, Audio552360_PlaylistManager::getCurrentPlaylist);
		expandSaveLoad(Audio552361_PlaylistManager.class, Audio552361_PlaylistManager::setCurrentPlaylist, Audio552361_PlaylistManager::getCurrentPlaylist);
		expandSaveLoad(Audio552363_PlaylistManager.class, Audio552363_PlaylistManager::setCurrentPlaylist, Audio552363_PlaylistManager::getCurrentPlaylist);
		expandSaveLoad(Audio552367_PlaylistManager.class, Audio552367_PlaylistManager::setCurrentPlaylist, Audio552367_PlaylistManager::getCurrentPlaylist);
		expandSaveLoad(Audio552368_PlaylistManager.class, Audio552368_PlaylistManager::setCurrentPlaylist, Audio552368_PlaylistManager::getCurrentPlaylist);
		// This manager's slot is reached through setLoadedPlaylist and getLoadedPlaylist rather
		// than the current-playlist pair.
		expandSaveLoad(Audio552371_PlaylistManager.class, Audio552371_PlaylistManager::setLoadedPlaylist, Audio552371_PlaylistManager::getLoadedPlaylist);
	}

	@Test
	public void expandsRemoteListAndCancelStopsTheManager() throws Exception
	{
		File list = new File(context.getFilesDir(), "radio.m3u");
		Files.write(list.toPath(), "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1/one\n#EXTINF:120,Show\nshow.mp3\n".getBytes(StandardCharsets.UTF_8));
		// A track of type playlist is replaced by the list's entries, so one input track yields
		// two items: the live entry with duration -1, then Show.
		Playlist expanded = new Playlist.PlaylistBuilder("id", "radio").addTracks(new String[] { list.toURI().toString() },
				new String[] { "Radio" }, new String[] { "Live" }, new String[] { "playlist" }).build();
		assertEquals(2, expanded.size());
		assertTrue(expanded.getItem(0).type.isLiveStream());
		assertEquals("Show", expanded.getItem(1).title);
		// The relative show.mp3 is resolved against the list's own directory, the files dir.
		assertEquals(new File(context.getFilesDir(), "show.mp3").toURI().toString(), expanded.getItem(1).uri);
		// A playlist track whose file cannot be read makes build return null rather than a list
		// without it.
		assertNull(new Playlist.PlaylistBuilder("id", "radio").addTracks(new String[] { "file:/missing.m3u" },
				new String[] { "" }, new String[] { "" }, new String[] { "playlist" }).build());

		String prefix = "com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.";
		Intent cancel = new Intent(prefix + "action.CANCEL", null, context, Audio552358_PlaylistManager.class);
		// startCommand delivers CANCEL, so the manager is already cancelled when LOAD is handled
		// directly below.
		Audio552358_PlaylistManager manager = Robolectric.buildService(Audio552358_PlaylistManager.class, cancel).create().startCommand(0, 1).get();
		// Listening starts after the cancel, so only broadcasts from the LOAD are recorded.
		listen(prefix);
		manager.onHandleIntent(new Intent(prefix + "action.LOAD", null, context, Audio552358_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", "none.json"));
		ShadowLooper.idleMainLooper();
		assertEquals("[ERROR CANCELLED_LOADING]", received.toString());
	}

	@Test
	public void expandAfterCancelReportsOnlyTheCancel()
	{
		String prefix = "com.mivorio.dev842139.app994826.Audio552361.PlaylistManager.";
		Audio552361_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("screen", "list").build());
		Intent cancel = new Intent(prefix + "action.CANCEL", null, context, Audio552361_PlaylistManager.class);
		Audio552361_PlaylistManager manager = Robolectric.buildService(Audio552361_PlaylistManager.class, cancel).create().startCommand(0, 1).get();
		listen(prefix);
		// The EXPAND carries no file name or resource arrays, yet the cancel is the only thing
		// reported.
		manager.onHandleIntent(new Intent(prefix + "action.EXPAND", null, context, Audio552361_PlaylistManager.class));
		ShadowLooper.idleMainLooper();
		assertEquals("[ERROR CANCELLED_EXPANDING]", received.toString());
	}
}
