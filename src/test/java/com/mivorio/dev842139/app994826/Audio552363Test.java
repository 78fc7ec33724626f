/*
 * Runs every job in AudioScreenJobs on the Audio552363 screen with its own playlist manager.
 */
package com.mivorio.dev842139.app994826;

public class Audio552363Test extends AudioScreenJobs
{
	public Audio552363Test()
	{
		super(Audio552363.class, Audio552363_PlaylistManager.class);
	}
}
