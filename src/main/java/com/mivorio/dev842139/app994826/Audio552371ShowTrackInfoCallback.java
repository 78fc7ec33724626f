/*
 * Carries the item from the fetch's start so a resolved result can be shown with it. onError
 * writes the activity's lastBadUrl, after which startTrackInfoFetch skips the network for that
 * URL.
 */
package com.mivorio.dev842139.app994826;

/**
 * Passes a finished stats fetch to the activity's track info display; error codes other than
 * ERROR_BAD_REPLY and ERROR_IO are ignored.
 */
final class Audio552371ShowTrackInfoCallback implements MetadataFetchTask.LoadCallback{
    private final Audio552371 activity;
    private final AudioItem item;

    Audio552371ShowTrackInfoCallback(Audio552371 activity, AudioItem item){
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ShoutcastMetadata result){
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code){
        // keep the stream URL that failed with these error codes
        if(code == MetadataFetchTask.ERROR_BAD_REPLY || code == MetadataFetchTask.ERROR_IO){
            // Each recorded failure replaces the previous URL, so only one stream at a time is
            // skipped.
            activity.lastBadUrl = url;
        }
    }
}
