/*
 * An IntentService that loads, expands and saves playlists on its worker thread in answer to LOAD,
 * EXPAND and SAVE intents, and reports each outcome as a local broadcast. The static
 * currentPlaylist is shared state: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE
 * read it, so EXPAND needs an earlier successful LOAD or a setCurrentPlaylist call. Each status
 * change is written both to a field and to a private preferences file under "STATUS", and the
 * static isLoading, isSaving and isExpanding checks read it back from that file. CANCEL is handled
 * in onStartCommand on the main thread, so it can flag a loader or expander that onHandleIntent is
 * still running.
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

public class Audio552358_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives any one service instance and is seen by getCurrentPlaylist callers for
   * as long as the process lives.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing in this class resets it to false.
   */
  private volatile boolean cancelled;
  /**
   * Both workers are created on the worker thread but cancelled from onStartCommand or onDestroy
   * on the main thread, so they are volatile.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * sendErrorBroadcast copies this value into its STATUS extra, so callers set the status before
   * they broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio552358_PlaylistManager()
  {
    super("Audio552358_PlaylistManager");
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.";
  }
  
  /**
   * Returns UNKNOWN when the file has no "STATUS" key; a stored string that names no constant
   * makes valueOf throw IllegalArgumentException.
   */
  private static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus result = defaultStatus;
    if (preferences != null)
    {
      boolean hasStatus = preferences.contains("STATUS");
      result = defaultStatus;
      if (hasStatus) {
        result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }
  
  /**
   * On success the status becomes SAVED and PLAYLIST_SAVED is sent; a null playlist, a null or
   * empty name, or an IOException gives ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      sendSavedBroadcast(fileName);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(fileName, null);
    }
  }
  
  /**
   * The FILENAME and PLAYLIST_ID extras are added only when non-null, so receivers must treat both
   * as optional.
   */
  private void sendErrorBroadcast(String fileName, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcast);
  }
  
  private void sendSavedBroadcast(String fileName)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * Builds an explicit intent that names this class and carries the LOAD action.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.action.LOAD", null, context, Audio552358_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", fileName);
    // Max age 0 disables the staleness check. A LOAD intent without this extra defaults to one day.
    intent.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Reads the persisted status rather than the field, so it answers from any context even when no
   * instance is running.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    if (readStatus(wrapper) == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = readStatus(wrapper);
    if ((storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  /**
   * EXPANDING also counts as saving here, since an expansion may end with a save.
   */
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = readStatus(wrapper);
    if ((storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns a playlist only on the FRESH path; every other path sets a status that explains the
   * null: STALE, CANCELLED_LOADING, ERROR_LOADING or NOT_FOUND.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = this.loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The clock is read before the load, so the time spent reading the file does not count
        // toward the playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // Example: with a maxAge of one day, a file stamped two hours before now is FRESH. A file
          // stamped after now is STALE.
          long age = now - this.loader.timestamp;
          // a positive max age rejects playlists that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // AudioService is told of the playlist here, before onHandleIntent stores it as current
          // and broadcasts PLAYLIST_LOADED.
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else
        {
          setStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // This catch must come before the IOException one, because FileNotFoundException is its
        // subclass and the reverse order would not compile.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * The field serves this instance's broadcasts, and the preferences copy serves the static
   * checks.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    storeStatus("STATUS", newStatus);
  }
  
  private void storeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status is on disk before the next step of the
        // worker thread.
        editor.commit();
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every send goes through this manager; onCreate runs before any intent is handled, so it is
    // set in time.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is flagged as cancelled only while the status is not SAVING, so a save already
    // under way goes on to completion.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
    {
      this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME");
      // A missing extra means a one-day limit; createLoadIntent passes 0 to turn the check off.
      long maxAge = intent.getLongExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // A cancel that arrives during the load overrides whatever status loadPlaylist set, even
      // FRESH.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendErrorBroadcast(fileName, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The current playlist is replaced before the broadcast, so receivers that call
          // getCurrentPlaylist see the new one.
          currentPlaylist = playlist;
          broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", fileName);
          broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }
        return;
      }
      // The STATUS extra gives the reason for the failure, e.g. STALE or NOT_FOUND.
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.STATUS", this.status.name());
      broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(broadcast);
      return;
    }
    if ("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on whatever playlist is current; with none, it fails at once with
      // ERROR_EXPANDING.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      String playlistId = source.id;
      // Each of the four extras must name a string-array resource, since the default 0 names none
      // and getStringArray would throw.
      int filesResId = intent.getIntExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding;
      // A null fileName passes this test; savePlaylist then rejects it with ERROR_SAVING after the
      // expansion succeeds.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      } else {
        saveAfterExpanding = false;
      }
      Playlist expanded;
      // This catches a CANCEL that arrived before the build began.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, source.id);
        return;
      }
      else if (source != null)
      {
        Resources resources = getResources();
        expanded = null;
        if (resources != null)
        {
          // The builder copies the source's id, title, image URL, author, description and link,
          // then adds tracks from the four arrays.
          this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder builder = this.expander;
            builder.imageUrl = source.imageUrl;
            builder.author = source.author;
            builder.description = source.description;
            builder.link = source.link;
            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      else
      {
        expanded = null;
      }
      // This catches a cancel that onStartCommand sent to the expander while it was building.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendErrorBroadcast(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        // Order matters here: the status becomes EXPANDED, AudioService is told, the current
        // playlist is replaced and broadcast, and only then does the optional save send its own
        // broadcasts.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          broadcast.putExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }
        if (saveAfterExpanding) {
          savePlaylist(expanded, fileName);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, playlistId);
      }
    }
    else
    {
      if ("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves the current playlist; if there is none, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev842139.app994826.PlaylistManager.extra.FILENAME"));
        return;
      }
      "com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.action.CANCEL".equals(action);
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread while the worker may be inside onHandleIntent, so the flags
    // take effect at once; the CANCEL intent is still queued by the superclass, and onHandleIntent
    // ignores it.
    if ((intent != null) && ("com.mivorio.dev842139.app994826.Audio552358.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
      {
        this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
