/*
 * Shows track info for an item with no fetched metadata: it closes the owner's fetch dialog,
 * clears the pending fetch, fills in only the item's title and description, and opens the track
 * info dialog at the top.
 */
package com.mivorio.dev842139.app994826;

final class ShowEmptyTrackInfoRunnable implements Runnable {

    final Audio552361 owner;
	final AudioItem item;
	
	ShowEmptyTrackInfoRunnable(Audio552361 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio552361.GetTrackInfoDialogId);
		owner.metadataTask = null;
		owner.pendingItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio552361.TrackInfoDialogId);
	}
}
