package com.mivorio.dev842139.app994826;

/**
 * Shows track info for the item fixed at construction once the stats fetch finishes.
 */
final class Audio552363ShowTrackInfoCallback implements MetadataFetchTask.LoadCallback {
    final Audio552363 audio;
    final AudioItem item;

    Audio552363ShowTrackInfoCallback(Audio552363 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackResolved(ShoutcastMetadata result) {
        audio.showTrackInfo(this.item, result);
    }

    /**
     * Other error codes are ignored here.
     */
    @Override
    public final void onError(String str, int i) {
        // Only these two error codes keep the returned text.
        if (i == MetadataFetchTask.ERROR_BAD_REPLY || i == MetadataFetchTask.ERROR_IO) {
            this.audio.lastBadUrl = str;
        }
    }
}
