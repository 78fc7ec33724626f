/*
 * Connects a metadata fetch to the activity. A resolved result goes with its item to
 * onTrackInfoReady, and a failure matters only for the URL it records.
 */
package com.mivorio.dev842139.app994826;

final class Audio552367ShowTrackInfoCallback implements MetadataFetchTask.LoadCallback {
    final Audio552367 outer;
    final AudioItem item;

    Audio552367ShowTrackInfoCallback(Audio552367 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
	public final void onTrackResolved(ShoutcastMetadata result) {
        // The item comes from construction, since the result carries none.
        outer.onTrackInfoReady(item, result);
	}

    @Override
	public final void onError(String url, int errorCode) {
        // Only these two error codes keep the failed URL; other codes are ignored.
        if(errorCode == MetadataFetchTask.ERROR_BAD_REPLY || errorCode == MetadataFetchTask.ERROR_IO) {
            outer.lastBadUrl = url;
        }
	}
}
