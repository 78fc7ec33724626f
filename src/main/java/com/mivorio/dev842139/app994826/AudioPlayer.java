/*
 * Wraps one MediaPlayer for a single track. The service creates one per track and opens it from an
 * asset descriptor or a URL, and preparation runs asynchronously. onPrepared then seeks to
 * startPosition when set, starts playback and tells the service. Each callback first checks that
 * the service's player field still points to this instance, so events from a player already
 * replaced are ignored. Until prepared, position and duration read as -1 and seeks are dropped.
 */
package com.mivorio.dev842139.app994826;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/**
 * One MediaPlayer playing one track for the audio service. It starts itself once prepared, then
 * tells the service; callbacks of a player the service has already replaced are dropped.
 */
class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	enum Capability
	{
		SEEK_TO
	}

	private final AudioService service;
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final boolean live;
	private boolean prepared;
	/** Where playback starts once prepared, in ms */
	int startPosition;

	AudioPlayer(AudioService service, boolean live)
	{
		this.service = service;
		this.live = live;
		mediaPlayer.setAudioAttributes(service.getAudioAttributes());
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
	}

	void open(AssetFileDescriptor file) throws IOException
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				mediaPlayer.setDataSource(file);
			}
			else
			{
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			}
		}
		finally
		{
			// The descriptor is closed whether or not setDataSource succeeded; on failure the
			// exception propagates and prepareAsync is never reached.
			file.close();
		}
		mediaPlayer.prepareAsync();
	}

	void open(String url) throws IOException
	{
		mediaPlayer.setDataSource(url);
		mediaPlayer.prepareAsync();
	}

	/**
	 * Live streams cannot seek.
	 */
	boolean supports(Capability capability)
	{
		return capability == Capability.SEEK_TO && !live;
	}

	boolean isPrepared()
	{
		return prepared;
	}

	void seekTo(int position)
	{
		if (prepared)
		{
			mediaPlayer.seekTo(position);
		}
	}

	void start()
	{
		mediaPlayer.start();
	}

	void pause()
	{
		mediaPlayer.pause();
	}

	boolean isPlaying()
	{
		return prepared && mediaPlayer.isPlaying();
	}

	int getCurrentPosition()
	{
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	int getDuration()
	{
		// A live stream reports -1 even when prepared, since it has no fixed length.
		return (prepared && !live) ? mediaPlayer.getDuration() : -1;
	}

	void release()
	{
		// Cleared before releasing, so the getters return -1 and seeks are ignored from then on.
		prepared = false;
		mediaPlayer.release();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (service.player == this)
		{
			prepared = true;
			// The start seek is skipped for live streams and for a position of 0.
			if (startPosition > 0 && !live)
			{
				mp.seekTo(startPosition);
			}
			mp.start();
			service.onPrepared(mp);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (service.player == this)
		{
			service.onTrackCompleted();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (service.player == this)
		{
			service.onPlayerError(what, extra);
		}
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}
}
