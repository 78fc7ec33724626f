package com.mivorio.dev842139.app994826;

final class Audio552358$17 implements TrackInfoListener {
  final Audio552358 this$0;
  final AudioItem var$ai;
  
  Audio552358$17(final Audio552358 this$0, final AudioItem var$ai) {
    this.this$0=this$0;
    this.var$ai=var$ai;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is dismissed before dialog 2 is shown. Null track info leaves artist, album and
    // year as empty strings, not null.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.var$ai.title;
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.var$ai.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showDialog(2);
  }
}
