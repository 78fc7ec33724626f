/*
 * Drives AudioCacheService directly under Robolectric. A temporary folder holding one small track
 * is served by a stub HTTP server, and a local broadcast receiver records the actions the service
 * and its helpers send. The service hands work to FileDownloader, AudioCacheLoader and
 * AudioCacheSaver by starting them. runNext plays Android's part by building the next started
 * service after checking its class, and await polls for a condition while idling the main looper.
 * The tests cover downloads by intent and by call, failed downloads, deletion, saving and loading
 * the cache, and the bound calls that merge a stored map and cancel a download.
 */
package com.mivorio.dev842139.app994826;

import static com.mivorio.dev842139.app994826.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The bytes served as track.mp3, which a download must reproduce exactly.
     */
    private static final byte[] TRACK = {73, 68, 51, 4, 0, 0, 1, 2, 3};

    /**
     * A fresh folder for each test; its root is the stub server's document root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    private StubHttpServer server;

    /**
     * Actions in arrival order; each wait takes one occurrence out, so one broadcast satisfies
     * only one wait.
     */
    private final List<String> broadcasts = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    /** Destroyed after each test: LocalBroadcastManager outlives the test's application. */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage is reported mounted before any service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.write(folder.newFile("track.mp3").toPath(), TRACK);
        // Serves the temporary folder rather than the fixed stubs/media that the screen tests use.
        server = StubHttpServer.start(folder.getRoot());
        IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADED);
        filter.addAction(BROADCAST_ERROR);
        filter.addAction(BROADCAST_DELETED);
        filter.addAction(BROADCAST_SAVED);
        filter.addAction(BROADCAST_LOADED);
        // The loader's broadcast is named by its full action string, since
        // loadCacheOfAnotherNameCanBeRequestedAgain waits for it.
        filter.addAction("com.mivorio.dev842139.app994826.AudioCacheLoader.broadcast.LOADED");
        // A filter carrying the default category also matches broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Every service created is destroyed before the receiver goes, so none of them outlives
        // the test.
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    /**
     * Every controller is recorded for tearDown. With a start intent the service also gets start
     * id 1; without one it is only created, as a bound service would be.
     */
    private ServiceController<AudioCacheService> cacheService(Intent start) {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class, start).create();
        services.add(service);
        return start != null ? service.startCommand(0, 1) : service;
    }

    /** Starts the service the app asked for next, as Android would. */
    private <T extends Service> ServiceController<T> runNext(Class<T> type) {
        // Needs a started intent: with none, next is null and the call fails before the class
        // check.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // A new instance for each call, started with id 1.
        return Robolectric.buildService(type, next).create().startCommand(0, 1);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to ten seconds and idles the main looper each round, so results
        // posted by background work are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(String broadcast) throws InterruptedException {
        // remove returns true only if the action was recorded, and takes out one copy.
        await(() -> broadcasts.remove(broadcast));
    }

    /**
     * A null autoplay sends EXTRA_AUTOPLAY as false. The downloader the service starts is run at
     * once, and the call returns only after BROADCAST_DOWNLOADED.
     */
    private AudioCacheService downloadByIntent(String uri, PendingIntent autoplay) throws InterruptedException {
        Intent intent = new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri)
            .putExtra(EXTRA_AUTOPLAY, autoplay != null).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay);
        AudioCacheService service = cacheService(intent).get();
        runNext(FileDownloader.class);
        await(BROADCAST_DOWNLOADED);
        return service;
    }

    @Test
    public void downloadIntentCachesFileAndSendsAutoplayIntent() throws Exception {
        String uri = server.url("/track.mp3");
        // An immutable PendingIntent to this service with the action "play"; once the download
        // finishes it appears as the next started service.
        PendingIntent play = PendingIntent.getService(app, 1,
            new Intent(app, AudioCacheService.class).setAction("play"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = downloadByIntent(uri, play);

        File file = new File(service.getPath(uri));
        assertEquals(service.getDirectory(), file.getParent());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        // The autoplay intent is sent only after the file is in place.
        assertEquals("play", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void downloadOfCachedTrackLeavesNoForegroundNotice() throws Exception {
        String uri = server.url("/track.mp3");
        AudioCacheService service = downloadByIntent(uri, null);
        // A download call for a cached uri still reports true.
        assertTrue(service.download(uri));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void refusedOrHtmlDownloadEndsInError() throws Exception {
        server.respond("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        AudioCacheService service = cacheService(null).get();
        // missing.mp3 is not in the folder and page.mp3 answers with HTML; both end in ERROR, with
        // nothing cached and no file left at the path.
        for (String uri : new String[] {server.url("/missing.mp3"), server.url("/page.mp3")}) {
            assertTrue(service.download(uri));
            runNext(FileDownloader.class);
            await(BROADCAST_ERROR);
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getPath(uri)).exists());
        }
    }

    @Test
    public void deleteIntentRemovesCachedFile() throws Exception {
        String uri = server.url("/track.mp3");
        AudioCacheService service = downloadByIntent(uri, null);
        File file = new File(service.getPath(uri));
        assertTrue(file.exists());

        // Start id 2, because the controller's start used 1.
        service.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri), 0, 2);
        await(BROADCAST_DELETED);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void saveCacheThenLoadCacheRoundTrips() throws Exception {
        // A uri never downloaded; its entry is set up by hand below.
        String uri = "http://tracks/a.mp3";
        AudioCacheService service = cacheService(null).get();
        // Naming the cache starts a loader, and with no Round_cache.dat yet it ends in
        // BROADCAST_ERROR, which is consumed before the save.
        service.setCurrentName("Round_cache.dat");
        runNext(AudioCacheLoader.class);
        await(BROADCAST_ERROR);
        service.setPinned(uri, true);
        service.setState(uri, CacheItem.CacheState.PAUSED);

        service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "Round_cache.dat"), 0, 2);
        runNext(AudioCacheSaver.class);
        await(BROADCAST_SAVED);
        // getMap reads the static map kept per file name. Putting null there makes the later load
        // build a new map from the file, which assertNotSame checks.
        AudioCacheMap saved = AudioCacheService.getMap("Round_cache.dat");
        AudioCacheService.putMap("Round_cache.dat", null);

        service.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "Round_cache.dat"), 0, 3);
        runNext(AudioCacheLoader.class);
        await(BROADCAST_LOADED);
        AudioCacheMap loaded = AudioCacheService.getMap("Round_cache.dat");
        assertNotSame(saved, loaded);
        assertTrue(loaded.isCached(uri));
        assertEquals(CacheItem.CacheState.PAUSED, loaded.getState(uri));
    }

    @Test
    public void loadCacheOfAnotherNameCanBeRequestedAgain() throws Exception {
        // An empty map of the default size is written under another name before the service
        // starts.
        try (OutputStream out = app.openFileOutput("Other_cache.dat", 0)) {
            new AudioCacheMap(AudioCacheService.defaultSize(), null).write(out);
        }
        AudioCacheService service = cacheService(null).get();
        Intent load = new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "Other_cache.dat");
        service.onStartCommand(load, 0, 1);
        runNext(AudioCacheLoader.class);
        await("com.mivorio.dev842139.app994826.AudioCacheLoader.broadcast.LOADED");
        // Start id 2 repeats the same intent after the first load has finished.
        service.onStartCommand(load, 0, 2);
        // The same name asked for again starts a loader again.
        runNext(AudioCacheLoader.class);
    }

    @Test
    public void boundCallsMergeSharedCacheAndCancelDownload() throws Exception {
        String shared = "http://tracks/shared.mp3";
        // A stored map with one cached entry whose file name is shared.mp3, written as
        // audio_cache.dat before the service exists.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultSize(), null);
        map.setFileName(shared, "shared.mp3");
        map.setCached(shared, true);
        try (OutputStream out = app.openFileOutput("audio_cache.dat", 0)) {
            map.write(out);
        }
        // onBind returns a ServiceBinder whose serviceReference leads back to the service, so the
        // bound calls below go to that instance.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) cacheService(null).get()
            .onBind(new Intent(app, AudioCacheService.class))).serviceReference.get();

        // An item of the unnamed map, from before the screen named its cache, is kept.
        service.setState("http://tracks/early.mp3", CacheItem.CacheState.QUEUED);
        // loadAndMerge and setCurrentName each start a loader, handled in that order. The first
        // finds audio_cache.dat and sends LOADED; the second finds no Bound_cache.dat and sends
        // ERROR.
        service.loadAndMerge("audio_cache.dat");
        service.setCurrentName("Bound_cache.dat");
        runNext(AudioCacheLoader.class);
        await(BROADCAST_LOADED);
        runNext(AudioCacheLoader.class);
        await(BROADCAST_ERROR);
        assertTrue(service.isCached(shared));
        assertTrue(service.contains("http://tracks/early.mp3"));
        // A merged entry's path is its stored file name inside getDirectory.
        assertEquals(new File(service.getDirectory(), "shared.mp3").getPath(), service.getPath(shared));
        // After the merge, the stored file is gone; the check polls with await.
        await(() -> !app.getFileStreamPath("audio_cache.dat").exists());

        String uri = server.url("/track.mp3");
        assertTrue(service.download(uri));
        // The cancel is asked for before the downloader runs.
        service.cancelDownload(uri);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        // The downloader takes the download intent first, then the intent started after it as
        // start id 2, and the item ends CANCELLED with no file on disk.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await(() -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }
}
