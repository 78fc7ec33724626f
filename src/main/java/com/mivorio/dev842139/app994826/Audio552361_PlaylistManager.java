/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the intent action. Each job records its progress as a PlaylistStatus both
 * in the status field and in a private SharedPreferences file, so the static isLoading, isSaving
 * and isExpanding checks can read it without a running instance. A loaded or expanded playlist
 * becomes the static currentPlaylist, which later EXPAND and SAVE requests work on, so EXPAND
 * needs an earlier successful load or a setCurrentPlaylist call. Results go out as local
 * broadcasts, and a CANCEL intent is handled in onStartCommand so it can flag a job that is
 * already running.
 */
package com.mivorio.dev842139.app994826;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio552361_PlaylistManager extends IntentService {
    /**
     * Prefix for the action names and the preferences file name below.
     */
    private final static String PACKAGE = "com.mivorio.dev842139.app994826.Audio552361";

    private static final String ACTION_PREFIX =
            PACKAGE + ".PlaylistManager.";


    /**
     * Extra key that's used with the LOAD action.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME";


    /**
     * Extra key that's used with the LOAD action to determine if there is a
     * maximum age after which an existing playlist will be considered too
     * old to use.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Loader of the current load or save. It is volatile because onStartCommand and onDestroy read
     * and mark it on the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Key name for the SharedPreferences file that this uses to store values
     * between separate invocations of the service.
     */
    private static final String PREFS_NAME = PACKAGE + ".PlaylistManager";

    /**
     * Key name for that part of this service's state that indicates what it's
     * doing.
     */
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * CANCEL is acted on in onStartCommand; LOAD, EXPAND and SAVE are acted on in onHandleIntent.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    /**
     * Extra key that's used with the EXPAND action to set the ID of the
     * "files" resource in the APK.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev842139.app994826.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra key that's used with the EXPAND action to set the ID of the
     * "titles" resource in the APK.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev842139.app994826.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra key that's used with the EXPAND action to set the ID of the
     * "descriptions" resource in the APK.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev842139.app994826.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra key that's used with the EXPAND action to set the ID of the
     * "track types" resource in the APK.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev842139.app994826.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean extra key that's used with the EXPAND action.  If it is set and
     * the file name given with EXTRA_FILENAME is not an empty string, the
     * expanded playlist is saved under that file name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev842139.app994826.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast action: "A playlist has loaded successfully."
     */
    public static final String ACTION_PLAYLIST_LOADED =
            PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Extra key that's used with the PLAYLIST_LOADED broadcast to set the ID
     * of the loaded playlist.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev842139.app994826.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast action: "Failed to load a playlist."
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action: "The playlist has been expanded suscessfully."
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
            PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action: "The playlist has been saved successfully."
     */
    public static final String ACTION_PLAYLIST_SAVED =
            PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";


    /**
     * Broadcast action: "Could not save, expand, or load the playlist
     */
    public static final String ACTION_ERROR =
            PACKAGE + ".PlaylistManager.broadcast.ERROR";

    /**
     * Carries a PlaylistStatus name on PLAYLIST_NOT_LOADED and ERROR broadcasts, so receivers can
     * tell causes such as STALE, NOT_FOUND or CANCELLED_LOADING apart.
     */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS";

    /**
     * The playlist object that this manager controls.  There can only be
     * one.  Playlists can be changed though.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by a CANCEL intent and read by the worker thread between the steps of
     * LOAD and EXPAND.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last value given to setStatus. onDestroy reads it so that a save is
     * not cancelled, and broadcastError sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, and as saving in isSaving, because an expand rebuilds
     * the playlist and may save it afterwards.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus s = Audio552361_PlaylistManager.readStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus s = Audio552361_PlaylistManager.readStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if ((sp != null) && sp.contains(KEY_STATUS)) {
            String sname =
                    sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(sname);
        }
        return s;
    }

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Builder of the running expand. It is volatile for the same cross-thread reason as loader.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Audio552361_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio552361_PlaylistManager");
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audio552361_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist skip the age check, so a load started from this
        // intent accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The broadcast manager is fetched here, before any intent is handled, so every job can
     * broadcast.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a running load is cancelled on destroy. While the status is SAVING the loader is
        // left alone so that the save can finish.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null)) {
            if (loader.isLoading() ||
                    loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        // A pending expand is cancelled too, not only a running one.
        if ((expander != null) &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is written before any work starts, so isLoading is already true while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String f = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist newPlaylist = null;
                // A null or empty file name fails at once with ERROR_LOADING and never creates a
                // loader.
                if ((f != null) && !"".equals(f)) {
                    newPlaylist = loadPlaylist(f, maxAge);
                    // Checked after loadPlaylist returns. A cancel from any source discards the
                    // result even when a playlist was read, and currentPlaylist keeps its old
                    // value.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(f, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(f, null);
                    return;
                }
                // A null result here means loadPlaylist has already set STALE, NOT_FOUND,
                // ERROR_LOADING or CANCELLED_LOADING, and the else branch passes that name on.
                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        intent2.putExtra(EXTRA_FILENAME, f);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    final Intent intent2 = new Intent();
                    intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, f);
                    localBroadcastManager.sendBroadcast(intent2);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Snapshot of the shared playlist, so the expand keeps working on one playlist
                // even if currentPlaylist is reassigned meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String key = oldPlaylist.id;
                    // A missing extra reads as 0, and getStringArray throws
                    // Resources.NotFoundException for 0, so all four resource IDs have to be
                    // supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing EXTRA_FILENAME gives null, which passes the empty-string test.
                    // shouldSave then depends only on the flag, and savePlaylist rejects the null
                    // name with ERROR_SAVING.
                    final boolean shouldSave = !"".equals(saveAs) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked once before the arrays are read. A cancel after
                    // this point is seen through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the old id and title. The description,
                            // image, author and link are copied across below.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                    oldPlaylist.title);
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String titles[] = res.getStringArray(titlesResId);
                                final String descriptions[] = res.getStringArray(descrResId);
                                final String trackTypes[] = res.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.author = oldPlaylist.author;
                                expander.link = oldPlaylist.link;
                                // The four arrays are passed to addTracks as parallel lists of
                                // track data.
                                expandedPlaylist = expander.addTracks(
                                        filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, key);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before currentPlaylist is
                        // replaced and the EXPANDED broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(intent2);
                        }
                        // The save runs on this worker thread after the EXPANDED broadcast, so
                        // receivers get EXPANDED first and then SAVED or an ERROR.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, saveAs);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, key);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. When it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String f = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, f);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread, so a cancel takes effect while onHandleIntent is still
            // busy with an earlier intent.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued to onHandleIntent, where it matches no branch and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor writer = sp.edit();
            if (writer != null) {
                writer.putString(key, s.name());
                // commit writes synchronously, so a readStatus call from another component sees
                // the new status as soon as setStatus returns.
                writer.commit();
            }
        }
    }

    /**
     * Every status change goes through here, keeping the field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(KEY_STATUS, s);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included. The file name and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the file loads without cancel or failure and passes the age
     * check. Otherwise it returns null after recording why in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the moment the
                // load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() &&
                        !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMSecs 86400000 and a timestamp 90000000 ms before now,
                    // the age 90000000 is over the limit and the status becomes STALE. A timestamp
                    // later than now gives a negative age and also counts as STALE.
                    if ((maxAgeMSecs > 0) &&
                            ((age < 0) || (age > maxAgeMSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent runs its cancel
                        // check and decides whether to publish the playlist.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Lets other components set the shared playlist directly, for example so that an EXPAND can
     * run without a prior LOAD.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name. Only a successful save returns early;
     * every other path falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist newPlaylist, String filename) {
        if ((newPlaylist != null) &&
                (filename != null) &&
                !"".equals(filename)) {
            // SAVING is set before the loader is replaced, so onDestroy leaves this save running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(
                    newPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on a bad argument or on an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
