package com.mivorio.dev842139.app994826;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable.
 */
final class Audio552363ToastRunnable implements Runnable {
    final Audio552363 audio;

    Audio552363ToastRunnable(Audio552363 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
