/*
 * Audio playback service built on AudioService, adding its own action strings, notification id and
 * style, and audio-focus handling. onStartCommand routes each incoming intent by its action to a
 * playback call, and a PLAY while already playing first seeks to zero so the sound restarts. Focus
 * is requested and abandoned through audioFocusHelper, using one cached AudioFocusRequest on API
 * 26 and later and stream focus on older releases, with the audioFocus field recording the
 * outcome. A receiver registered in onCreate and unregistered in onDestroy turns becoming-noisy
 * broadcasts, such as headphones being unplugged, into a pause.
 */
package com.mivorio.dev842139.app994826;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	protected AudioFocusRequest audioFocusRequest = null;
	
	@Override
	final void handlePlay(Intent intent)
	{
		// restart the sound from the beginning if it is already playing
		if (playbackState == PlaybackState.Playing && player != null && player.supports(AudioPlayer.Capability.SEEK_TO))
		{
			player.seekTo(0);
		}
		
		super.handlePlay(intent);
	}

    @Override
    protected final void onPositionUpdate(String uri, long position)
    {
    }

    @Override
    final int getNotificationId()
    {
        return 1;
    }

    @Override
    protected final void onStatusChanged(String text)
    {
    }

    @Override
    final int getNotificationStyle()
    {
        return 2;
    }

    @Override
    public final String getPlayAction()
    {
        return "com.mivorio.dev842139.app994826.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.mivorio.dev842139.app994826.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.mivorio.dev842139.app994826.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction()
    {
        return "com.mivorio.dev842139.app994826.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction()
    {
        return "com.mivorio.dev842139.app994826.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest()
    {
		// Built once and cached, so request and abandon calls pass the same object, which is how
		// AudioManager pairs a release with its grant. AUDIOFOCUS_GAIN asks for long-term focus,
		// delayed grants are accepted, and pausing when ducked routes duck events to the listener
		// instead of lowering volume automatically.
		if (audioFocusRequest == null)
		{
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
									.setAudioAttributes(getAudioAttributes())
									.setAcceptsDelayedFocusGain(true)
									.setWillPauseWhenDucked(true)
									.setOnAudioFocusChangeListener(audioFocusHelper)
									.build();
		}
		
		return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus()
    {
        // AudioFocusRequest exists only from API 26, so older releases fall back to stream-based
        // focus.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
	        // audioFocus moves to NO_FOCUS only when the helper reports success; a failed abandon
	        // leaves it FOCUSED.
	        if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest()))
	        {
	            audioFocus = AudioFocus.NO_FOCUS;
	        }
        }
        else
        {
	        if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonStreamFocus())
	        {
	            audioFocus = AudioFocus.NO_FOCUS;
	        }
        }
    }
    
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		public final void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
				// onStartCommand is called directly rather than through startService, so the pause
				// runs at once on the receiver's thread via the pause(true) branch.
				pauseIntent.putExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, true);
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

    @Override
    protected final void onPlaybackStarted()
    {
    }

    @Override
    protected final void onPlaybackPaused()
    {
    }

    @Override
    protected final void onPlaybackStopped()
    {
    }

    @Override
    protected final void onPlaybackCompleted()
    {
    }

    @Override
    final void requestAudioFocus()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
	        // Requests only when not already focused, so repeated play calls don't stack focus
	        // requests.
	        if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest()))
	        {
	            audioFocus = AudioFocus.FOCUSED;
	        }
        }
        else
        {
			if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestStreamFocus(AudioManager.STREAM_MUSIC))
			{
				audioFocus = AudioFocus.FOCUSED;
			}
        }
    }

	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder wrapping this service instance.
		return new ServiceBinder<SoundboardService>(this);
	}

	public void onCreate()
	{
		super.onCreate();
		
		try
		{
			// Registered on the application context so it can be removed from that same context in
			// onDestroy; any failure is swallowed and the service then runs without noisy
			// handling.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (Exception e)
		{
		}
	}

	public void onDestroy()
	{
		super.onDestroy();
		
		try
		{
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Marks playback as Playing, then shows a notification reading the now-playing text followed
	 * by the localized playing label in parentheses.
	 */
	public void onPrepared(MediaPlayer mp)
	{
		setPlaybackState(PlaybackState.Playing);
		
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		
		showNotification();
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Each constant is on the left of equals, so a null action matches no branch; unknown
			// actions fall through to the return.
			if (getPlayAction().equals(action))
			{
				handlePlay(intent);
			}
			else if (getPauseAction().equals(action))
			{
				pause(true);
			}
			else if (getNextAction().equals(action))
			{
				skip();
			}
			else if (getStopAction().equals(action))
			{
				stop();
			}
			else if (getPreviousAction().equals(action))
			{
				rewind();
			}
			else if ("com.mivorio.dev842139.app994826.soundboard.action.URL".equals(action))
			{
				openUrl(intent);
			}
			else if ("com.mivorio.dev842139.app994826.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("com.mivorio.dev842139.app994826.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				playIfPaused(intent);
			}
		}

		// Not sticky: if the process is killed, the system does not recreate the service until a
		// new start command arrives.
		return Service.START_NOT_STICKY;
	}
}
