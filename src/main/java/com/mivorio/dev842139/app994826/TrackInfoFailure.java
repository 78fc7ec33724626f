/*
 * Runnable that closes the getting-track-info dialog on the activity and shows a long toast saying
 * that track info could not be fetched.
 */
package com.mivorio.dev842139.app994826;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {

    final Audio552360 activity;
    
    TrackInfoFailure(Audio552360 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio552360.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
