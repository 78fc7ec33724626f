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
        // before updateTrackInfoFields so it sees the new values.
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            // With null info the fields become empty strings, not null. The shoutcast field is
            // always cleared.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoState();
        activity.showDialog(2);
    }

}
