/*
 * Runs playlist jobs on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources and can then save it, and SAVE writes the current playlist to a file.
 * Each job records its progress in the volatile status field and in shared preferences, so other
 * components can poll it through the static isLoading, isSaving and isExpanding helpers, and
 * reports its outcome through local broadcasts. The static currentPlaylist links the jobs: a
 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it. A CANCEL intent is handled
 * on the main thread in onStartCommand, before queuing, by setting flags on the running loader or
 * expander that the worker checks once a step finishes.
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

public class Audio552360_PlaylistManager extends IntentService  {

    /**
     * Set in onCreate and used for every broadcast, so results are delivered only to receivers
     * registered with LocalBroadcastManager inside this app process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives the service instance, which stops once its queue is empty; it is
     * written by successful LOAD and EXPAND jobs and read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load or save and reached from onStartCommand and onDestroy on the main
	 * thread, so it is volatile like the expander below.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it to tell receivers which step ended the job.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds an explicit LOAD intent aimed at this service that carries the filename and a max age
     * of zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Creates an explicit intent
        Intent intent = new Intent("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.action.LOAD", null, context,
        		Audio552360_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. If the extra is absent,
        // onHandleIntent falls back to one day.
        long maxAgeMillis = 0;
        intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		return intent;
	};
    
	/**
	 * The system creates the service through this no-argument constructor; the string passed to
	 * super names the worker thread.
	 */
	public Audio552360_PlaylistManager () {
        super("Audio552360_PlaylistManager");
    }

	/**
	 * Returns null on cancel, loader failure, stale data or I/O error; each sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			
			try {
				// The time is taken before the load starts, so the age below is measured from the
				// start of the load, not from its end.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
                    // Cancellation is tested first, so a loader that is both cancelled and failed
                    // reports CANCELLED_LOADING.
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return playlist;
				}
				long timestamp = loader.timestamp;
				long ageMillis = now - timestamp;
				// With a one-day max of 86,400,000 ms, a timestamp 90,000,000 ms before now gives
				// an age above the max and returns STALE; a timestamp later than now gives a
				// negative age and is also STALE.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
					return playlist;
				} else {
					// The playlist is read only after the age check passes; AudioService is told
					// before onHandleIntent checks for cancellation or sends any broadcast.
					playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Hand the loaded playlist to AudioService
                    AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one because FileNotFoundException
                // is its subclass; a missing file sets NOT_FOUND and leaves the result null.
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

    /**
     * Writes the playlist through a new loader; a null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING and an error broadcast, while success sets SAVED and
     * broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the error status and error broadcast below from following a
                // successful save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Broadcasts

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.broadcast.PLAYLIST_SAVED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(resultIntent);
    }

    /**
     * The status name lets receivers tell a failed load, expand or save apart; filename and
     * playlist id are added only when non-null, so callers pass null for whichever one is not
     * known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(resultIntent);
    }
    
    // Shared preferences

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }
    
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = this.getSharedPreferences("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously and blocks until the write finishes; every caller of
				// setStatus runs inside onHandleIntent on the worker thread.
				editor.commit();
			}
		}
	}

    /**
     * Matches the start of the action and broadcast names used in this class, but not the extra
     * keys, which use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.";
    }

    /**
     * Reads the persisted status rather than the field, so it can be called from any component
     * with a context, even while no instance of the service is running; EXPANDING counts as
     * loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, so during an expand both isLoading and isSaving return true.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not the name of a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                String value = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other components replace the playlist that later EXPAND and SAVE jobs will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Overrides

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcaster is ready before
        // onHandleIntent sends anything.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Unless the playlist is being saved, mark an active
			// loader as cancelled
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the current status, provided it is
		// still pending or running.
		if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super below and queued, but onHandleIntent
                // has no branch for its action, so it is ignored there.
                stopSelf();
            }
		}

		return super.onStartCommand(intent, flags, startId);
	}

    @Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.action.LOAD".equals(action)) {

    			// LOADING is set before the filename is checked, so isLoading returns true for the
    			// whole job, including one that ends at once with an error.
    			setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME");
	    		long maxAgeMillis = intent.getLongExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

	    		Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Cancellation outranks a result: even when loadPlaylist returned a playlist
                    // and already told AudioService, a cancel reports CANCELLED_LOADING and the
                    // playlist is not stored.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {

                            // Broadcast that the playlist has loaded
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful load, so failed
                                // loads leave the previous playlist in place for EXPAND and SAVE.
                                currentPlaylist = playlist;
                                resultIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", filename);
                                resultIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(resultIntent);
                            }

                        } else {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers learn the reason from the status: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            resultIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS", status.name());
                            resultIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    }
                }
    		} else if ("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.action.EXPAND".equals(action)) {

    			setStatus(PlaylistStatus.EXPANDING);

                // Copying the static into a local keeps one playlist for the whole expand even if
                // setCurrentPlaylist or another job replaces currentPlaylist meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // An absent resource id defaults to 0, which Resources does not resolve, so
                    // getStringArray below would throw Resources.NotFoundException out of
                    // onHandleIntent.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TITLES_RES_ID", 0);
    			    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    			    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set it
                    // reaches savePlaylist, which rejects it with ERROR_SAVING; an empty filename
                    // turns saving off here.
                    final boolean saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                            && !"".equals(filename);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        // Breaking out of this block skips the build and leaves expandedPlaylist
                        // null, which is then reported as ERROR_EXPANDING.
                        expanderBlock:
                        {

                            if (resources == null) {
                                break expanderBlock;
                            }
                            // The builder is stored in the field before the build so a CANCEL
                            // handled on the main thread, or onDestroy, can reach it.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                            if (expander == null) {
                                break expanderBlock;
                            }

                            final String[] trackFilenames = resources.getStringArray(filesResId);
                            final String[] trackTitles = resources.getStringArray(titlesResId);
                            final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata is copied from the current playlist, while the tracks come
                            // only from the four resource arrays.
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.author = playlistToExpand.author;
                            expander.link = playlistToExpand.link;
                            expander.description = playlistToExpand.description;
                            expandedPlaylist = expander
                                    .addTracks(trackFilenames, trackTitles, trackDescriptions, trackTypes)
                                    .build();
                        }
                    }

                    // A cancel that arrives during the build is reported here
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // EXPANDED is set before AudioService is told and before the
                            // broadcast; if saving follows, the status moves on to SAVING and then
                            // SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Tell AudioService the playlist has been expanded
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Now broadcast that the playlist has expanded
                            if (expandedPlaylist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing currentPlaylist means a later SAVE job writes the
                                // expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                resultIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcaster.sendBroadcast(resultIntent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report, so
                    // both are left out of the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
    		} else if ("com.mivorio.dev842139.app994826.Audio552360.PlaylistManager.action.SAVE".equals(action)) {

    			setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
    		}
    	}
    }
}
