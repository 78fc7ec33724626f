package com.mivorio.dev842139.app994826;

final class TrackDownloadCallback implements MetadataFetchTask.LoadCallback {

    final Audio552361 owner;
	final AudioItem item;
	
    TrackDownloadCallback(Audio552361 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackResolved(ShoutcastMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String msg, int code) {
		// Only codes -3 and -1 keep the message; other errors are dropped without any feedback.
		if (code == MetadataFetchTask.ERROR_BAD_REPLY || code == MetadataFetchTask.ERROR_IO)
			owner.lastBadUrl = msg;
	}
}
