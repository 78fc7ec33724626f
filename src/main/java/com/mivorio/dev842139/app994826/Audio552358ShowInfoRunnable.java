package com.mivorio.dev842139.app994826;

final class Audio552358$18 implements Runnable {
  final Audio552358 this$0;
  final AudioItem var$ai;
  
  Audio552358$18(final Audio552358 this$0, final AudioItem var$ai) {
    this.this$0=this$0;
    this.var$ai=var$ai;
  }
  
  @Override
  public final void run() {
    // When no track info is available, this shows dialog 2 with only the item's title and
    // description. Every other field is cleared.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.trackInfoTitle = this.var$ai.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.var$ai.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
