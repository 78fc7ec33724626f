/*
 * Runs audio playback as a started and bound service. Requests arrive as actions in onStartCommand
 * and go to handlePlay, pause, stop, skip and rewind. prepare builds a fresh AudioPlayer for the
 * chosen track, whose callbacks come back through onPrepared, onTrackCompleted and onPlayerError.
 * Every state change passes through setPlaybackState, which mirrors it into the playlist,
 * broadcasts it and shows or updates the notification. A static weak reference lets playlist
 * managers reach the running instance, and their callbacks are posted to the main thread before
 * they touch fields.
 */
package com.mivorio.dev842139.app994826;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist's tracks (assets from assets/<folder>/<uri>, URLs otherwise, or the file the
 * audio cache holds for one) through MediaPlayer. Clients bind to read its state and hand it a
 * playlist, then start it with the action strings; it reports through local broadcasts and shows
 * a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	enum AudioFocus
	{
		FOCUSED, NO_FOCUS
	}

	static final String PREFIX = "com.mivorio.dev842139.app994826.";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";
	private static final String CHANNEL_ID = "audio_playback";

	/**
	 * Weak, so the static field does not keep a destroyed service alive; onCreate replaces it and
	 * onDestroy clears it.
	 */
	private static WeakReference<AudioService> runningService = new WeakReference<AudioService>(null);

	PlaybackState playbackState = PlaybackState.Stopped;
	AudioPlayer player;
	AudioFocus audioFocus = AudioFocus.NO_FOCUS;
	AudioFocusHelper audioFocusHelper;
	/** Track played when a PLAY request names none and the playlist has no current track */
	int startIndex;

	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private int playerType;
	private boolean autoStart;
	/** The current track is read from the network */
	private boolean streaming;
	/**
	 * Uri and position saved by stop from a prepared player; prepare resumes from them only when
	 * autoStart is set and the same uri is played again.
	 */
	private String stoppedUri;
	private int stoppedPosition;
	/**
	 * A PLAY request waiting for another playlist to load; onPlaylistLoaded replays it and
	 * onPlaylistExpanded drops it.
	 */
	private Intent pendingPlay;
	private AudioFocusRequest focusRequest;
	private String notificationText = "";
	/**
	 * True between a startForeground call and the next stop; updateNotification redraws only while
	 * it is set.
	 */
	private boolean notificationShown;
	private Handler handler;

	static AudioService getRunningService()
	{
		return runningService.get();
	}

	/**
	 * A playlist manager loaded a playlist (on its worker thread): a PLAY request that waits for
	 * that playlist plays now.
	 */
	static void onPlaylistLoaded(final Playlist loaded)
	{
		final AudioService service = runningService.get();
		if (service != null && loaded != null)
		{
			// Posted to the main looper because the loader calls in from its own thread, while
			// requests and player callbacks use these fields on the main thread.
			service.handler.post(new Runnable()
			{
				public void run()
				{
					Intent request = service.pendingPlay;
					// The request is replayed only if it is still pending and names the loaded
					// playlist's id; a load of any other playlist leaves it waiting.
					if (request != null && loaded.id != null && loaded.id.equals(request.getStringExtra(EXTRA_PLAYLIST_ID)))
					{
						service.pendingPlay = null;
						service.setPlaylist(loaded);
						service.handlePlay(request);
					}
				}
			});
		}
	}

	/**
	 * A playlist manager rebuilt the given playlist: a PLAY request still waiting for its saved file
	 * is dropped, since the screen hands the rebuilt list over itself.
	 */
	static void onPlaylistExpanded(final Playlist source)
	{
		final AudioService service = runningService.get();
		if (service != null && source != null)
		{
			service.handler.post(new Runnable()
			{
				public void run()
				{
					Intent request = service.pendingPlay;
					if (request != null && source.id != null && source.id.equals(request.getStringExtra(EXTRA_PLAYLIST_ID)))
					{
						service.pendingPlay = null;
					}
				}
			});
		}
	}

	public String getPlayAction()
	{
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction()
	{
		return PREFIX + "audio.action.NEXT";
	}

	public String getPreviousAction()
	{
		return PREFIX + "audio.action.PREVIOUS";
	}

	Playlist getPlaylist()
	{
		return playlist;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/**
	 * When set, a track played again after stop() continues where it was stopped.
	 */
	void setAutoStart(boolean resume)
	{
		autoStart = resume;
	}

	PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	String getNowPlayingText()
	{
		return nowPlayingText;
	}

	AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * A track is prepared (playing or paused).
	 */
	boolean hasTrack()
	{
		return player != null && player.isPrepared();
	}

	boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	/**
	 * A track plays from the network (a live stream, or a remote file the cache does not hold).
	 */
	boolean isStreaming()
	{
		return isPlaying() && streaming;
	}

	/**
	 * Position in ms, -1 when no track is prepared.
	 */
	int getPosition()
	{
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/**
	 * Duration in ms, -1 when unknown (nothing prepared, or a live stream).
	 */
	int getDuration()
	{
		return hasTrack() ? player.getDuration() : -1;
	}

	void seekTo(int position)
	{
		if (hasTrack() && player.supports(AudioPlayer.Capability.SEEK_TO))
		{
			player.seekTo(position);
			onPositionUpdate(currentItem.uri, position);
		}
	}

	Playlist.ShuffleMode getShuffleMode()
	{
		// With a playlist set, its own modes win; the service fields only serve while there is
		// none.
		return (playlist != null) ? playlist.shuffleMode : shuffleMode;
	}

	Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : repeatMode;
	}

	void setRepeatMode(Playlist.RepeatMode mode)
	{
		repeatMode = mode;
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	AudioFocusRequest getAudioFocusRequest()
	{
		// Built once and cached, so the abandon call passes the same request object that the grant
		// used.
		if (focusRequest == null)
		{
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}
		return focusRequest;
	}

	void requestAudioFocus()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Both branches skip the call while focus is already held, so repeated plays send one
			// request; the field changes only on a granted reply.
			if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest()))
			{
				audioFocus = AudioFocus.FOCUSED;
			}
		}
		else if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestStreamFocus(AudioManager.STREAM_MUSIC))
		{
			audioFocus = AudioFocus.FOCUSED;
		}
	}

	void abandonAudioFocus()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest()))
			{
				audioFocus = AudioFocus.NO_FOCUS;
			}
		}
		else if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonStreamFocus())
		{
			audioFocus = AudioFocus.NO_FOCUS;
		}
	}

	/**
	 * Plays track TRACK_INDEX of the playlist (without one: the current track, else startIndex).
	 * The track already loaded resumes when paused and keeps playing when playing; either way its
	 * title and state are reported, for the screen whose list now plays it. A request naming
	 * another playlist (PLAYLIST_ID) first sends its PLAYLIST_LOAD_INTENT and waits for the load.
	 */
	void handlePlay(Intent intent)
	{
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Only a request naming a playlist other than the current one takes this path; one without
		// PLAYLIST_ID plays from whatever playlist is set.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			try
			{
				if (loadIntent == null)
				{
					// A missing load intent is treated like a canceled one, so both end in the
					// empty-playlist error and nothing waits.
					throw new PendingIntent.CanceledException("No playlist to load");
				}
				loadIntent.send();
				// Stored only after send succeeded; the actual play happens later in
				// onPlaylistLoaded.
				pendingPlay = intent;
				String title = intent.getStringExtra(EXTRA_TITLE);
				if (title != null)
				{
					setNowPlayingText(title);
				}
			}
			catch (PendingIntent.CanceledException e)
			{
				sendError(getString(R.string.audio_error_empty_playlist));
			}
			return;
		}
		if (playlist == null || playlist.size() == 0)
		{
			sendError(getString(R.string.audio_error_empty_playlist));
			return;
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (index == -1)
		{
			// Example: with no TRACK_INDEX, no current track and startIndex 3, track 3 plays; if
			// the current index is 5, track 5 plays instead.
			index = (playlist.getCurrentIndex() != -1) ? playlist.getCurrentIndex() : startIndex;
		}
		if (!playlist.isValidIndex(index))
		{
			sendError(getString(R.string.audio_error_bad_track_index, index));
			return;
		}
		// A rejected index returned above without touching the playlist; an accepted one becomes
		// current even when no new track is prepared below.
		playlist.setCurrentIndex(index);
		if (player != null && playlist.getItem(index).isSameTrack(currentItem))
		{
			setNowPlayingText(playlist.getItem(index).title);
			if (playbackState == PlaybackState.Paused)
			{
				resume();
			}
			else
			{
				// Re-sending the unchanged state lets a screen that just handed over its list
				// learn it without a new track.
				setPlaybackState(playbackState);
			}
			return;
		}
		prepare(playlist.getItem(index));
	}

	private void prepare(AudioItem item)
	{
		// The old player is released first, so any late callback from it fails the service.player
		// check in AudioPlayer.
		releasePlayer();
		currentItem = item;
		setNowPlayingText(item.title);
		setPlaybackState(PlaybackState.Preparing);
		sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		requestAudioFocus();
		player = new AudioPlayer(this, item.type.isLiveStream());
		// Example: stop saved uri x at 42000 ms; with autoStart set, playing x again starts at
		// 42000 ms, while any other uri starts at 0.
		if (autoStart && item.uri != null && item.uri.equals(stoppedUri))
		{
			player.startPosition = stoppedPosition;
		}
		// A downloadable track plays from the file the cache holds, else from its URL.
		AudioCacheService cache = AudioCacheService.getRunningService();
		String cached = (item.isDownloadable() && cache != null && cache.isCached(item.uri)) ? cache.getPath(item.uri) : "";
		// Assets never stream; any other track streams unless the cache gave a path to an existing
		// file, so live streams and uncached files open their URL.
		streaming = !item.isAsset() && !new File(cached).isFile();
		try
		{
			if (item.isAsset())
			{
				String folder = (playlist != null) ? playlist.folder : null;
				// Asset uris are relative to the playlist folder: folder music and uri a.mp3 open
				// music/a.mp3, and without a folder the uri is used as is.
				String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
				player.open(getAssets().openFd(path));
			}
			else
			{
				player.open(streaming ? item.uri : cached);
			}
		}
		catch (Exception e)
		{
			// Any open failure, including a missing asset, stops playback, which releases the new
			// player and gives up focus, before the error is reported.
			stop();
			sendError(getString(R.string.audio_error_cannot_play, item.title));
		}
	}

	private void resume()
	{
		requestAudioFocus();
		player.start();
		setPlaybackState(PlaybackState.Playing);
	}

	/**
	 * Pauses playback; a track still preparing is dropped. While stopped, the stopped state is
	 * reported again unless ignoreIfStopped.
	 */
	void pause(boolean ignoreIfStopped)
	{
		if (playbackState == PlaybackState.Playing && player != null)
		{
			player.pause();
			setPlaybackState(PlaybackState.Paused);
			// The position is broadcast after pausing so screens show where playback halted.
			onPositionUpdate(currentItem.uri, player.getCurrentPosition());
		}
		else if (playbackState == PlaybackState.Preparing)
		{
			// Stopping while preparing saves no resume position, because stop records one only
			// from a prepared player.
			stop();
		}
		else if (playbackState == PlaybackState.Stopped && !ignoreIfStopped)
		{
			sendState();
		}
	}

	void pauseIfPlaying()
	{
		if (playbackState == PlaybackState.Playing)
		{
			pause(true);
		}
	}

	void playIfPaused(Intent intent)
	{
		if (playbackState == PlaybackState.Paused && player != null)
		{
			resume();
		}
	}

	void stop()
	{
		// The resume point must be read before releasePlayer, after which the player is gone.
		if (player != null && currentItem != null && player.isPrepared())
		{
			stoppedUri = currentItem.uri;
			stoppedPosition = player.getCurrentPosition();
		}
		releasePlayer();
		// The notification leaves with the foreground state; notificationShown is reset so later
		// text updates do not bring it back until playback starts again.
		stopForeground(true);
		notificationShown = false;
		abandonAudioFocus();
		setPlaybackState(PlaybackState.Stopped);
	}

	/**
	 * Next track; past the last one (without ALL_TRACKS) playback stops.
	 */
	void skip()
	{
		if (playlist == null || playlist.size() == 0)
		{
			sendError(getString(R.string.audio_error_empty_playlist));
		}
		else if (playlist.advance(Playlist.AdvanceMode.MANUAL))
		{
			prepare(playlist.getCurrentItem());
		}
		else
		{
			stop();
		}
	}

	/**
	 * Previous track.
	 */
	void rewind()
	{
		// A null playlist and a failed step back both report the empty-playlist error, and the
		// current track keeps playing.
		if (playlist == null || !playlist.previous())
		{
			sendError(getString(R.string.audio_error_empty_playlist));
			return;
		}
		prepare(playlist.getCurrentItem());
	}

	/**
	 * Plays the intent's data URL on its own, outside the playlist (title: the TITLE extra).
	 */
	void openUrl(Intent intent)
	{
		Uri data = intent.getData();
		if (data == null)
		{
			sendError(getString(R.string.audio_error_cannot_play, ""));
			return;
		}
		String title = intent.getStringExtra(EXTRA_TITLE);
		// The item is a FILE track, so prepare plays it from the cache when the cache holds its
		// URL; the playlist's current index is left as it was.
		prepare(new AudioItem(data.toString(), (title != null) ? title : data.toString(), "", AudioItem.TrackType.FILE));
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		setPlaybackState(PlaybackState.Playing);
	}

	/**
	 * The current track ended: the completion hook may start another one, else playback stops.
	 */
	void onTrackCompleted()
	{
		// Kept to tell afterwards whether the hook prepared a new player; if it did, player no
		// longer equals finished and playback must not be stopped.
		AudioPlayer finished = player;
		onPlaybackCompleted();
		if (player == finished)
		{
			stop();
		}
	}

	void onPlayerError(int what, int extra)
	{
		// Read before stop so the message names the track that failed.
		String title = (currentItem != null) ? currentItem.title : "";
		stop();
		sendError(getString(R.string.audio_error_cannot_play, title));
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	void setPlaybackState(PlaybackState state)
	{
		// Every state change goes through here, so the field, the playlist's copy and the
		// broadcast agree before the hooks below adjust the notification.
		playbackState = state;
		if (playlist != null)
		{
			playlist.playbackState = state;
		}
		sendState();
		if (state == PlaybackState.Playing)
		{
			onPlaybackStarted();
		}
		else if (state == PlaybackState.Paused)
		{
			onPlaybackPaused();
		}
		else if (state == PlaybackState.Stopped)
		{
			onPlaybackStopped();
		}
	}

	private void sendState()
	{
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, playbackState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendLocalBroadcast(intent);
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = (text != null) ? text : "";
		onStatusChanged(nowPlayingText);
	}

	private void sendError(String message)
	{
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendLocalBroadcast(intent);
	}

	private void sendLocalBroadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Reports the playing position (ms) of the track at uri.
	 */
	protected void onPositionUpdate(String uri, long position)
	{
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		// Narrowed to int for the extra; an int holds about 24.8 days in ms.
		intent.putExtra(EXTRA_SEEK_POSITION, (int) position);
		sendLocalBroadcast(intent);
	}

	/**
	 * Reports a new now-playing text.
	 */
	protected void onStatusChanged(String text)
	{
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		sendLocalBroadcast(intent);
	}

	protected void onPlaybackStarted()
	{
		// Playing both updates the text and shows the notification, which is what puts the service
		// in the foreground.
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		showNotification();
	}

	protected void onPlaybackPaused()
	{
		// Paused only changes the text; a shown notification stays, and so does the foreground
		// state.
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_paused) + ")");
	}

	protected void onPlaybackStopped()
	{
	}

	/**
	 * Moves on per the repeat and shuffle modes once a playlist track ends.
	 */
	protected void onPlaybackCompleted()
	{
		// Advances only when the finished item is still the playlist's current one, so a track
		// opened by openUrl ends with a stop instead.
		if (playlist != null && AudioItem.areSameTrack(currentItem, playlist.getCurrentItem()) && playlist.advance(Playlist.AdvanceMode.AUTOMATIC))
		{
			prepare(playlist.getCurrentItem());
		}
	}

	int getNotificationId()
	{
		return 2;
	}

	/**
	 * 1: the notification offers a stop button; 2: text only.
	 */
	int getNotificationStyle()
	{
		return 1;
	}

	void updateNotification(String text)
	{
		notificationText = text;
		// Text set while no notification is shown is kept for the next showNotification.
		if (notificationShown)
		{
			showNotification();
		}
	}

	/**
	 * Shows the notification and keeps the service in the foreground while it is shown. A tap opens
	 * the screen that owns the playlist (its id is the screen's class name).
	 */
	void showNotification()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Creating a channel with an id that already exists adds no second channel, so this
			// runs on every show.
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(notificationText)
				.setOngoing(true);
		if (playlist != null && playlist.id != null)
		{
			// playlist.id is used as an activity class name in this package; the tap target is set
			// only when that class resolves.
			Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			if (getPackageManager().resolveActivity(open, 0) != null)
			{
				builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}
		if (getNotificationStyle() == 1)
		{
			Intent stop = new Intent(getStopAction(), null, this, getClass());
			builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop),
					PendingIntent.getService(this, 0, stop, 0));
		}
		// startForeground with the same id replaces the shown notification, so each update redraws
		// it in place.
		startForeground(getNotificationId(), builder.build());
		notificationShown = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (getPlayAction().equals(action))
			{
				handlePlay(intent);
			}
			else if (getPauseAction().equals(action))
			{
				pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
			}
			else if (getStopAction().equals(action))
			{
				stop();
			}
			else if (getNextAction().equals(action))
			{
				skip();
			}
			else if (getPreviousAction().equals(action))
			{
				rewind();
			}
		}
		// Not sticky: if the system kills the service, it is not recreated just to receive a null
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		audioFocusHelper = new AudioFocusHelper(this);
		// Registered only after the handler exists, since the static playlist callbacks post to
		// it.
		runningService = new WeakReference<AudioService>(this);
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		abandonAudioFocus();
		// Cleared only if it still points here, so a newer instance registered in its own onCreate
		// stays reachable.
		if (runningService.get() == this)
		{
			runningService.clear();
		}
		super.onDestroy();
	}
}
