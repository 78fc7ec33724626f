/*
 * Turns the result of a tag read for one item into the activity's track info display. The item
 * supplies title and description, the result supplies artist, album and year, and the shoutcast
 * field is always cleared.
 */
package com.mivorio.dev842139.app994826;

final class Audio552358TrackInfoListener implements TrackInfoListener {
  final Audio552358 activity;
  final AudioItem item;
  
  Audio552358TrackInfoListener(final Audio552358 activity, final AudioItem item) {
    this.activity=activity;
    this.item=item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is dismissed before dialog 2 is shown. Null track info leaves artist, album and
    // year as empty strings, not null.
    this.activity.removeDialog(3);
    // The task and pending item are dropped as soon as the result arrives, so the activity holds
    // no finished fetch.
    this.activity.trackInfoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoScrollY = 0;
    this.activity.showDialog(2);
  }
}
