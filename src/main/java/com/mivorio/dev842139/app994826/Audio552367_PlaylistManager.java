/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts and the static currentPlaylist. LOAD reads a file through a
 * PlaylistLoader, checks how old it is and publishes the result. EXPAND builds a larger playlist
 * from four string-array resources on top of currentPlaylist, and can then save it. SAVE writes
 * currentPlaylist to a file. Every step records its status in a volatile field and in private
 * SharedPreferences under "STATUS", so the static is* helpers can query it without a service
 * instance. CANCEL is caught in onStartCommand on the main thread, which flags the active loader
 * and builder while onHandleIntent is still busy.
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

public class Audio552367_PlaylistManager extends IntentService
{
	
	/**
	 * Matches the start of this class's action and broadcast names; the extra keys use a shorter
	 * prefix without the Audio552367 segment.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.";
	}

	/**
	 * Written by setStatus on the worker thread and read by onDestroy and the broadcast helpers,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Both loader and builder are replaced by the worker thread and cancelled from the main thread
	 * in onStartCommand or onDestroy, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by CANCEL and never reset in this instance, so every later LOAD or EXPAND handled by the
	 * same instance reports a cancel.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives a single service instance; LOAD and EXPAND replace it and
	 * SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	
	public Audio552367_PlaylistManager()
	{
		super("Audio552367_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING also counts as loading here, so callers treat an expansion as a load still in
	 * progress.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
	 * maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		final Intent intent = new Intent("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.action.LOAD", null, context, Audio552367_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
    public void onCreate()
    {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy()
	{
		// The loader is not flagged while status is SAVING, so a file write under way is not
		// marked cancelled on teardown.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isLoading() || loader.isSaving())
			{
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}

		if (builder != null)
		{
			if (builder.isPending() || builder.isRunning())
			{
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}

	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;

        // Persisted status lets callers without a service instance check progress; if the key is
        // absent the result is UNKNOWN, and a stored string that is not an enum name makes valueOf
        // throw IllegalArgumentException.
        final SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null && settings.contains("STATUS"))
		{
			String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			theStatus = PlaylistStatus.valueOf(statusString);
		}

		return theStatus;
	}

	private void saveStatus(final String name, PlaylistStatus status)
	{
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, String playlistID)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so receivers can tell a cancel from an error, for
		// example CANCELLED_LOADING against ERROR_LOADING.
		intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", filename);

		if (playlistID != null)
			intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.PLAYLIST_ID", playlistID);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread for each start before the intent is queued, so
		// CANCEL takes effect while onHandleIntent is still working on an earlier intent.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				
				if (builder != null)
				{
					builder.cancel();
				}
				
				stopSelf();
			}
		}

		// The super call still queues the CANCEL intent, and onHandleIntent ignores it when it
		// reaches the front of the queue.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default is one day.
				// createLoadIntent always passes 0.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once with ERROR_LOADING; the error
				// broadcast then carries no filename extra, or an empty one.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after load returns. A builder left over from an earlier EXPAND that
					// was cancelled, or an earlier CANCEL, also yields CANCELLED_LOADING here.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if ("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps the base playlist fixed for the whole expansion even if the
				// static field changes meanwhile.
				final Playlist theCurrentPlaylist = currentPlaylist;

				if (theCurrentPlaylist != null)
				{
					final String theCurrentPlaylistID = theCurrentPlaylist.id;
					// An absent resource-id extra gives 0, which is not a resolvable resource id.
					final int filesResID = intent.getIntExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID = intent.getIntExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID = intent.getIntExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING set to true and a filename other than the
					// empty string; a null filename passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, theCurrentPlaylist.id);
						return;
					}
					else
					{
						if (theCurrentPlaylist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								// Kept in the field rather than a local so that onStartCommand and
								// onDestroy can cancel it during addTracks or build.
								builder = new Playlist.PlaylistBuilder(theCurrentPlaylist.id, theCurrentPlaylist.title);
								if (builder != null)
								{
									final String files[] = resources.getStringArray(filesResID);
									final String titles[] = resources.getStringArray(titlesResID);
									final String descriptions[] = resources.getStringArray(descriptionsResID);
									final String trackTypes[] = resources.getStringArray(trackTypesResID);

									// Keep the image, author, description and link of the current playlist
	                    			builder.imageUrl = theCurrentPlaylist.imageUrl;
	                    			builder.author = theCurrentPlaylist.author;
	                    			builder.description = theCurrentPlaylist.description;
	                    			builder.link = theCurrentPlaylist.link;

	                    			// The four arrays are passed together to addTracks, and the
	                    			// new playlist keeps the id and title of the current one.
	                    			expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancel that arrives during addTracks or build still reports
					// CANCELLED_EXPANDING, even if a playlist was produced.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, theCurrentPlaylistID);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before currentPlaylist is replaced and the
							// PLAYLIST_EXPANDED broadcast goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
	                   			final Intent expandedIntent = new Intent();
	                   			expandedIntent.setAction("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}

							if (save)
							{
								// Runs after the EXPANDED broadcast, so status moves on from
								// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, theCurrentPlaylistID);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME");
				final Playlist theCurrentPlaylist = currentPlaylist;
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(theCurrentPlaylist, filename);
			}
			else if ("com.mivorio.dev842139.app994826.Audio552367.PlaylistManager.action.CANCEL".equals(action))
			{
				// This action is handled by onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only on the fresh path; otherwise it returns null and leaves STALE,
	 * CANCELLED_LOADING, ERROR_LOADING or NOT_FOUND in status for the caller to report.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before load, so time spent reading the file does not add to
				// the computed age.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);

				if ( !(loader.isCancelled() || loader.isFailed()) )
				{
					long ageMillis = loadTime - loader.timestamp;

					// Example: with a one-day limit of 86,400,000 ms and a file timestamp two days
					// old, ageMillis is 172,800,000, which is over the limit, so the result is
					// STALE. A timestamp in the future gives a negative age and is also STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                   		AudioService.onPlaylistLoaded(playlist);
					}
				}
				else
				{
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader used for loading, so a CANCEL during the write flags this one,
			// while onDestroy leaves it alone because status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * All status changes go through here, keeping the field and the stored value in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
}
