/*
 * Connects a metadata fetch to the activity. A resolved result goes with the item to
 * showTrackInfo, while a failure only records its URL for the two listed codes.
 */
package com.mivorio.dev842139.app994826;

final class Audio552358ShowTrackInfoCallback implements MetadataFetchTask.LoadCallback {
  final Audio552358 activity;
  final AudioItem item;
  
  Audio552358ShowTrackInfoCallback(final Audio552358 activity, final AudioItem item) {
    this.activity=activity;
    this.item=item;
  }
  
  @Override
  public final void onTrackResolved(final ShoutcastMetadata shoutcastMetadata) {
    this.activity.showTrackInfo(this.item, shoutcastMetadata);
  }
  
  @Override
  public final void onError(final String url, final int code) {
    // Only ERROR_BAD_REPLY and ERROR_IO record the failing URL. Other codes are ignored.
    if (code == MetadataFetchTask.ERROR_BAD_REPLY || code == MetadataFetchTask.ERROR_IO) {
      // The recorded URL replaces any earlier one, so only the last failing URL is kept.
      this.activity.lastBadUrl = url;
    }
  }
}
