/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the latest playlist in a static field that the rest of the process can read. A load
 * reads a file through a loader, rejects it if its timestamp falls outside the allowed age, and
 * hands it to AudioService. An expand rebuilds the current playlist with extra tracks from
 * string-array resources and may then save it, while a save writes the current playlist to a file.
 * Every step records a status both in a volatile field and in private shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can query progress from elsewhere. Results go
 * out as local broadcasts carrying the filename, playlist id or status name.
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

public class Audio552363_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix returns it.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev842139.app994826.Audio552363.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app994826.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app994826.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app994826.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app994826.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app994826.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app994826.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev842139.app994826.Audio552363.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	/**
	 * Static, so it outlives each service instance; ACTION_EXPAND and ACTION_SAVE work on it, and
	 * it changes only after a successful load or expand or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change the loader's
	 * state while the worker thread may still be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Never reset, so once a cancel arrives, every later load or expand handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Starts as UNKNOWN; setStatus keeps this field and the stored preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio552363_PlaylistManager() {
		super("Audio552363_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only to positive
	 * values; without this extra the default would be one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio552363_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
	public void onDestroy() {
		// A loader whose status is SAVING is left alone, so a save already writing is not marked
		// cancelled when the service stops.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is missing; createLoadIntent always
				// sets 0.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation is checked only after loading finishes, so a cancel during the load
				// reports CANCELLED_LOADING even if a playlist was read and AudioService was
				// already told of it.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if(playlist != null) {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once so every later step uses the same playlist, even if
				// another call replaces the field.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					final Playlist newPlaylist;
					// Each id names a string array read below; a missing extra gives 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the flag set savePlaylist still
					// runs and reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before tracks are added, so a cancel from
							// onStartCommand can reach this builder during addTracks and build.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);
								// The new playlist keeps the old metadata; only tracks are added.
								expander.description = oldPlaylist.description;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.author = oldPlaylist.author;
								expander.link = oldPlaylist.link;
								newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
					// Checked before the null test, so a cancelled build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the new playlist before currentPlaylist is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs on the same worker thread, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}

		}
	}

	/**
	 * Returns null on any failure and leaves the reason in status, which onHandleIntent then
	 * copies into the not-loaded broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from just before the load. With a max age of one day (86,400,000
				// ms), a timestamp 90,000,000 ms old is STALE, and so is one 1,000 ms in the
				// future, since its age is −1,000.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.isFailed()) {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					playlist = null;
				} else {
					long age = now - loader.timestamp;
					// a positive max age rejects playlists that are too old or dated in the future
					if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// The playlist is read only after the freshness check passes.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy see this save; it skips the loader while status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Only an IOException falls through to the error status below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String oldPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it is when the broadcast goes out; filename and playlist id are
		// added only when non-null, so receivers must handle their absence.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(oldPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so readStatus sees each change as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF, status);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(STATUS_PREF)) {
				String statusName = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}
}
