/*
 * Holds the jobs every audio screen must pass, as an abstract Robolectric test that each screen's
 * subclass fills in with the screen class and its playlist manager. setUp registers media info for
 * the screen's assets, for the stub server's remote track and its cached file, and for the shipped
 * remote files. It then creates one AudioService and one AudioCacheService and routes the screens'
 * bind calls to them. Tests open the screen and drive it through clicks, menus and context menu
 * groups. After each step, runStarted hands every intent the app started to the matching instance
 * in order, and await repeats this until a background job's condition holds.
 */
package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The jobs of an audio screen, run on the screen as Android starts it, with real AudioService and
 * AudioCacheService instances bound to it and the stub server of the remote tracks. Each
 * screen's test names the screen and its playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenJobs
{
	/**
	 * The package prefix that starts every action and extra name built here and in the subclasses.
	 */
	static final String P = "com.mivorio.dev842139.app994826.";

	/**
	 * Set by the subclass; name, the screen's simple name, builds its array name, playlist file
	 * name and manager actions.
	 */
	private final Class<? extends MivorioActivity> screen;
	private final Class<? extends IntentService> manager;
	private final String name;

	Application app;
	StubHttpServer server;
	ServiceController<AudioService> audio;
	ServiceController<AudioCacheService> cache;
	/**
	 * One FileDownloader controller, created on the first download intent and reused for the later
	 * ones.
	 */
	private ServiceController<FileDownloader> downloader;
	/**
	 * Every screen that open built, all closed in tearDown; controller and activity always point
	 * at the latest.
	 */
	private final List<ActivityController<? extends MivorioActivity>> screens = new ArrayList<>();
	/** Every service the app started, in order. */
	final List<Intent> started = new ArrayList<>();
	/**
	 * Start ids handed out in order across all services, starting at 1.
	 */
	private int startId;
	/** The files the screen's arrays list. */
	String[] trackFiles;
	/** How many tracks the screen's arrays expand to. */
	int tracks;
	ActivityController<? extends MivorioActivity> controller;
	MivorioActivity activity;

	AudioScreenJobs(Class<? extends MivorioActivity> screen, Class<? extends IntentService> manager)
	{
		this.screen = screen;
		this.manager = manager;
		this.name = screen.getSimpleName();
	}

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Looks up the array named <screen>_track_files; a screen without it makes getStringArray
		// throw, so setUp fails before any test runs.
		trackFiles = app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_files", "array", app.getPackageName()));
		// Its last entry is the stub server's M3U list of two tracks.
		tracks = trackFiles.length + 1;
		for (String file : trackFiles)
		{
			// Remote entries are served by the stub server and get their media info below, so only
			// assets are opened here.
			if (file.startsWith("http:"))
			{
				continue;
			}
			try (AssetFileDescriptor track = app.getAssets().openFd("audio/" + file))
			{
				// 65000 ms, which the controls job expects to see as 1:05 total time.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(65000, 0));
			}
		}
		// Serves stubs/media on the default port; tearDown stops it.
		server = new StubHttpServer(new File("stubs/media"), StubHttpServer.DEFAULT_PORT);
		// The remote track's body, the same nine bytes the cache service test serves.
		server.respond("/track.mp3", "audio/mpeg", new byte[] {73, 68, 51, 4, 0, 0, 1, 2, 3});
		// The remote track, its file once downloaded to the cache, and the shipped remote files.
		String remote = server.url("/track.mp3");
		// The cached file's path comes from AudioCacheMap.EMPTY's directory and name, so a track
		// played from the downloaded file also has media info; the download-and-play job checks
		// that the player's source is that path.
		List<String> sources = new ArrayList<>(List.of(remote, new File(AudioCacheMap.EMPTY.getDirectory(), AudioCacheMap.EMPTY.createFileName(remote)).getPath()));
		// list gives the folder's file names, each turned into a server URL.
		for (String shipped : new File("stubs/media").list())
		{
			sources.add(server.url("/" + shipped));
		}
		for (String source : sources)
		{
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(65000, 0));
		}
		audio = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// Bound before any screen opens, so the screen's bindService calls reach these instances.
		binds = bindServices(app, audio.get(), cache.get());
	}

	/**
	 * The bind intents, compared by filter; runStarted skips started intents equal to them, since
	 * Robolectric also lists binds as starts.
	 */
	private List<Intent.FilterComparison> binds;

	/**
	 * Lets the screens' bindService calls (the audio service with the START action, the cache
	 * service without one) reach these instances; gives the intents, which Robolectric also lists
	 * as started.
	 */
	static List<Intent.FilterComparison> bindServices(Application app, AudioService audio, AudioCacheService cache)
	{
		List<Intent.FilterComparison> binds = new ArrayList<>();
		// The audio intent carries the START action and the cache intent carries none, so each
		// matches only its own bindService call.
		Intent[] intents = {new Intent(P + "audio.action.START", null, app, AudioService.class), new Intent(app, AudioCacheService.class)};
		Service[] services = {audio, cache};
		for (int i = 0; i < 2; i++)
		{
			binds.add(new Intent.FilterComparison(intents[i]));
			// Each service's own onBind binder is handed to the shadow for its intent and
			// component.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intents[i], intents[i].getComponent(), services[i].onBind(intents[i]));
		}
		return binds;
	}

	/** LocalBroadcastManager outlives the test: the screens stop and the services go. */
	@After
	public void tearDown()
	{
		// Screens close before the services they bind, and the services go before the server
		// stops; the downloader exists only if a download ran.
		for (ActivityController<? extends MivorioActivity> screen : screens)
		{
			screen.close();
		}
		if (downloader != null)
		{
			downloader.destroy();
		}
		audio.destroy();
		cache.destroy();
		server.stop();
	}

	/** Opens the screen as the launcher does, once its services are bound. */
	MivorioActivity open() throws Exception
	{
		// setup takes the screen through create, start and resume.
		controller = Robolectric.buildActivity(screen).setup();
		screens.add(controller);
		activity = controller.get();
		// Hands over what the screen started while coming up, the bind connections included.
		runStarted();
		// The cache sync started on connecting ends first, so it cannot race the test's steps.
		java.util.concurrent.FutureTask<Void> synced = new java.util.concurrent.FutureTask<Void>(() -> null);
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(synced);
		synced.get(10, java.util.concurrent.TimeUnit.SECONDS);
		// Runs what the finished sync started.
		runStarted();
		return activity;
	}

	/** Runs the services the app started, in order, on the bound instances as Android would. */
	void runStarted() throws Exception
	{
		// Idling first lets work posted by the last step start its services.
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// A bind listed as a start gets no start command, so the bound instance sees only real
			// starts.
			if (binds.contains(new Intent.FilterComparison(intent)))
			{
				continue;
			}
			// Recorded only after the bind check, so started and lastStarted hold real starts
			// only.
			started.add(intent);
			String type = intent.getComponent().getClassName();
			if (type.equals(AudioService.class.getName()))
			{
				// Each handled intent raises startId by one, whichever service it goes to.
				audio.withIntent(intent).startCommand(0, ++startId);
			}
			else if (type.equals(AudioCacheService.class.getName()))
			{
				cache.withIntent(intent).startCommand(0, ++startId);
			}
			else if (type.equals(FileDownloader.class.getName()))
			{
				// The first download creates the controller; later intents, cancels included, go
				// to that same instance.
				downloader = (downloader == null) ? Robolectric.buildService(FileDownloader.class, intent).create() : downloader.withIntent(intent);
				downloader.startCommand(0, ++startId);
			}
			else if (type.equals(manager.getName()))
			{
				// A new manager for each intent. onHandleIntent is invoked by reflection on the
				// test thread, so the load, save or expand is done when invoke returns.
				IntentService service = Robolectric.buildService(manager, intent).create().get();
				manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
			}
			// Idled after each intent so the reply reaches the screen before the next intent is
			// handled.
			ShadowLooper.idleMainLooper();
		}
	}

	/** Waits for a background job (fetch, download, delete), running what it starts. */
	void await(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		// Each poll runs started services first, so the follow-ups a job starts, such as the
		// downloader or cache updates, are handled; after ten seconds the test fails with "timed
		// out".
		runStarted();
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			runStarted();
		}
	}

	Intent lastStarted(Class<?> type)
	{
		// Searches from the end, so it returns the latest start of that class, or null when there
		// is none.
		for (int i = started.size() - 1; i >= 0; i--)
		{
			if (started.get(i).getComponent().getClassName().equals(type.getName()))
			{
				return started.get(i);
			}
		}
		return null;
	}

	String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	View row(int position)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Measuring and laying out at 480 by 800 first gives rows bound since the last frame a
		// view holder; without it the lookup can return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	int rows()
	{
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	String rowTitle(int position)
	{
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	void click(int id) throws Exception
	{
		activity.findViewById(id).performClick();
		runStarted();
	}

	void menu(int id) throws Exception
	{
		shadowOf(activity).clickMenuItem(id);
		runStarted();
	}

	/** The row's context menu as a long press builds it. */
	ContextMenuBuilder contextMenu(int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		return menu;
	}

	String groups(int position)
	{
		ContextMenuBuilder menu = contextMenu(position);
		List<Integer> groups = new ArrayList<>();
		// Menu order is kept, so tests compare the whole string, such as "[6, 1, 2, 3, 4, 14]".
		for (int i = 0; i < menu.size(); i++)
		{
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups.toString();
	}

	/** Picks the entry of the group in the row's context menu; what it starts waits. */
	void choose(int position, int group) throws Exception
	{
		ContextMenuBuilder menu = contextMenu(position);
		MenuItem item = null;
		// When several items share the group, the last one is taken.
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				item = menu.getItem(i);
			}
		}
		assertNotNull("group " + group, item);
		// The screen must report the item handled. Nothing started is run here, so a test can
		// check the menu between the pick and its effect, as the queued download job does.
		assertTrue(activity.onContextItemSelected(item));
	}

	/** Picks the entry of the group in the row's context menu and runs what it starts. */
	void select(int position, int group) throws Exception
	{
		choose(position, group);
		runStarted();
	}

	/**
	 * Saves the screen's playlist with an asset, a remote file, a live stream and a missing asset,
	 * as the screen does on leaving, and has the manager load it, as a PLAY request's load intent
	 * does; the screen then shows it.
	 */
	void loadSavedPlaylist(String liveUrl) throws Exception
	{
		// The id and title come from the service's current list, which open set from the screen.
		Playlist shown = audio.get().getPlaylist();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = shown.id;
		builder.name = shown.title;
		// Rows 0 to 3 are the asset, the remote track, the live URL and an asset with no file; the
		// jobs rely on these positions.
		Playlist saved = builder.addTracks(new String[] {"chime.wav", server.url("/track.mp3"), liveUrl, "missing.wav"},
				new String[] {"Chime", "Remote", "Live", "Missing"}, new String[] {"Asset", "File", "Stream", "Gone"},
				new String[] {"asset", "file", "stream", "asset"}).build();
		new Playlist.PlaylistLoader(saved).save(app, name + "_playlist.json");
		// Started by hand, then handed to the manager by runStarted.
		app.startService(new Intent(P + name + ".PlaylistManager.action.LOAD", null, app, manager)
				.putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json"));
		runStarted();
	}

	void press(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idled so the effects the button's handler posts are run.
		ShadowLooper.idleMainLooper();
	}

	/** Closes the info dialog; Robolectric prepares a dialog only once, so it goes. */
	void closeInfo(AlertDialog dialog)
	{
		// Closes the info dialog through its positive button.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Removing dialog 2 makes the next showDialog create it again, so its content is filled
		// afresh.
		activity.removeDialog(2);
	}

	AlertDialog awaitInfoDialog() throws Exception
	{
		// The progress dialog is not this AlertDialog type, so the wait passes over it until the
		// info dialog shows.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The dialog's text of that id, null when hidden. */
	static String info(Dialog dialog, int id)
	{
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void opensWithTheArrayTracksThenShowsTheSavedFileAndRebuildsWhenItIsGone() throws Exception
	{
		open();
		// tracks counts every row the arrays expand to; the saved list below holds four.
		assertEquals(tracks, rows());
		assertEquals(screen.getName(), audio.get().getPlaylist().id);
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
		String first = rowTitle(0);

		loadSavedPlaylist(server.url("/;stream.mp3"));
		assertEquals(4, rows());
		assertEquals("Remote", rowTitle(1));
		assertEquals(4, audio.get().getPlaylist().size());
		// After showing the loaded list, the screen's latest manager intent is a SAVE.
		assertEquals(P + name + ".PlaylistManager.action.SAVE", lastStarted(manager).getAction());

		// A saved file that cannot be read: the screen rebuilds the list from its arrays.
		assertTrue(app.getFileStreamPath(name + "_playlist.json").delete());
		app.startService(new Intent(P + name + ".PlaylistManager.action.LOAD", null, app, manager)
				.putExtra(P + "PlaylistManager.extra.FILENAME", name + "_playlist.json"));
		runStarted();
		// With the file gone, the screen falls back to EXPAND and rebuilds the list from its
		// arrays.
		assertEquals(P + name + ".PlaylistManager.action.EXPAND", lastStarted(manager).getAction());
		assertEquals(tracks, rows());
		assertEquals(first, rowTitle(0));
	}

	@Test
	public void tappingARowPlaysItsTrack() throws Exception
	{
		open();
		row(1).performClick();
		runStarted();
		assertTrue(audio.get().isPlaying());
		assertEquals(rowTitle(1), text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void controlsPlayPauseSeekNextPreviousAndStop() throws Exception
	{
		open();
		click(R.id.play);
		assertTrue(audio.get().isPlaying());
		assertEquals(rowTitle(0), text(R.id.track_title));
		// The 65000 ms from setUp shows as 1:05.
		assertEquals("1:05", text(R.id.time_total));

		click(R.id.pause);
		assertTrue(audio.get().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Reported as a user move to 61 seconds; runStarted then delivers the seek.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		runStarted();
		assertEquals(61000, audio.get().getPosition());
		// 61000 ms shows as 1:01.
		assertEquals("1:01", text(R.id.time_current));

		click(R.id.next);
		assertEquals(rowTitle(1), text(R.id.track_title));
		click(R.id.prev);
		assertEquals(rowTitle(0), text(R.id.track_title));
		assertTrue(audio.get().isPlaying());

		// Stop is an options menu item; it clears the title and resets the time to zero.
		menu(R.id.stop);
		assertTrue(audio.get().isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() throws Exception
	{
		open();
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
		// Repeat steps through its modes: the first click repeats the current song, and the second
		// reaches ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());

		// A new screen, with a service that holds no list yet, starts with the kept modes.
		controller.close();
		// The service now holds no list but keeps its modes, so the new screen starts from them.
		audio.get().setPlaylist(null);
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
		// The list built with shuffle on draws its play order from the playing row: Next after the last row plays another.
		row(tracks - 1).performClick();
		click(R.id.next);
		assertTrue(audio.get().isPlaying());
		assertFalse(rowTitle(tracks - 1).equals(text(R.id.track_title)));
		// Rebuilding the options menu makes its checks follow the service's modes.
		activity.invalidateOptionsMenu();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
		menu(R.id.repeat_mode_off);
		// From off, one indicator click gives ONE_TRACK again, as the first click did above.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
	}

	static String shared(Intent intent)
	{
		// Fails the test for any intent that is not a send.
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void sharesTheCurrentTrackOrARow() throws Exception
	{
		open();
		menu(R.id.share);
		// With nothing playing, the text names the app.
		assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), shared(shadowOf(activity).getNextStartedActivity()));
		row(1).performClick();
		runStarted();
		menu(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, rowTitle(1)), shared(shadowOf(activity).getNextStartedActivity()));

		loadSavedPlaylist(server.url("/;stream.mp3"));
		// Group 4 shares a row; for the remote row the text is its title followed by its URL.
		select(1, 4);
		assertEquals(activity.getString(R.string.listening_to, "Remote " + server.url("/track.mp3")), shared(shadowOf(activity).getNextStartedActivity()));
	}

	@Test
	public void refreshRebuildsTheListFromTheArrays() throws Exception
	{
		open();
		loadSavedPlaylist(server.url("/;stream.mp3"));
		assertTrue(app.getFileStreamPath(name + "_playlist.json").delete());
		// With the saved file deleted, refresh starts an EXPAND and the rebuilt list is written
		// out again.
		menu(R.id.refresh);
		assertEquals(P + name + ".PlaylistManager.action.EXPAND", lastStarted(manager).getAction());
		assertEquals(tracks, rows());
		assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());
	}

	@Test
	public void trackInfoOfAnAssetAUrlAndALiveStream() throws Exception
	{
		open();
		loadSavedPlaylist(server.url("/;stream.mp3"));
		// Group 6 opens track info; for the asset, only the playlist's title and description show.
		select(0, 6);
		AlertDialog dialog = awaitInfoDialog();
		assertEquals("Chime", info(dialog, R.id.title_text));
		assertEquals("Asset", info(dialog, R.id.description_text));
		assertNull(info(dialog, R.id.artist_text));
		closeInfo(dialog);

		// The metadata is keyed by the remote URL, which is where the retriever looks for the
		// track.
		ShadowMediaMetadataRetriever.addMetadata(server.url("/track.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
		select(1, 6);
		dialog = awaitInfoDialog();
		assertEquals("Remote Artist", info(dialog, R.id.artist_text));
		assertNull(info(dialog, R.id.shoutcast_text));
		closeInfo(dialog);

		// respondStats sets the stats page read by the live stream's fetch; the checks below use
		// 12 and 9 as listeners and Song as the title.
		server.respondStats(12, 1, 40, 100, 9, 128, "Song");
		select(2, 6);
		dialog = awaitInfoDialog();
		assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + "Song", info(dialog, R.id.title_text));
		assertTrue(info(dialog, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(info(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
	}

	@Test
	public void trackInfoErrorPaths() throws Exception
	{
		open();
		loadSavedPlaylist(server.url("/;stream.mp3"));
		// An asset that cannot be opened shows what the playlist knows.
		select(3, 6);
		AlertDialog dialog = awaitInfoDialog();
		assertEquals("Missing", info(dialog, R.id.title_text));
		assertEquals("Gone", info(dialog, R.id.description_text));
		closeInfo(dialog);

		// A server without stats: the stream opens without them, and is not asked again.
		server.respond("/7.html", "text/html", new byte[0]);
		select(2, 6);
		dialog = awaitInfoDialog();
		assertEquals("Live", info(dialog, R.id.title_text));
		assertNull(info(dialog, R.id.shoutcast_text));
		closeInfo(dialog);
		server.respondStats(1, 1, 1, 1, 1, 1, "Song");
		select(2, 6);
		assertEquals("Live", info(awaitInfoDialog(), R.id.title_text));
		closeInfo(dialog);

		// A request without a track only says so.
		activity.showDialog(3);
		runStarted();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// No dialog 3 is kept after the toast.
		assertNull(shadowOf(activity).getDialogById(3));
	}

	/**
	 * Robolectric's showDialog keeps no managed dialogs for the activity to save, so after the
	 * rotation the test shows them again as Android's restore does; their content comes from the
	 * screen's saved state.
	 */
	@Test
	public void rotationKeepsTheOpenInfoDialogAndARunningFetch() throws Exception
	{
		open();
		select(0, 6);
		String title = info(awaitInfoDialog(), R.id.title_text);
		// recreate builds a new activity, so activity is read again and its started services run
		// before the dialog is shown.
		controller.recreate();
		activity = controller.get();
		runStarted();
		activity.showDialog(2);
		assertEquals(title, info(ShadowDialog.getLatestDialog(), R.id.title_text));
		closeInfo((AlertDialog) ShadowDialog.getLatestDialog());

		// A stats server that does not answer keeps the fetch running through the rotation.
		try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// The stalled socket's address makes the stream's stats fetch block until the try
			// closes the socket.
			loadSavedPlaylist("http://" + stalled.getInetAddress().getHostAddress() + ":" + stalled.getLocalPort() + "/;stream.mp3");
			select(2, 6);
			// The progress dialog is still up while the fetch waits.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			controller.recreate();
			activity = controller.get();
			runStarted();
			activity.showDialog(3);
		}
		// Once the socket is closed, the fetch ends without stats and the info dialog shows the
		// playlist title.
		assertEquals("Live", info(awaitInfoDialog(), R.id.title_text));
	}

	/** Android restores the progress dialog of an asset's fetch before the manager loads the list again. */
	@Test
	public void rotationDuringAnAssetFetchRestoresItsDialogBeforeTheListLoads() throws Exception
	{
		open();
		String title = rowTitle(0);
		// choose rather than select, so nothing the fetch starts is run before the rotation.
		choose(0, 6);
		controller.recreate();
		activity = controller.get();
		activity.showDialog(3);
		assertEquals(title, info(awaitInfoDialog(), R.id.title_text));
	}

	/** A paused track's time blinks only while the screen is started. */
	@Test
	public void theBlinkStopsWithTheScreenAndStartsAgainWithIt() throws Exception
	{
		open();
		click(R.id.play);
		click(R.id.pause);
		// While stopped, half a second leaves the time shown.
		controller.pause().stop();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		// Once restarted and resumed, the blink is back and hides the time within half a second.
		controller.restart().resume();
		runStarted();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
	}

	void grantWriteSettings(boolean granted)
	{
		// Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED acts as a
		// refusal.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void setsRingtoneNotificationAndAlarmAfterThePermissionSteps() throws Exception
	{
		// Without write settings, group 1 asks first, and the positive button opens the system's
		// write settings screen for a result.
		grantWriteSettings(false);
		open();
		select(0, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		grantWriteSettings(true);
		// Coming back from settings with the op granted makes the screen request storage
		// permission with request code 1.
		shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The reply is delivered by hand, after the shadow grant, so the screen's own check also
		// passes.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		runStarted();
		Intent ringtone = lastStarted(SetRingtoneService.class);
		assertEquals(1, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals(rowTitle(0), ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);

		// Groups 1, 2 and 3 start SetRingtoneService with types 1, 2 and 4.
		select(0, 2);
		assertEquals(2, lastStarted(SetRingtoneService.class).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		select(1, 3);
		assertEquals(4, lastStarted(SetRingtoneService.class).getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void soundErrorPaths() throws Exception
	{
		grantWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		loadSavedPlaylist(server.url("/;stream.mp3"));
		// Counted so the checks below show the errors started nothing.
		int before = started.size();
		// Row 2 is the live stream, which cannot be set as a sound.
		select(2, 2);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		// With storage unmounted, the asset in row 0 cannot become the alarm sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		select(0, 3);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertEquals(before, started.size());

		// Write settings refused at the prompt: no settings screen, no sound.
		grantWriteSettings(false);
		select(0, 1);
		// The negative button opens no settings screen.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(before, started.size());
	}

	@Test
	public void downloadsStopsAndDeletesARemoteTrack() throws Exception
	{
		open();
		loadSavedPlaylist(server.url("/;stream.mp3"));
		String uri = server.url("/track.mp3");
		// The remote row offers groups 11 and 12; the stream row offers neither.
		assertEquals("[6, 1, 2, 3, 4, 11, 12, 14]", groups(1));
		assertEquals("[6, 1, 2, 3, 4, 14]", groups(2));

		// Queued, then stopped before the download begins.
		choose(1, 12);
		assertEquals("[6, 1, 2, 3, 4, 13, 14]", groups(1));
		// Group 13 stops the queued download, which ends CANCELLED.
		select(1, 13);
		await(() -> cache.get().getItem(uri).state == CacheItem.CacheState.CANCELLED);

		select(1, 12);
		await(() -> cache.get().isCached(uri));
		assertTrue(new File(cache.get().getPath(uri)).exists());
		// Once the track is cached, group 19 takes the place of the download groups.
		assertEquals("[6, 1, 2, 3, 4, 14, 19]", groups(1));

		select(1, 19);
		await(() -> !cache.get().isCached(uri));
		assertFalse(new File(cache.get().getPath(uri)).exists());

		// Download and play: the finished download starts the track, played from its file.
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records every shadow player created, so the last one is the player of the track now
		// playing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		select(1, 11);
		await(() -> audio.get().isPlaying());
		assertEquals("Remote", text(R.id.track_title));
		assertTrue(cache.get().isCached(uri));
		// The player's source is the cached file, and the service is not streaming.
		assertEquals(DataSource.toDataSource(cache.get().getPath(uri)), players.get(players.size() - 1).getDataSource());
		assertFalse(audio.get().isStreaming());
	}

	@Test
	public void contextMenuPlaysPausesStopsAndRestartsTheCurrentRow() throws Exception
	{
		open();
		// Group 14 plays row 1 from its context menu.
		select(1, 14);
		assertTrue(audio.get().isPlaying());
		// A playing row offers 16, 17 and 18 instead of 14.
		assertEquals("[6, 1, 2, 3, 4, 16, 17, 18]", groups(1));
		audio.get().seekTo(30000);
		select(1, 18);
		// It plays on from 0; a redraw moves Robolectric's clock on by a frame.
		assertTrue(audio.get().getPosition() < 1000);
		select(1, 16);
		assertTrue(audio.get().isPaused());
		select(1, 15);
		assertTrue(audio.get().isPlaying());
		select(1, 17);
		assertTrue(audio.get().isStopped());
		assertEquals("[6, 1, 2, 3, 4, 14]", groups(1));
	}

	/** Play on this screen while another screen's list plays the same track: the screen shows it playing. */
	@Test
	public void playOfTheTrackAnotherListPlaysShowsIt() throws Exception
	{
		open();
		// A list with another id that plays the screen's first track file.
		audio.get().setPlaylist(new Playlist.PlaylistBuilder("other", "other").addTracks(new String[] {trackFiles[0]},
				new String[] {"Elsewhere"}, new String[] {""}, new String[] {"asset"}).build());
		app.startService(new Intent(P + "audio.action.PLAY", null, app, AudioService.class));
		runStarted();
		assertTrue(audio.get().isPlaying());

		// The screen's play finds its own first row's track already playing and shows it as
		// playing.
		click(R.id.play);
		assertEquals(rowTitle(0), text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void playbackErrorPaths() throws Exception
	{
		open();
		// While another playlist plays, next only moves this list's selection, where play starts.
		Playlist other = new Playlist.PlaylistBuilder("other", "other").build();
		audio.get().setPlaylist(other);
		click(R.id.next);
		click(R.id.next);
		assertSame(other, audio.get().getPlaylist());
		click(R.id.play);
		assertEquals(rowTitle(1), text(R.id.track_title));

		// A track the player cannot open: the service's error shows as the title.
		loadSavedPlaylist(server.url("/;stream.mp3"));
		// Row 3 is the asset with no file, which the player cannot open.
		row(3).performClick();
		runStarted();
		assertEquals(activity.getString(R.string.audio_error_cannot_play, "Missing"), text(R.id.track_title));
	}
}
