/*
 * Handles a failed track info fetch by telling the user with a toast instead of opening the track
 * info dialog.
 */
package com.mivorio.dev842139.app994826;

import android.widget.Toast;

final class Audio552367ToastRunnable implements Runnable {
    final Audio552367 outer;

    Audio552367ToastRunnable(Audio552367 audio) {
        outer = audio;
    }

    @Override
	public final void run() {
        outer.removeDialog(Audio552367.DIALOG_WAIT_FOR_TRACK_INFO);
        // The wait dialog is removed before the long toast is shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
