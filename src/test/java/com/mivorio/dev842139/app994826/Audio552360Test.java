package com.mivorio.dev842139.app994826;

public class Audio552360Test extends AudioScreenJobs
{
	public Audio552360Test()
	{
		super(Audio552360.class, Audio552360_PlaylistManager.class);
	}
}
