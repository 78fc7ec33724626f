/*
 * Tests the background track-info tasks by running each with execute, waiting on its result, then
 * idling the main looper so its callbacks run. Both callback interfaces append to one list in call
 * order, so the assertions read it by index. The stats fetch talks to a real loopback HTTP server;
 * the tag readers read metadata registered with the shadow retriever.
 */
package com.mivorio.dev842139.app994826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track-info fetches: Shoutcast /7.html stats from a loopback server, and file tags through
 * Robolectric's MediaMetadataRetriever.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
	private HttpServer server;
	/**
	 * Holds stats objects, error strings, TrackInfo values, nulls and "closed" markers in the
	 * order they happen.
	 */
	private final List<Object> results = new ArrayList<>();

	private final MetadataFetchTask.LoadCallback callback = new MetadataFetchTask.LoadCallback()
	{
		public void onTrackResolved(ShoutcastMetadata metadata)
		{
			results.add(metadata);
		}

		public void onError(String url, int code)
		{
			results.add(url + " " + code);
		}
	};

	private final TrackInfoListener listener = new TrackInfoListener()
	{
		public void onTrackInfo(TrackInfo info)
		{
			results.add(info);
		}
	};

	private String serve(final String page) throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange ->
		{
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		// Returns the stream URL, not the stats page. Only /7.html is served, so a successful
		// fetch shows the task derived that path from this URL.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop(0);
		}
	}

	private static void await(AsyncTask<?, ?, ?> task) throws Exception
	{
		// get waits for the background step, and the timeout makes a hung task fail the test.
		// onPostExecute runs on the main looper and needs the idle.
		task.get(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void readsStatsLineWithCommasInSongTitle() throws Exception
	{
		String url = serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ "12,1,40,100,9,128,Artist - Song, Part 2 &amp; more</body></html>");
		await(new MetadataFetchTask(callback).execute(url));

		assertEquals(1, results.size());
		ShoutcastMetadata metadata = (ShoutcastMetadata) results.get(0);
		assertEquals(12, metadata.currentListeners);
		assertEquals(1, metadata.online);
		assertEquals(40, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(9, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Artist - Song, Part 2 & more", metadata.getSongTitle());
	}

	@Test
	public void reportsBadReplyAndUnreachableServerThenNull() throws Exception
	{
		String url = serve("<html><body>Not a stats page</body></html>");
		await(new MetadataFetchTask(callback).execute(url));
		// Once the server is stopped, the same URL is unreachable.
		server.stop(0);
		await(new MetadataFetchTask(callback).execute(url));

		// Each failure gives an error callback and then a null result: -3 for a page that is not a
		// stats line, -1 when nothing answers.
		assertEquals(url + " -3", results.get(0));
		assertNull(results.get(1));
		assertEquals(url + " -1", results.get(2));
		assertNull(results.get(3));
	}

	@Test
	public void readsTagsOfAssetAndUrlAndGivesNullWhenUnreadable() throws Exception
	{
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		// Closing a real descriptor needs java.io opened to Robolectric on Java 17; count the close instead.
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10)
		{
			@Override
			public void close()
			{
				results.add("closed");
			}
		};
		// Keyed by the same descriptor, offset and length as afd, so the retriever finds these
		// tags when the task reads afd.
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 10);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		String remote = "http://127.0.0.1/track.mp3";
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
		// Registering an exception for this path makes the retriever throw, and the loader then
		// reports null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.mp3"), new IllegalArgumentException());

		await(new AssetInfoTask(listener).execute(afd));
		await(new StreamTrackInfoLoader(listener).execute(remote));
		await(new StreamTrackInfoLoader(listener).execute("/missing.mp3"));

		// The descriptor is closed before the listener gets the asset's info, so "closed" comes
		// first.
		assertEquals("closed", results.remove(0));
		TrackInfo fromAsset = (TrackInfo) results.get(0);
		assertEquals("Asset Artist", fromAsset.artist);
		// No album was registered for the asset, so that field stays null.
		assertNull(fromAsset.album);
		assertEquals("1999", fromAsset.year);
		assertEquals("Remote Album", ((TrackInfo) results.get(1)).album);
		assertNull(results.get(2));
	}
}
