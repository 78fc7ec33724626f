/*
 * Fills the activity's track info fields from the item alone and opens dialog 2 in place of the
 * wait dialog 3.
 */
package com.mivorio.dev842139.app994826;

final class Audio552358ShowInfoRunnable implements Runnable {
  final Audio552358 activity;
  final AudioItem item;
  
  Audio552358ShowInfoRunnable(final Audio552358 activity, final AudioItem item) {
    this.activity=activity;
    this.item=item;
  }
  
  @Override
  public final void run() {
    // When no track info is available, this shows dialog 2 with only the item's title and
    // description. Every other field is cleared.
    this.activity.removeDialog(3);
    // Both references are dropped before the dialog opens, so the activity holds neither the
    // finished task nor the item any longer.
    this.activity.trackInfoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
