/*
 * Ends a failed track-info request: it closes the activity's dialog 3 and shows a long toast
 * saying the track info could not be obtained.
 */
package com.mivorio.dev842139.app994826;

import android.widget.Toast;

final class Audio552371ErrorToast implements Runnable{
    private final Audio552371 activity;

    Audio552371ErrorToast(Audio552371 activity){
        this.activity = activity;
    }

    @Override
    public final void run(){
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
