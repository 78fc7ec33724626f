/*
 * Turns the outcome of a tag read for one item into the activity's track info display. Title and
 * description come from the item, and artist, album and year come from the result.
 */
package com.mivorio.dev842139.app994826;

final class Audio552367TrackInfoListener implements TrackInfoListener {
    final Audio552367 outer;
    final AudioItem item;

    Audio552367TrackInfoListener(Audio552367 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // The wait dialog is removed before the track info dialog is shown.
        outer.removeDialog(Audio552367.DIALOG_WAIT_FOR_TRACK_INFO);
        // The finished fetch is cleared first, so a later save does not start it again.
        outer.infoLoadTask = null;
        outer.waitingForTrackInfo = null;
        outer.trackInfoTitle = item.title;
        if(trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // A null result, which AssetInfoTask delivers when the retriever rejects the asset,
            // leaves these three as empty strings instead of null.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast text is always emptied here, since this listener fills only the tag
        // fields.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The flag is set before the dialog is shown.
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(Audio552367.DIALOG_TRACK_INFO);
	}
}
