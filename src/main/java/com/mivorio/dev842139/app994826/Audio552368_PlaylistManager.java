/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. A load reads
 * a named file through a PlaylistLoader and rejects it if it is older than a maximum age. An
 * expand rebuilds the current playlist from four string-array resources with a PlaylistBuilder and
 * can save the result. A save writes the current playlist to a file. Results go out as local
 * broadcasts carrying the filename, playlist id or status name, and the latest playlist is kept in
 * a static field that other classes can read and set. Every status change goes both to a volatile
 * field and to shared preferences, and a cancel intent is acted on in onStartCommand by flagging
 * the live loader and builder.
 */
package com.mivorio.dev842139.app994826;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// loads, expands and saves playlists in the background and broadcasts the results
public class Audio552368_PlaylistManager extends IntentService {

	/**
	 * Name of the shared-preferences file holding the last status, which the static queries below
	 * read through any ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app994826.Audio552368.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app994826.Audio552368.PlaylistManager.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev842139.app994826.Audio552368.PlaylistManager.broadcast.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app994826.PlaylistManager.extra.";

    /**
     * Returns the prefix that ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL all start
     * with.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Maximum file age for a load; a value of zero or less turns off the age check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String PREF_STATUS_KEY = "STATUS";

	/**
	 * Builds an explicit ACTION_LOAD intent with a max age of 0, so a file of any age is accepted;
	 * without that extra the handler would fall back to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio552368_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static, so it outlives the service instance; set after a successful load or expand, and used
	 * as the source for expand and save.
	 */
	private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus also copies it into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the loader or
     * builder the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by ACTION_CANCEL; the load path checks it after reading and the expand path before
     * building, and each then ends with a CANCELLED_ status.
     */
    private volatile boolean cancelled;
	/**
	 * Obtained in onCreate, so it is ready before any onHandleIntent call.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public Audio552368_PlaylistManager() {
		super("Audio552368_PlaylistManager");
	}

	/**
	 * On teardown, flags work still in progress as cancelled so that the worker thread's checks
	 * end the operation with a CANCELLED_ status.
	 */
	@Override
	public void onDestroy() {
        // Skipped while SAVING, so a save in progress is not marked cancelled; otherwise a loading
        // or saving loader is.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        // A builder that has not started yet or is mid-build is cancelled; a finished one is left
        // alone.
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
		super.onDestroy();
	}

