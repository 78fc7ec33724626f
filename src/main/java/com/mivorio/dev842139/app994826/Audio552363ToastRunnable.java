package com.mivorio.dev842139.app994826;

import android.widget.Toast;

/**
 * Closes the wait dialog and reports that track info is unavailable.
 */
final class Audio552363ToastRunnable implements Runnable {
    final Audio552363 audio;

    Audio552363ToastRunnable(Audio552363 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio552363.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
