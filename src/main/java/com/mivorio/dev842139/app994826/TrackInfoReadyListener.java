/*
 * Handles a track info result by closing the owner's fetch dialog, clearing the pending fetch,
 * copying the item's title and description plus artist, album and year, and opening the track info
 * dialog at the top.
 */
package com.mivorio.dev842139.app994826;

final class TrackInfoReadyListener implements TrackInfoListener {

    final Audio552361 owner;
    final AudioItem item;

    TrackInfoReadyListener(Audio552361 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio552361.GetTrackInfoDialogId);
		owner.metadataTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, the same values
		// ShowEmptyTrackInfoRunnable sets.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(Audio552361.TrackInfoDialogId);
	}
}
