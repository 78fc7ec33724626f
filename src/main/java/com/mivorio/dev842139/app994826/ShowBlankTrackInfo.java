package com.mivorio.dev842139.app994826;

final class ShowBlankTrackInfo implements Runnable {

    final Audio552360 activity;
    final AudioItem item;
    
    ShowBlankTrackInfo(Audio552360 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as TrackInfoReceiver with no info, except the scroll position is reset before
        // the fields are set rather than after.
        activity.removeDialog(Audio552360.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio552360.DIALOG_TRACK_INFO);
    }

}
