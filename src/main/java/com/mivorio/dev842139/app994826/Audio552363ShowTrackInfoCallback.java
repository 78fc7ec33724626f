package com.mivorio.dev842139.app994826;

/**
 * Shows track info for the item fixed at construction once the stats fetch finishes.
 */
final class Audio552363ShowTrackInfoCallback implements MetadataFetchTask.LoadCallback {
    final Audio552363 audio;
    final AudioItem item;

    Audio552363ShowTrackInfoCallback(Audio552363 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(ShoutcastMetadata result) {
        audio.showTrackInfo(this.item, result);
    }

    /**
     * Other error codes are ignored here.
     */
    @Override
    public final void onError(String url, int errorCode) {
        // Only these two error codes keep the failed URL.
        if (errorCode == MetadataFetchTask.ERROR_BAD_REPLY || errorCode == MetadataFetchTask.ERROR_IO) {
            this.audio.lastBadUrl = url;
        }
    }
}
