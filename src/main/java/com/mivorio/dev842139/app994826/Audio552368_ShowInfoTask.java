/*
 * Runnable that closes dialog 3 and clears the owner's pending task and item. It then fills the
 * track-info fields from the item alone, with artist, album, year and stream fields empty, and
 * shows dialog 2.
 */
package com.mivorio.dev842139.app994826;

final class Audio552368_ShowInfoTask implements Runnable
{
	final Audio552368 owner;
	final AudioItem item;

	Audio552368_ShowInfoTask(Audio552368 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingItem = null;

		owner.trackInfoScrollY = 0;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
