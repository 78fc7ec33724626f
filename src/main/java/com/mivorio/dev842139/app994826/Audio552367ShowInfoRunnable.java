/*
 * Replaces the wait dialog with the track info dialog for an item whose info could not be read. It
 * resets the activity's shared display fields first.
 */
package com.mivorio.dev842139.app994826;

final class Audio552367ShowInfoRunnable implements Runnable {
    final Audio552367 outer;
    final AudioItem item;

    Audio552367ShowInfoRunnable(Audio552367 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    /**
     * Shows only the title and description, with every other field empty.
     */
    @Override
	public final void run() {
        outer.removeDialog(Audio552367.DIALOG_WAIT_FOR_TRACK_INFO);
        // The finished fetch is cleared first, so a later save does not start it again.
        outer.infoLoadTask = null;
        outer.waitingForTrackInfo = null;
        // The scroll offset goes back to 0 along with the text fields, so nothing of an earlier
        // display carries over.
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio552367.DIALOG_TRACK_INFO);
	}
}
