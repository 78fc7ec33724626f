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
        outer.onTrackInfoReady(item, result);
	}

    @Override
	public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML; other codes are ignored.
        if(errorCode == MetadataFetchTask.ERROR_BAD_REPLY || errorCode == MetadataFetchTask.ERROR_IO) {
            outer.lastBadUrl = html;
        }
	}
}
