/*
 * When run, closes the owner's track info fetch dialog and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev842139.app994826;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {

    final Audio552361 owner;
	
	TrackInfoUnavailableRunnable(Audio552361 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio552361.GetTrackInfoDialogId);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
