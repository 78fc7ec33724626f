/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. It keeps the last loaded or expanded playlist
 * in a static field, which expand and save then use. Each step writes its status both to a field
 * and to private shared preferences, so the static isLoading, isSaving and isExpanding helpers can
 * read the last persisted status from any context. Loading accepts a file only when it is no older
 * than the requested maximum age. Expanding rebuilds the current playlist from four string-array
 * resources and can then save it. A cancel intent is handled in onStartCommand on the caller's
 * thread, where it flags the running loader and builder so that work already in progress ends as
 * cancelled.
 */
package com.mivorio.dev842139.app994826;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio552359_PlaylistManager extends IntentService {

	/**
	 * The action and broadcast names, unlike the extra keys, all begin with the string that
	 * getActionPrefix returns; onHandleIntent matches the action names exactly.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app994826.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app994826.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app994826.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app994826.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app994826.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app994826.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * This preferences file holds a single entry, STATUS_KEY, which stores the name of a
	 * PlaylistStatus constant.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app994826.Audio552359.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read and flag them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * It is set by a cancel intent on the main thread, then checked after a load and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;

	/**
	 * It is static, so it outlives a single service instance and can be read through
	 * getCurrentPlaylist; every EXPAND and SAVE intent works from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * It is only assigned in onCreate, so the broadcast helpers rely on onCreate having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio552359_PlaylistManager() {
        super("Audio552359_PlaylistManager");
    }

	/**
	 * The maximum age of 0L makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio552359_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on a missing file, an IO error, cancellation, a loader error or a stale file.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// The start time is taken before loading, so age is measured from when the request
			// began rather than from when reading finished.
			long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				// For example, with startTime 10,000 and timestamp 4,000 the age is 6,000 ms and
				// passes a 86,400,000 ms limit; a timestamp later than startTime gives a negative
				// age, which counts as stale unless maxAge is 0 or less.
				long age = startTime - loader.timestamp;
				if (maxAge <= 0 || (age >= 0L && age <= maxAge)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before the method returns, which is
					// ahead of the loaded broadcast in onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else {
				// A cancel intent sets the loader's state during load, so it lands here as
				// CANCELLED_LOADING rather than as an error.
				setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Invalid input ends with ERROR_SAVING and an error broadcast carrying whatever filename was
	 * given, possibly null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A new loader wrapping the playlist replaces the field, so a cancel intent or onDestroy
		// acts on this save rather than on an earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updating the field and the preferences together keeps the instance's view and the static
	 * helpers' view in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS_KEY, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// after this returns sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The STATUS extra takes the current status field, so callers call setStatus before this
	 * method to report the right state.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev842139.app994826.Audio552359.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio552359_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// When the key is absent, for example before any request has run, the status stays
		// UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}

	// ========================== Service Methods ============================

	@Override
	public void onCreate() {
		super.onCreate();
		// This runs before any intent reaches onHandleIntent, so the broadcaster is ready for
		// every broadcast.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any load or expansion in progress and stop the service.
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the limit falls back to 24 hours, which is 86,400,000
				// ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before success, so a playlist that finished loading
					// is still reported as CANCELLED_LOADING if a cancel arrived.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers of the broadcast may call getCurrentPlaylist, so the field
							// must already hold the new playlist when they run.
							currentPlaylist = playlist; // Set this BEFORE broadcasting!!!
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else { // playlist == null
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is whatever loadPlaylist left, such as
						// NOT_FOUND, STALE, ERROR_LOADING or CANCELLED_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Copying the static field into a local keeps this expansion on one playlist even
				// if the field is replaced while it runs.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlistToExpand.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// With an empty filename, saving is skipped; with a null filename and the save
					// flag set, saving is attempted and savePlaylist reports ERROR_SAVING.
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename signals not to save
					boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before the build starts ends the request here, before
					// the builder is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the image, author, description and
								// link of the playlist it replaces.
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.author = playlistToExpand.author;
								expander.description = playlistToExpand.description;
								expander.link = playlistToExpand.link;
								// The built playlist keeps the same id and title as the one it
								// expands.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A builder cancelled during the build takes precedence over a playlist it may
					// still have returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced and the expanded broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; // Set this BEFORE broadcasting!!!
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so listeners see EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpansion) {
							savePlaylist(playlist, filename);
						}
					} else { // playlist == null
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves the static current playlist; if none has been loaded or expanded, the
				// result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public void onDestroy() {
		// While a save is in progress, the loader is left alone so that destroying the service
		// does not mark the save cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		// The builder is cancelled whether it is already running or only pending.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
