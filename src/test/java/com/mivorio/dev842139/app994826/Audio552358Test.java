/*
 * Runs every job in AudioScreenJobs on the Audio552358 screen with its own playlist manager.
 */
package com.mivorio.dev842139.app994826;

public class Audio552358Test extends AudioScreenJobs
{
	public Audio552358Test()
	{
		super(Audio552358.class, Audio552358_PlaylistManager.class);
	}
}
