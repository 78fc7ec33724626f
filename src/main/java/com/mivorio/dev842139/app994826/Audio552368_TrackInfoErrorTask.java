/*
 * Runnable that closes dialog 3 and shows a long toast about the track-info failure; it leaves the
 * owner's pending task and item untouched.
 */
package com.mivorio.dev842139.app994826;

import android.widget.Toast;

final class Audio552368_TrackInfoErrorTask implements Runnable
{
	final Audio552368 owner;

	Audio552368_TrackInfoErrorTask(Audio552368 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
