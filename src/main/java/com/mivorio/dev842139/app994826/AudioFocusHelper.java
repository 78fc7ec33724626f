/*
 * Bridges AudioService and the system audio manager. The service calls the request and abandon
 * methods: the AudioFocusRequest pair on newer platforms, the stream-type pair otherwise. Each
 * returns true only when the manager grants the call. Focus changes come back to
 * onAudioFocusChange, which writes the service's audioFocus field and pauses or resumes playback
 * through pauseIfPlaying and playIfPaused.
 */
package com.mivorio.dev842139.app994826;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks for and gives up audio focus for the audio service, and pauses or resumes it as focus is
 * lost and regained.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
	private final AudioService service;
	private final AudioManager audioManager;
	/**
	 * Set when a transient loss paused a playing track, so the next gain resumes it; a permanent
	 * loss clears it.
	 */
	private boolean resumeOnGain;

	AudioFocusHelper(AudioService service)
	{
		this.service = service;
		this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	boolean requestFocus(AudioFocusRequest request)
	{
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus(AudioFocusRequest request)
	{
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean requestStreamFocus(int streamType)
	{
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonStreamFocus()
	{
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
		{
			service.audioFocus = AudioService.AudioFocus.FOCUSED;
			if (resumeOnGain)
			{
				resumeOnGain = false;
				service.playIfPaused(null);
			}
		}
		else
		{
			// A permanent loss ends the focus; a transient one pauses until focus comes back.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
			{
				service.audioFocus = AudioService.AudioFocus.NO_FOCUS;
				resumeOnGain = false;
			}
			else
			{
				// The OR keeps the flag across repeated transient losses: after the first loss
				// pauses playback, a second one sees isPlaying false but must not forget the
				// pending resume.
				resumeOnGain = resumeOnGain || service.isPlaying();
			}
			service.pauseIfPlaying();
		}
	}
}
