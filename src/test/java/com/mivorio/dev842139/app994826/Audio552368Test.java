/*
 * Runs every job in AudioScreenJobs on the Audio552368 screen with its own playlist manager.
 */
package com.mivorio.dev842139.app994826;

public class Audio552368Test extends AudioScreenJobs
{
	public Audio552368Test()
	{
		super(Audio552368.class, Audio552368_PlaylistManager.class);
	}
}
