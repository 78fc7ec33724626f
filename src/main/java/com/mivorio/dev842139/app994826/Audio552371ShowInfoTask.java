/*
 * Shows track info for an item without any lookup. It closes dialog 3 and clears the activity's
 * pending-request fields. It then fills the track-info fields from the item's title and
 * description, leaves artist, album, year and shoutcast empty, resets the scroll position and
 * opens dialog 2.
 */
package com.mivorio.dev842139.app994826;

final class Audio552371ShowInfoTask implements Runnable{
    private final Audio552371 activity;
    private final AudioItem item;

    Audio552371ShowInfoTask(Audio552371 activity, AudioItem item){
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run(){
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
