/*
 * Answers playback settings; the context argument is not read, so the result never varies.
 */
package com.mivorio.dev842139.app994826;

import android.content.Context;

/**
 * The user's playback settings.
 */
public class PodcastPreferences
{
	/** How the audio service plays tracks; streaming is the only kind there is. */
	public static PlaybackType getPlaybackType(Context context)
	{
		return PlaybackType.STREAM;
	}
}
