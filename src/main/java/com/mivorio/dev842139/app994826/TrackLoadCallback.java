package com.mivorio.dev842139.app994826;

final class TrackLoadCallback implements MetadataFetchTask.LoadCallback {

    final Audio552360 activity;
    final AudioItem item;
    
    TrackLoadCallback(Audio552360 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ShoutcastMetadata result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int error) {
        // Only errors -3 and -1 keep the returned HTML on the activity. Any other error is
        // ignored.
        if (error == MetadataFetchTask.ERROR_BAD_REPLY || error == MetadataFetchTask.ERROR_IO) {
            activity.lastBadUrl = html;
        }
    }

}
