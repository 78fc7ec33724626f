/*
 * Tests the Audio552371 screen outside AudioScreenJobs. One AudioService is created per test and
 * bound through its own binder, a new playlist manager is built for every intent the app starts,
 * and a stub HTTP server on the default port serves media and stream stats. Each test opens the
 * screen and then calls runStartedServices after every step, so started intents reach the services
 * in order. Track info is driven through the row's long-press dialog, and the results are read
 * from the shown dialog or from the screen's trackInfo fields and its background fetch,
 * trackInfoTask.
 */
package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Audio552371 as Android runs it: its playlist manager and the audio service get the intents the
 * screen starts, the service binds with its real binder.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio552371Test
{
	/**
	 * The Robolectric application; the bind shadow and every started intent are read through it.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created in setUp and kept for the whole test, so every start command and bind reaches this
	 * one instance.
	 */
	ServiceController<AudioService> audio;
	ActivityController<Audio552371> screen;
	/**
	 * A test that stops the server early sets this to null, so tearDown does not stop it a second
	 * time.
	 */
	StubHttpServer server;

	@Before
	public void setUp() throws Exception
	{
		// Serves files under stubs/media; tests add canned answers with respond.
		server = new StubHttpServer(new File("stubs/media"), StubHttpServer.DEFAULT_PORT);
		audio = Robolectric.buildService(AudioService.class).create();
		// onBind gives the service's binder, and the shadow returns it to any bindService for that
		// component, so the screen connects to this very instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
	}

	@After
	public void tearDown()
	{
		// screen is set only by open, so every test must call open; the screen is torn down before
		// the service it binds.
		screen.pause().stop().destroy();
		audio.destroy();
		if (server != null)
		{
			server.stop();
		}
		// Clears DataSource state a test set, such as the file descriptor transform, so it does
		// not carry into the next test.
		DataSource.reset();
	}

	void open()
	{
		// setup takes the activity through create, start and resume, so it is visible and has
		// started its services.
		screen = Robolectric.buildActivity(Audio552371.class).setup();
		// The screen starts its manager and service while coming up, so they run before the test
		// looks at the list.
		runStartedServices();
	}

	/** Hands the intents the screen started to the playlist manager and the audio service. */
	void runStartedServices()
	{
		// Idling first lets work posted to the main looper start its services before the queue is
		// read.
		ShadowLooper.idleMainLooper();
		// The looper is idled after each intent, so services started in reaction join the queue
		// within the same loop; the loop ends only when no started intent is left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper())
		{
			if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
			{
				// Every audio start goes to the same controller, always with start id 1.
				audio.withIntent(intent).startCommand(0, 1);
			}
			else
			{
				// A fresh manager for each intent; onHandleIntent is called on the test thread, so
				// its load or save is done when the call returns.
				Robolectric.buildService(Audio552371_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			}
		}
	}

	/** The saved playlist the screen loads: one live stream. */
	void saveStream(String url) throws Exception
	{
		// The list uses the screen's class name as its id and is saved under the file name the
		// screen writes. Tests call this before open so the screen finds the saved list.
		new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder(Audio552371.class.getName(), "Audio552371/playlist_0")
				.addTracks(new String[] { url }, new String[] { "Radio" }, new String[] { "Live talk" }, new String[] { "stream" }).build())
				.save(app, "Audio552371_playlist.json");
	}

	View row(int position)
	{
		RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
		// Unlike the shared row helper, this one does not lay the list out first; a row without a
		// view holder makes this call fail.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses the row and picks "Track info". */
	void pickTrackInfo(int position)
	{
		row(position).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	/** Picks "Track info" and waits for the fetch it starts. */
	void trackInfo(int position) throws Exception
	{
		pickTrackInfo(position);
		// The screen keeps the fetch's future in trackInfoTask; waiting on it and then idling the
		// looper lets the posted result reach the dialog.
		screen.get().trackInfoTask.get(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
	}

	static String shown(int id)
	{
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// A view that is not VISIBLE reads as null, so a hidden field and a missing value look the
		// same to the tests.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void showsPlaylistExpandedFromItsArraysAndSavesIt()
	{
		open();

		RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
		// The rows come from the screen's arrays, and the saved file shows that the screen writes
		// the expanded list on opening.
		assertEquals(7, list.getAdapter().getItemCount());
		assertEquals("Drum", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("A low drum beat.", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
		assertTrue(app.getFileStreamPath("Audio552371_playlist.json").exists());
	}

	@Test
	public void tapOnRowPlaysItsTrack() throws Exception
	{
		// Registers the drum asset with a 1000 ms duration before open, so the shadow player can
		// prepare it when the row is tapped.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd("audio/drum.wav")), new ShadowMediaPlayer.MediaInfo(1000, 0));
		open();

		row(1).performClick();
		runStartedServices();

		assertTrue(audio.get().isPlaying());
		assertEquals("drum.wav", audio.get().getCurrentItem().uri);
	}

	@Test
	public void assetTrackInfoShowsTagsAndWithoutAPendingItemFailsWithToast() throws Exception
	{
		// Every asset descriptor maps to the single data source "asset", so the artist added below
		// applies to whichever asset the retriever opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringer");
		open();

		trackInfo(0);
		assertEquals("Bell", shown(R.id.title_text));
		assertEquals("Bell Ringer", shown(R.id.artist_text));
		assertNull(shown(R.id.album_text));
		assertEquals("A single bell tone.", shown(R.id.description_text));
		// The finished fetch leaves no pending item, which the showDialog(3) below relies on.
		assertNull(screen.get().pendingItem);

		// The progress dialog prepared with no item pending only says so.
		screen.get().showDialog(3);
		ShadowLooper.idleMainLooper();
		// The toast shows that the dialog gave up rather than starting a fetch.
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveStreamShowsServerStatsThenRemembersFailedUrl() throws Exception
	{
		// The stats body is comma-separated; the assertions show the dialog uses 12 and 9 as
		// listeners, 40 as peak, 100 as maximum, 128 as bitrate and the trailing text as the song
		// title.
		server.respond("/7.html", "text/html", "<html><body>12,1,40,100,9,128,News, live</body></html>".getBytes(StandardCharsets.UTF_8));
		String url = server.url("/stream");
		saveStream(url);
		open();

		trackInfo(0);
		// The dialog joins lines with the platform separator, so the expected text is built the
		// same way.
		String nl = System.getProperty("line.separator");
		assertEquals("Radio" + nl + nl + "News, live", shown(R.id.title_text));
		assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
				+ "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
		assertEquals("Live talk", shown(R.id.description_text));

		// Robolectric prepares a dialog only when it creates it, so the later results are read from the fields.
		server.stop();
		// With the server gone, the next fetch fails to connect; the null keeps tearDown from
		// stopping it again.
		server = null;
		trackInfo(0);
		assertEquals("Radio", screen.get().trackInfoTitle);
		// A failed fetch keeps the playlist title, empties the stats text and records the stream
		// URL in lastBadUrl.
		assertEquals("", screen.get().trackInfoShoutcast);
		assertEquals(url, screen.get().lastBadUrl);

		// A known bad URL opens its info at once, without a fetch.
		screen.get().trackInfoTitle = null;
		pickTrackInfo(0);
		// A URL equal to lastBadUrl starts no task.
		assertNull(screen.get().trackInfoTask);
		ShadowLooper.idleMainLooper();
		assertEquals("Radio", screen.get().trackInfoTitle);
	}

	/**
	 * A stats server that does not answer keeps the fetch running through a rotation; Android then
	 * shows the progress dialog again, as the test does, and the fetch runs again for the saved item.
	 */
	@Test
	public void rotationKeepsARunningFetch() throws Exception
	{
		// A socket with a backlog of one on loopback takes the connection but never answers, so
		// the fetch blocks until the try closes the socket.
		try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			saveStream("http://" + stalled.getInetAddress().getHostAddress() + ":" + stalled.getLocalPort() + "/stream");
			open();
			pickTrackInfo(0);
			// The activity is rebuilt while the fetch still waits on the stalled socket.
			screen.recreate();
			runStartedServices();
			// Shown by hand, standing in for Android's restore of the managed progress dialog.
			screen.get().showDialog(3);
		}
		// The fetch can only end after the socket is closed, so the wait sits outside the try.
		screen.get().trackInfoTask.get(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		assertEquals("Radio", shown(R.id.title_text));
	}

	/** Android restores the progress dialog of an asset's fetch before the manager loads the list again. */
	@Test
	public void rotationDuringAnAssetFetchRestoresItsDialogBeforeTheListLoads() throws Exception
	{
		open();
		pickTrackInfo(0);
		screen.recreate();
		// The dialog is shown before runStartedServices, so the item of the fetch comes from the
		// screen's saved state and not from a reloaded list.
		screen.get().showDialog(3);
		screen.get().trackInfoTask.get(10, TimeUnit.SECONDS);
		runStartedServices();
		assertEquals("Bell", shown(R.id.title_text));
	}
}
