/*
 * Runs playlist work (load from a file, expand with tracks from resource arrays, save to a file)
 * on the IntentService worker thread, while a cancel action is handled at once on the main thread
 * in onStartCommand. Actions share the static loadedPlaylist: a load or an expand stores its
 * result there, and expand and save read from it, so expand and save depend on an earlier load,
 * expand or setLoadedPlaylist. Every status change is written both to a field and to private
 * SharedPreferences, so other components can query progress through the static is* methods.
 * Outcomes are reported as local broadcasts carrying the filename, playlist id and status.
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

public class Audio552371_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and carries a playlist from one intent to the
	 * next.
	 */
	private static Playlist loadedPlaylist; // cached playlist
	
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every load and save, so a cancel only reaches the loader of the current file
	 * operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast read this field,
	 * so status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
		
	public Audio552371_PlaylistManager() {
		super("Audio552371_PlaylistManager");
	}
	
	/**
	 * Passing a max age of 0 turns off the staleness check in loadPlaylist, which only applies
	 * when the limit is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent("com.mivorio.dev842139.app994826.Audio552371.PlaylistManager.action.LOAD", null, context, Audio552371_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
	 * methods return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper){
		PlaylistStatus ps = readStatus(contextWrapper);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper){
		PlaylistStatus ps = readStatus(contextWrapper);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored text is always written by
	 * saveStatus from name(), so valueOf maps it back to the same constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String SETTINGS_KEY = "com.mivorio.dev842139.app994826.Audio552371.PlaylistManager";
		SharedPreferences preferences = contextWrapper.getSharedPreferences(SETTINGS_KEY, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")){
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper){
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	public static String getPrefix(){
		return "com.mivorio.dev842139.app994826.Audio552371.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist){
		loadedPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager
		                                    .getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if (intent != null){
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app994826.Audio552371.PlaylistManager.action.CANCEL".equals(action)){
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				if (builder != null) builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app994826.Audio552371.PlaylistManager.action.LOAD".equals(action)) {
				// The status becomes LOADING before the filename is checked, so a missing filename
				// passes through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit is one day.
				long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)){
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even when a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null){
						if (playlist != null) {
							Intent broadcast = new Intent();
					        broadcast.setAction("com.mivorio.dev842139.app994826.Audio552371.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // The cache is filled before the broadcast is sent, so receivers can
					        // fetch the playlist with getLoadedPlaylist.
					        loadedPlaylist = playlist; // cache to enable next action to determine Playlist
					        broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", filename);
					        broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
				        broadcast.setAction("com.mivorio.dev842139.app994826.Audio552371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
				        broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS", status.name());
				        broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", filename);
				        localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev842139.app994826.Audio552371.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the source fixed even if the static cache is replaced while
				// building.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					String playlistID = sourcePlaylist.id;
					Playlist targetPlaylist = null;
					// Each id defaults to 0 when its extra is absent, and every one is passed to
					// getStringArray, so all four extras must name string-array resources.
					int filesResID = intent.getIntExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME");
					// Only an empty string is excluded here. A null filename with the save flag
					// still gives true, and savePlaylist then ends with ERROR_SAVING.
					boolean saveIt = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrives before building starts returns early, without building
					// or broadcasting an expansion.
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id); 
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
					
							if (builder != null ) {
								String files[] = resources.getStringArray(filesResID);
								String titles[] = resources.getStringArray(titlesResID);
								String descriptions[] = resources.getStringArray(descriptionsResID);
								String trackTypes[] = resources.getStringArray(trackTypesResID);
								builder.imageUrl = sourcePlaylist.imageUrl;
								builder.author = sourcePlaylist.author;
								builder.description = sourcePlaylist.description;
								builder.link = sourcePlaylist.link;
								// The four arrays go in together. The new playlist keeps the id
								// and title of the source, and the image, author, description and
								// link are copied from it.
								targetPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder is checked before the result, so a partly built playlist
					// is never reported.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID); 
					} else if (targetPlaylist != null) {
						// AudioService is told first, then the cache is replaced and receivers are
						// informed. The optional save afterwards moves the status on to SAVING and
						// then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(targetPlaylist);
						if (targetPlaylist != null) {
							Intent broadcast = new Intent();
					        broadcast.setAction("com.mivorio.dev842139.app994826.Audio552371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        loadedPlaylist = targetPlaylist; // cache to enable next action
					        broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.PLAYLIST_ID", targetPlaylist.id);
					        localBroadcastManager.sendBroadcast(broadcast);
						}
						if (saveIt) savePlaylist(targetPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID); 
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev842139.app994826.Audio552371.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME");
				// Saves whatever is cached; with no cached playlist, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.mivorio.dev842139.app994826.Audio552371.PlaylistManager.action.CANCEL".equals(action)){
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null unless the file loads and is fresh. The time is read before load, so the age is
	 * measured from the start of the load. Example: with a one-day limit of 86,400,000 ms and a
	 * timestamp 90,000,000 ms old, the age is over the limit, the status becomes STALE and null is
	 * returned. A timestamp in the future gives a negative age and is also STALE. A limit of 0 or
	 * less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try {
				long systemTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()){
					long ageMilliseconds = systemTime - loader.timestamp;
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)){
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					// The status tells a cancel apart from a failure so that the caller can report
					// each one differently.
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field lets a cancel in onStartCommand set its
			// state.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null){
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Sent only after save returns without throwing, and after SAVED has been
					// stored.
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Every status change goes through here so that the field and the stored value stay the same.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status){
		final String SETTINGS_KEY = "com.mivorio.dev842139.app994826.Audio552371.PlaylistManager";
		SharedPreferences preferences = getSharedPreferences(SETTINGS_KEY, MODE_PRIVATE);
		if (preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null){
				editor.putString(key, status.name());
				// commit writes at once and blocks, so the status is already stored before the
				// broadcast that follows, and readStatus in a receiver sees it.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename){
		Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev842139.app994826.Audio552371.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistID){
		Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev842139.app994826.Audio552371.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS", status.name());
        // The filename and id extras are added only when present; the status is always included.
        if (filename != null) broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null) broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        localBroadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so a save that is still in progress
		// is not cancelled on destroy. A pending or running builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING){
			if (loader != null && (loader.isLoading() || loader.isSaving())){
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())){
			builder.cancel(); 
		}
		super.onDestroy();
	}
}
