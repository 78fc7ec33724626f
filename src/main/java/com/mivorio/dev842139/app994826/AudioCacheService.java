/*
 * Keeps an audio download cache for the app: an in-memory map of cache items keyed by URI, stored
 * under a cache file name. The map is driven through separate loader, saver, downloader and
 * updater services, whose results come back through four local broadcast receivers. download()
 * sends a request to FileDownloader and adds the URI to a pending set, and each request raises a
 * foreground counter that keeps a progress notification up. The DOWNLOADED, CANCELLED and ERROR
 * results lower the counter. When it reaches zero the map is saved if it changed and the
 * notification is removed. Named maps sit in a static registry so they can be looked up, merged
 * and saved by file name. loadingFileName and savingFileName stop duplicate loader and saver
 * requests, and status changes in the map mark it dirty and are rebroadcast.
 */
package com.mivorio.dev842139.app994826;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every CacheSession call is passed to the active map, cacheMap, and returns an empty default
 * (false, "" or an empty item) once onDestroy has set that field to null.
 */
public class AudioCacheService extends Service implements
    CacheSession {

    /**
     * Channel id for the download notification. onCreate creates the channel on API 26 and later,
     * and getNotificationBuilder uses the same id.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Name of the private SharedPreferences file that holds the not-found flags written by
     * markNotFound and read by isNotFound.
     */
    private static final String AUDIOCACHE = "AudioCacheService";

    /**
     * The flag key is this prefix followed by the cache file name; for a file named "a.cache" the
     * key is "notfound_a.cache".
     */
    private static final String PREF_NOTFOUND = "notfound_";

    /**
     * Registry of maps by cache file name, shared by every instance because it is static. putMap
     * creates it lazily as a ConcurrentHashMap, so getMap returns null until the first putMap with
     * a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The last instance created, which AudioService asks for cached tracks. Once destroyed, its
     * accessors give the empty defaults.
     */
    private static WeakReference<AudioCacheService> runningService = new WeakReference<>(null);

    /**
     * Receives each status change after the local STATUS_CHANGE broadcast, when it is non-null.
     */
    private CacheSession.StatusListener externalStatusListener;

    /**
     * URIs whose download this service is tracking. addPending creates it lazily, and each handler
     * sets it back to null once it becomes empty, so null means nothing is pending; isPending
     * treats null as empty.
     */
    private Set<String> pendingFiles;

    /**
     * Time of the latest map change, set by the status listener and by a successful merge or load.
     * isDirty compares it with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Set only when the saver reports SAVED for the file being saved, so a cancelled or failed
     * save leaves the map dirty.
     */
    private long lastSaveTime;

    /**
     * Obtained in onCreate; it posts the progress updates under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;

    /**
     * Built once and reused, so each progress update changes the text and bar of one shared
     * builder rather than starting from scratch.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised by one on every download() call that sends a download request, and lowered when a
     * current or pending download ends. It is clamped at 0, and stopForeground runs only when it
     * reaches 0.
     */
    private int foregroundCount;

    /**
     * Cache file the loader is working on, or "" when none. startLoader skips a request for this
     * same name, and each loader result for it clears the field.
     */
    private String loadingFileName;

    /**
     * Registered in onCreate and unregistered and nulled in onDestroy; the other three receivers
     * follow the same rule.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Cache file being saved, or "" when none. startSaver refuses a second save of the same name
     * until a SAVED, CANCELLED or ERROR result for it arrives.
     */
    private String savingFileName;

    /**
     * Name the active map is stored under. "" means no name has been chosen yet, which makes
     * setCurrentName keep the current items when the first name is set.
     */
    private String currentName = "";

    /**
     * Load to start once the running save ends, or "" when none. The saver receiver starts it and
     * clears it on each save outcome.
     */
    private String pendingName = "";

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Size argument passed to every AudioCacheMap this class creates.
     */
    static int defaultSize() {
        return 1024;
    }

    /**
     * Returns null when no instance has been created yet or the last one has been garbage
     * collected.
     */
    static AudioCacheService getRunningService() {
        return runningService.get();
    }

    /**
     * Handles AudioCacheLoader results. Loads started by loadAndMerge carry
     * EXTRA_MERGE_AND_DELETE=true and are merged into the active map. Loads started by startLoader
     * without that flag are matched against currentName and loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app994826.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // merge returns false when no map is registered under the name or the name
                        // is the active one; in that case nothing is marked changed and no LOADED
                        // broadcast is sent.
                        if (merge(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(fileName);
                        }
                    } else if (fileName.equals(currentName)) {
                        // switchTo(name, false) already put a fresh map under this name and made
                        // it active. Passing true here makes switchTo look up whatever is
                        // registered under the name now, and merge into it items added to the
                        // active map while the load ran.
                        switchTo(fileName, true);
                        if (fileName.equals(pendingName)) {
                            pendingName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(fileName);

                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app994826.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev842139.app994826.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // A merge source that does not exist is flagged in preferences, so later
                    // loadAndMerge calls for that name start no loader.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev842139.app994826.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped without a broadcast; only an error for the
                // tracked regular load reaches listeners.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Results for a name other than savingFileName are ignored.
     * Each of the three outcomes clears savingFileName and starts a queued pendingName load, but
     * only SAVED moves lastSaveTime, so the map stays dirty after a cancel or an error.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app994826.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    notifySaved(fileName);
                    savingFileName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        startLoader(pendingName);
                        pendingName = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app994826.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    notifyCancelled(fileName);
                    savingFileName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        startLoader(pendingName);
                        pendingName = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app994826.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    notifyError();
                    savingFileName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        startLoader(pendingName);
                        pendingName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event counts when its cache file name equals the
     * active name (isCurrent) or when its URI is already in the active map. A DOWNLOADED event for
     * another cache file is also passed to the updater so that file records the result.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            String cacheFileName = intent
                .getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // download() puts currentName into EXTRA_AUDIO_CACHE_FILENAME, so this is true when
            // the request was made while the same cache file was active. A missing extra gives
            // false.
            boolean isCurrent = cacheFileName != null
                && cacheFileName.equals(currentName);

            if ("com.mivorio.dev842139.app994826.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                    && (isCurrent || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // A URI reported as downloading is added to the pending set without raising
                    // foregroundCount; the clamp at zero in the end handlers keeps the counter
                    // from going negative.
                    addPending(fromUri);
                    notifyDownloading(fromUri, toPath);
                }
            }

            // Starts a second if chain, not an else-if, but an intent has only one action, so at
            // most one branch of the two chains runs.
            if ("com.mivorio.dev842139.app994826.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the state change, so the DOWNLOADED status
                        // broadcast already sees the item as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Fires the autoplay PendingIntent that download() put into the request. A
                        // PendingIntent that was cancelled meanwhile is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pi = intent
                                .getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException cancelled) {
                                    // pass
                                }
                            }
                        }
                        // Computed before the URI leaves the pending set, because after the
                        // removal isPending would return false.
                        boolean decrement = isCurrent || isPending(fromUri);

                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        notifyDownloaded(fromUri, toPath);

                        // Example: two download() calls raise the count to 2. The first DOWNLOADED
                        // lowers it to 1 and the notification stays. The second lowers it to 0, so
                        // a dirty map is saved and stopForeground(true) removes the notification.
                        if (decrement) {
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file, or has no cache file. This runs
                    // even when the URI was handled above because it is also in the active map.
                    // The updater is asked to record the file only when the cache file name, URI
                    // and path are all non-empty.
                    if (!isCurrent) {
                        // Update cache in background
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFileName != null && cacheFileName.length() > 0
                            && fromUri != null && fromUri.length() > 0
                            && toPath != null && toPath.length() > 0) {
                            Intent update = new Intent(
                                "com.mivorio.dev842139.app994826.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the incoming broadcast, the autoplay flag
                                // and intent included, then overwrites the cache file name, key
                                // and path with the checked values.
                                update.putExtras(intent.getExtras());
                            }
                            update.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                                cacheFileName);
                            update.putExtra(EXTRA_KEY, fromUri);
                            update.putExtra(EXTRA_PATH, toPath);
                            // ContextCompat calls startForegroundService on API 26 and later,
                            // which obliges the started service to call startForeground soon. On
                            // earlier versions it is a plain startService.
                            ContextCompat.startForegroundService(
                                AudioCacheService.this, update);
                        }
                    }
                }
            }

            else if ("com.mivorio.dev842139.app994826.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                    && (isCurrent || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The notification shows only the last path segment. Example:
                    // "/sdcard/cache/a1.mp3" gives "a1.mp3". A backslash is used as separator only
                    // when there is no '/', a path without separators is shown whole, and a null
                    // path shows "".
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        int ls = filename.lastIndexOf('/');
                        if (ls < 0) {
                            ls = filename.lastIndexOf('\\');
                        }
                        if (ls >= 0) {
                            filename = filename.substring(ls + 1);
                        }
                    }

                    // Reposts under the id used by startForeground, so the ongoing foreground
                    // notification itself shows the file name and byte progress. The byte counts
                    // are cast to int for the progress bar.
                    Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                    notificationManager.notify(
                        R.id.audio_download_notification, notification);
                }
            }

            else if ("com.mivorio.dev842139.app994826.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                    && (isCurrent || cacheMap.contains(fromUri))) {
                    // A cancel sends no error broadcast; it only sets the state and releases the
                    // pending entry and the foreground count, as DOWNLOADED does.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    boolean decrement = isCurrent || isPending(fromUri);
                    if (pendingFiles != null) {
                        pendingFiles.remove(fromUri);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }

                    if (decrement && --foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            else if ("com.mivorio.dev842139.app994826.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                    && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    // A non-empty message goes out in EXTRA_FILE through the one-argument
                    // notifyErrorMessage; otherwise the generic error has an empty EXTRA_FILE.
                    String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (msg != null && msg.length() > 0) {
                        notifyErrorMessage(msg);
                    } else {
                        notifyError();
                    }
                    // Same counting rule as DOWNLOADED: the decision is made before the URI leaves
                    // the pending set.
                    boolean decrement = isCurrent || isPending(fromUri);
                    if (pendingFiles != null) {
                        pendingFiles.remove(fromUri);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }

                    if (decrement && --foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. SAVED
     * fires the autoplay intent and broadcasts DOWNLOADED for any non-empty key. CANCELLED and
     * ERROR act only on pending keys and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app994826.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // DO NOTHING
                            }
                        }
                    }

                    // Only a key this service is tracking releases a pending entry and a
                    // foreground count; otherwise the DOWNLOADED broadcast is the only effect.
                    if (isPending(key)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        notifyDownloaded(key, path);

                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev842139.app994826.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    if (--foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev842139.app994826.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    if (--foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            }

        }

    }

    /**
     * Null-safe: a null set or a null key both give false.
     */
    final boolean isPending(String key) {
        return pendingFiles != null && key != null && pendingFiles.contains(key);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes this instance the one getRunningService returns, replacing any earlier reference.
        runningService = new WeakReference<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_CACHE_NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Keeps the download notification quiet: hidden on the lock screen, with no badge,
            // light or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already made a map. It is replaced only when it is null or the
        // EMPTY sentinel, so a map set before onCreate is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultSize(), deleteListener);
        }
        // Without this listener, map changes would neither mark the map dirty nor reach broadcast
        // listeners.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered once, with the actions it handles. Filters add
        // CATEGORY_DEFAULT, and the notify methods add the same category to what they send.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app994826.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app994826.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app994826.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app994826.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app994826.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev842139.app994826.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app994826.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app994826.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new saver receiver starts with no save in progress, so the first startSaver is
                // not skipped.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev842139.app994826.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app994826.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app994826.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app994826.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, the first startLoader after registration is not skipped.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev842139.app994826.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app994826.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app994826.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    // BEGIN Audio Cache
    // LocalBroadcastManager
    LocalBroadcastManager broadcastManager;

    /**
     * Actions handled by onStartCommand.
     */
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev842139.app994826.AudioCache.action.SAVE_CACHE",
        ACTION_LOAD_CACHE = "com.mivorio.dev842139.app994826.AudioCache.action.LOAD_CACHE",
        ACTION_SET_ITEM = "com.mivorio.dev842139.app994826.AudioCache.action.SET_ITEM",
        ACTION_DOWNLOAD = "com.mivorio.dev842139.app994826.AudioCache.action.DOWNLOAD",
        ACTION_DELETE = "com.mivorio.dev842139.app994826.AudioCache.action.DELETE",
        ACTION_START = "com.mivorio.dev842139.app994826.AudioCache.action.START";

    /**
     * Actions this service broadcasts through LocalBroadcastManager, each with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev842139.app994826.AudioCache.broadcast.STATUS_CHANGE",
        BROADCAST_LOADED = "com.mivorio.dev842139.app994826.AudioCache.broadcast.LOADED",
        BROADCAST_SAVED = "com.mivorio.dev842139.app994826.AudioCache.broadcast.SAVED",
        BROADCAST_DELETED = "com.mivorio.dev842139.app994826.AudioCache.broadcast.DELETED",
        BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app994826.AudioCache.broadcast.DOWNLOADING",
        BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app994826.AudioCache.broadcast.DOWNLOADED",
        BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev842139.app994826.AudioCache.broadcast.ALREADY_IN_CACHE",
        BROADCAST_ERROR = "com.mivorio.dev842139.app994826.AudioCache.broadcast.ERROR",
        BROADCAST_CANCELLED = "com.mivorio.dev842139.app994826.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys used in the intents exchanged with the loader, saver, downloader and updater
     * services and with broadcast listeners.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev842139.app994826.extra.STATUS",
        EXTRA_FILE = "com.mivorio.dev842139.app994826.extra.FILE",
        EXTRA_FILENAME = "com.mivorio.dev842139.app994826.extra.FILENAME",
        EXTRA_FROM_URI = "com.mivorio.dev842139.app994826.extra.FROM_URI",
        EXTRA_TO_PATH = "com.mivorio.dev842139.app994826.extra.TO_PATH",
        EXTRA_TIMESTAMP = "com.mivorio.dev842139.app994826.extra.TIMESTAMP",
        EXTRA_PROGRESS_BYTES = "com.mivorio.dev842139.app994826.extra.PROGRESS_BYTES",
        EXTRA_TOTAL_BYTES = "com.mivorio.dev842139.app994826.extra.TOTAL_BYTES",
        EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app994826.extra.ERROR_MESSAGE",
        EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev842139.app994826.extra.UNACCEPTABLE_MIME_TYPES",
        EXTRA_ACCEPT_HEADER = "com.mivorio.dev842139.app994826.extra.ACCEPT_HEADER",
        EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev842139.app994826.extra.AUDIO_CACHE_FILENAME",
        EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev842139.app994826.extra.ONLY_IF_CHANGED",
        EXTRA_OVERWRITE = "com.mivorio.dev842139.app994826.extra.OVERWRITE",
        EXTRA_AUTOPLAY = "com.mivorio.dev842139.app994826.extra.AUTOPLAY",
        EXTRA_MERGE_AND_DELETE = "com.mivorio.dev842139.app994826.extra.MERGE_AND_DELETE",
        EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev842139.app994826.extra.AUTOPLAY_INTENT",
        EXTRA_KEY = "com.mivorio.dev842139.app994826.extra.KEY",
        EXTRA_PATH = "com.mivorio.dev842139.app994826.extra.PATH";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // just launch the service
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty or missing file name falls back to the active name. If both are empty,
            // startSaver ignores the save.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0) {
                filename = currentName;
            }
            // With EXTRA_ONLY_IF_CHANGED set, the save runs only when a change is newer than the
            // last save; without it, the save always runs.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)
                || isDirty()) {
                save(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0) {
                filename = currentName;
            }
            // Same fallback as saving; an empty result or the name already loading starts nothing.
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);

            // Overwrite, autoplay and the autoplay PendingIntent come from the intent; see
            // download for how each is used.
            download(uri, intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            delete(uri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late broadcast can change state on a destroyed
        // instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cacheMap is nulled, because startSaver ignores a null map. savingFileName
        // was just cleared, so this save is not skipped even if an earlier save of the same name
        // has not reported back.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may still be held in the static registry, so its listeners are detached to
            // stop callbacks into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    private boolean isDirty() {
        // Example: change at 1000 ms and last save at 900 ms gives true; a SAVED at 1200 ms makes
        // it false. Both start at 0, so a new instance is clean.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (isDirty()) {
            // Saves under the active name; an empty name is ignored by startSaver.
            save(currentName);
        }
    }

    @Override
    public final void setState(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    @Override
    public final void setProgress(String uri, int bytesProgress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, bytesProgress);
        }
    }

    @Override
    public final void setProgress(String uri, int bytesProgress,
                            CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, bytesProgress, state);
        }
    }

    @Override
    public final void setPinned(String uri, boolean pinned) {
        if (cacheMap != null) {
            // Pinning is stored as the map's cached flag.
            cacheMap.setCached(uri, pinned);
        }
    }

    @Override
    public final boolean download(final String uri) {
        return download(uri, false, false, null);
    }

    /**
     * An already pending or already cached URI returns true without touching the foreground count.
     * Only a call that sends a download request raises the count and shows the notification.
     * Returns false for a null or empty URI, a null map, or an unavailable cache.
     */
    public final boolean download(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        // Checked before the map and URI tests, so a URI that is already pending returns true with
        // no new request.
        if (isPending(uri)) {
            return true;
        }

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A cached entry whose file is gone falls through and is downloaded again. overwrite
            // skips this check entirely.
            if (!overwrite && cacheMap.isCached(uri)) {
                final String targetPath = cacheMap.getPath(uri);
                final File target = new File(targetPath);
                if (target.exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    notifyAlreadyInCache(uri, targetPath);
                    return true;
                }
            }

            if (CacheSettings.isCacheAvailable()) {
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);

                // Make sure the target directory exists
                final File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The file name is assigned before getPath is read, so EXTRA_TO_PATH points at the
                // new file inside the directory created above.
                cacheMap.setFileName(uri, cacheMap.createFileName(uri));
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the active cache file, so the downloader receiver can
                // compute isCurrent from the results.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
                intent.putExtra(EXTRA_TIMESTAMP,
                    System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                // text/html is listed as unacceptable for the audio download.
                ArrayList<String> mimes = new ArrayList<>();
                mimes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimes);

                // Raises foregroundCount and shows the notification, with empty text, before the
                // request goes out; the end handlers lower the count again.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPending(uri);
                return true;
            }
        }
        return false;

    }

    /**
     * ArraySet ignores duplicates, so repeated adds of one URI leave a single entry.
     */
    private void addPending(String uri) {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<>();
        }
        pendingFiles.add(uri);
    }

    @Override
    public final void cancelDownload(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheState state = cacheMap.getState(uri);
            // Only queued or running downloads are cancelled; the result comes back as a
            // FileDownloader CANCELLED broadcast handled above.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.mivorio.dev842139.app994826.FileDownloader.action.CANCEL",
                    null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean delete(final String uri) {
        // Returns true as soon as these checks pass, before the asynchronous delete finishes. The
        // outcome arrives as a DELETED or ERROR broadcast.
        if (cacheMap != null && uri != null && uri.length() > 0
            && CacheSettings.isCacheAvailable() && cacheMap.isCached(uri)) {
            final String target = cacheMap.getPath(uri);
            if (target != null && target.length() > 0) {
                final File targetFile = new File(target);
                if (targetFile.exists()) {
                    FileDeleteTask.DeleteCallback cb = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            // On success the item stays in the map but is no longer cached, and it
                            // is marked READY so it can be downloaded again.
                            if (success) {
                                cacheMap.setCached(uri, false);
                                cacheMap.setState(uri, CacheItem.CacheState.READY);
                                notifyDeleted(uri, target);
                            } else {
                                notifyErrorMessage(uri, getString(R.string.unable_to_delete_file, target));
                            }
                        }
                    };
                    final FileDeleteTask task = new FileDeleteTask(cb);
                    task.execute(target);
                } else {
                    // When the file is already gone, the flags are cleared directly and no
                    // broadcast is sent.
                    cacheMap.setCached(uri, false);
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(final String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        // With no map, callers get CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    @Override
    public final boolean contains(final String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    @Override
    public final boolean isCached(final String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    @Override
    public final String getPath(final String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    @Override
    public final String getFileName(final String uri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(uri);
        }
        return "";
    }

    @Override
    public final String getDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    final void notifyLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }

    private void notifySaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }

    final void notifyDeleted(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloading(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyAlreadyInCache(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_FILE is present but empty, which separates this generic error from
        // notifyErrorMessage(msg).
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyErrorMessage(String msg) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This form carries the message text in EXTRA_FILE, not EXTRA_ERROR_MESSAGE.
        intent.putExtra(EXTRA_FILE, msg);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyErrorMessage(String file, String msg) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This form carries the message and the affected key in separate extras.
        intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    private void save(String fileName) {
        // Always saves the active map, whatever name it is given.
        startSaver(fileName, cacheMap);
    }

    /**
     * Ignores a null or empty name. A null map removes the entry, and a non-null map replaces any
     * map already under the name.
     */
    public static void putMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getMap(String filename) {
        // Returns null for an empty name or before the registry exists.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    private static boolean isNotFound (Context con, String filename) {
        // An empty or null name is never flagged, so the result is false.
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = con.getSharedPreferences(AUDIOCACHE, Context.MODE_PRIVATE);
            if (pref != null) {
                return pref.getBoolean(PREF_NOTFOUND + filename, false);
            }
        }

        return false;
    }

    private static void markNotFound (Context con, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = con.getSharedPreferences(AUDIOCACHE, Context.MODE_PRIVATE);
            if (pref != null) {
                final SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putBoolean(PREF_NOTFOUND + filename, true);
                    // apply() writes asynchronously, but the in-memory preferences see the flag at
                    // once, so an isNotFound call right after returns true.
                    edit.apply();
                }
            }
        }
    }

    public final void loadAndMerge(String filename) {
        // The name must be non-null, since length() is called on it. Names flagged as not found
        // and the active name are skipped.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            this.startService(intent);
        }
    }

    final void startLoader(final String filename) {
        // Null, empty and already-loading names are ignored. loadingFileName is set before the
        // service starts, so a second call for the same name makes no second request.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            this.startService(intent);
            if (filename.equals(pendingName)) {
                pendingName = "";
            }
        }
    }

    private void showForeground(Notification notification) {
        // Each call raises the count and reposts the foreground notification under the same id,
        // which updates the notification already shown.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built with the application context so it does not hold this service. It is ongoing
            // and alerts only once, so progress updates do not sound again.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    AUDIO_CACHE_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private boolean merge(String filename) {
        boolean result = false;
        // Only a non-active name whose map the loader registered in the registry is merged;
        // otherwise the result stays false and nothing changes.
        if (filename != null && filename.length() > 0 && !filename.equals(currentName)) {
                AudioCacheMap map = getMap(filename);
                if (map != null) {
                    result = true;
                    // Merge any new items
                    if (map != null) {
                        map.deleteListener = deleteListener;
                        map.statusListener = statusListener;
                        if (map != cacheMap && cacheMap != null) {
                            // The loaded map takes in the items of the current active map, then
                            // becomes the active map and is stored under the active name.
                            map.merge(cacheMap);
                        }
                        cacheMap = map;
                        putMap(currentName, cacheMap);
                    }
                    // Delete the file and store it in prefs
                    File f = getFileStreamPath(filename);
                    final String path = f.getAbsolutePath();
                    FileDeleteTask.DeleteCallback cb = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                        }
                    };
                    if (f.exists()) {
                        FileDeleteTask deleter = new FileDeleteTask(cb);
                        deleter.execute(path);
                    }
                    // Flagged and removed from the registry, so the merged file is neither loaded
                    // again by loadAndMerge nor found by getMap.
                    markNotFound(this, filename);
                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }
        }
        return result;
    }

    public final void setCurrentName(String filename) {
        // The name must be non-null. Setting the active name again does nothing.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentName)) {
                    return;
                }
                // The first name keeps the items gathered so far by switching with useExisting
                // set.
                if (currentName == null || currentName.length() <= 0) {
                    switchTo(filename, true);
                    return;
                }
                // save the current cache before switching
                putMap(currentName, cacheMap);
                save(currentName);
            }
            switchTo(filename, false);
        }
    }

    private void switchTo(String filename, boolean useExisting) {
        AudioCacheMap map = getMap(filename);
        // No map is registered yet, so a fresh map, holding the active map's items when
        // useExisting is set, becomes active at once and a load is started. When LOADED arrives
        // for this name, switchTo(name, true) merges anything added meanwhile into a different
        // map registered under the name.
        if (map == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(defaultSize(), deleteListener);
            if (useExisting && previous != null) {
                cacheMap.merge(previous);
            }
            cacheMap.statusListener = statusListener;
            putMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // A registered map gets this service's listeners, so its changes mark the state dirty
            // and are broadcast.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (useExisting && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);

            }
            cacheMap = map;
        }
        // Set in both branches, after the switch; startLoader has already been called for the new
        // name in the first branch.
        currentName = filename;
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // An empty name, a null map or a save of the same name still running starts nothing.
        if (filename != null && filename.length() > 0) {
            if (map != null && !filename.equals(savingFileName)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the file name before the saver starts.
                putMap(filename, map);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFileName = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private CacheSession.StatusListener statusListener = new CacheSession.StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheState state) {
            // Every status change marks the map dirty, so the next saveIfChanged writes it.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, for example "DOWNLOADED", with the item key in
            // EXTRA_FILE.
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, file);
            broadcastManager.sendBroadcast(intent);

            // Notify any external listener
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(file, state);
            }
        }
    };

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String file, boolean success) {
            // Deletions the map makes itself are reported the same way as delete(): DELETED on
            // success, ERROR with a message otherwise.
            if (success) {
                notifyDeleted(key, file);
            } else {
                notifyErrorMessage(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    // Keep a map of our cache
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultSize(), deleteListener);
    // END Audio Cache
}
