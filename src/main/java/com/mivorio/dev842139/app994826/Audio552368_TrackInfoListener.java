/*
 * Listener that closes dialog 3, clears the owner's pending task and item, and copies the item's
 * title and description plus the received artist, album and year into the owner before showing
 * dialog 2.
 */
package com.mivorio.dev842139.app994826;

final class Audio552368_TrackInfoListener implements TrackInfoListener
{
	final Audio552368 owner;
	final AudioItem item;

	Audio552368_TrackInfoListener(Audio552368 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;

		// A null result clears artist, album and year to empty strings, so no values remain from
		// an earlier item.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		
		owner.showDialog(2);

	}
}
