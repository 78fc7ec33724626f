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
    public final void onError(String url, int error) {
        // Only ERROR_BAD_REPLY and ERROR_IO keep the stream's url on the activity. Any other
        // error is ignored.
        if (error == MetadataFetchTask.ERROR_BAD_REPLY || error == MetadataFetchTask.ERROR_IO) {
            activity.lastBadUrl = url;
        }
    }

}
