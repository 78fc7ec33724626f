/*
 * Passes a finished metadata fetch for one item to the activity's showTrackInfo. On the two listed
 * failure codes it stores the URL in the activity's lastBadUrl instead.
 */
package com.mivorio.dev842139.app994826;

final class Audio552361ShowTrackInfoCallback implements MetadataFetchTask.LoadCallback {

    final Audio552361 owner;
	final AudioItem item;
	
    Audio552361ShowTrackInfoCallback(Audio552361 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackResolved(ShoutcastMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_BAD_REPLY and ERROR_IO keep the url; other errors are dropped without feedback.
		if (code == MetadataFetchTask.ERROR_BAD_REPLY || code == MetadataFetchTask.ERROR_IO)
			owner.lastBadUrl = url;
	}
}
