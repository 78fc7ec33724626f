package com.mivorio.dev842139.app994826;

final class Audio552359$16 implements MetadataFetchTask.LoadCallback {
  final Audio552359 this$0;
  final AudioItem var$ai;
  
  Audio552359$16(final Audio552359 this$0, final AudioItem var$ai) {
    this.this$0=this$0;
    this.var$ai=var$ai;
  }
  
  @Override
  public final void onTrackResolved(final ShoutcastMetadata shoutcastMetadata) {
    this.this$0.showTrackInfo(this.var$ai, shoutcastMetadata);
  }
  
  @Override
  public final void onError(final String lastBadUrl, final int n) {
    // Only error codes -3 and -1 record the failing HTML. Other codes are ignored.
    if (n == MetadataFetchTask.ERROR_BAD_REPLY || n == MetadataFetchTask.ERROR_IO) {
      this.this$0.lastBadUrl = lastBadUrl;
    }
  }
}