	/**
	 * Dispatches on the action; ACTION_CANCEL reaches the empty final branch because
	 * onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// load the playlist from file
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours, 86,400,000 ms, when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if(filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// see if we were cancelled or removed
					if(cancelled
							|| loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
                        // A cancel wins over any result: even a successfully read playlist is
                        // dropped here and currentPlaylist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
					
					if(newPlaylist != null) {
                        if(newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
					}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell the reasons apart.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// we have an internal error if the filename was not provided
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			}
			else {
				if (ACTION_EXPAND.equals(action))
	            {
	                setStatus(PlaylistStatus.EXPANDING);
	                // Expansion works on the static current playlist; if none is loaded it ends as
	                // ERROR_EXPANDING with no id in the broadcast.
	                Playlist playlistToExpand = currentPlaylist;
	                if (playlistToExpand != null)
	                {
	                String playlistIdForBroadcast = playlistToExpand.id;
	                Playlist newPlaylist = null;
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Saving needs the flag and a filename other than the empty string; a null
	                // filename passes this test and is then rejected in savePlaylist as
	                // ERROR_SAVING.
	                boolean saveAfterExpanding = !"".equals(filename)
	                	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                // Unlike loading, a pending cancel is checked here before any building starts.
	                if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
	                else if (playlistToExpand != null)
	                {
		                Resources resources = this.getResources();
		                if (resources != null)
		                {
			                // The builder is published in the field before it runs, so a cancel
			                // from the main thread can reach it mid-build.
			                expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
			                if (expander != null)
			                {
				                // The strings come from the array resources whose ids the intent's
				                // extras name.
				                String[] files = resources.getStringArray(filesResId);
				                String[] titles = resources.getStringArray(titlesResId);
				                String[] descriptions = resources.getStringArray(descriptionsResId);
				                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
				                
				                // keep original playlist info as builder defaults
				                expander.imageUrl = playlistToExpand.imageUrl;
				                expander.author = playlistToExpand.author;
				                expander.description = playlistToExpand.description;
				                expander.link = playlistToExpand.link;

				                // The builder was seeded with the original id and title;
				                // currentPlaylist is replaced only after the cancel check below
				                // passes.
				                newPlaylist = expander.addTracks(files, titles,
						                descriptions, trackTypeStrings)
						                .build();
			                }
		                }
	                }
	                
	                // see if we were cancelled or removed
	                if(expander != null && expander.isCancelled()) {
                        // A build cancelled midway discards its result, and the error broadcast
                        // carries the id of the playlist it started from.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdForBroadcast);
                        return;
                    }

                    if (newPlaylist != null)
	                {
                        // EXPANDED is recorded before AudioService is told and before the
                        // broadcast, so a status read from preferences during either already shows
                        // completion.
                        setStatus(PlaylistStatus.EXPANDED);
                        // let the audio service know that the playlist has been expanded
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if(newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

	                    // The save runs on the same worker thread after the broadcast and moves
	                    // the status on to SAVING, then SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding)
	                    {
	                        savePlaylist(newPlaylist, filename);
	                    }
	                }
	                else
	                {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistIdForBroadcast);
	                }
	                }
	                else
	                {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, null);
	                }
	            }
	            else
	            {
	                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
	                // filename ends as ERROR_SAVING.
	                if (ACTION_SAVE.equals(action))
	                {
                        setStatus(PlaylistStatus.SAVING);
	                    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	                }
	                else {
		                // cancelling is done in onStartCommand
	                }
	            }
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle cancel on start, so it takes effect while an earlier intent is still being handled
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // flag to prevent starting a load/expand/save operation that is later cancelled
            cancelled = true;
            if(loader != null) loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            if(expander != null) expander.cancel();
            // stopSelf() with no start id asks the system to destroy the service, which runs
            // onDestroy and its own cancellation of the loader and builder.
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Writes the playlist through a new loader kept in the field so a cancel can reach it; success
	 * broadcasts PLAYLIST_SAVED, while a null input or an IOException falls through to
	 * ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// save the playlist to a file to be loaded at a later point
		if (playlist != null
				&& filename != null
				&& !"".equals(filename))
		{
            setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from reaching the error lines below.
                return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable; each sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
		// Stored in the field before load() runs, so a cancel can flag it mid-read.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		try
        {
            // The clock is read before the file is read, so the time spent loading does not count
            // toward the file's age.
            long timeBeforeLoad = System.currentTimeMillis();
            loader.load(this, filename);
            // may have been cancelled or failed while loading
            if(loader.isCancelled() || loader.isFailed()) {
                setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

			// With a 24-hour limit, a file saved 25 hours earlier has an age of 90,000,000 ms,
			// which is above 86,400,000, so it is STALE; a timestamp later than now gives a
			// negative age and is also STALE.
			long fileAge = timeBeforeLoad - loader.timestamp;
			if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // The playlist is read only after the age check, so a stale file is never turned into
            // a Playlist here.
            playlist = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // pass the loaded playlist on to the audio service
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // reported as NOT_FOUND and not as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
	}

	/**
	 * Every status change is written through to preferences so that readStatus can see it from
	 * other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref(PREF_STATUS_KEY, status);
	}

	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(key, status.name());
		// commit() writes synchronously before returning, so the stored status is in place before
		// the broadcast that follows it.
		editor.commit();
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status name comes from the field, so callers set the status first; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Also true while EXPANDING, so during an expand both isSaving and isLoading report true.
	 */
	static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
	}

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the playlist that the next ACTION_EXPAND or ACTION_SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
