/*
 * Hands the result of a track-info lookup for one AudioItem to the activity. It closes dialog 3
 * and clears the pending request. It then fills artist, album and year from the TrackInfo and
 * takes the title and description from the item before opening dialog 2 with the scroll reset.
 */
package com.mivorio.dev842139.app994826;

final class Audio552371TrackInfoListener implements TrackInfoListener{
    private final Audio552371 activity;
    private final AudioItem item;

    Audio552371TrackInfoListener(Audio552371 activity, AudioItem item){
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info){
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year and only the
        // item's title and description filled in.
        if(info != null){
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else{
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
