/*
 * Receives the result of a track info lookup for one audio item and passes it to the activity. It
 * replaces the progress dialog with the track info dialog.
 */
package com.mivorio.dev842139.app994826;

final class TrackInfoReceiver implements TrackInfoListener {
    
    final Audio552360 activity;
    final AudioItem item;

    TrackInfoReceiver(Audio552360 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3, fills the track info fields, then shows dialog 2. The fields are set
        // before showDialog, whose preparation writes them into the views.
        activity.removeDialog(Audio552360.DIALOG_GETTING_TRACK_INFO);
        // Clearing the task and the pending item marks the lookup as finished on the activity.
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null info sets artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(Audio552360.DIALOG_TRACK_INFO);
    }

}
