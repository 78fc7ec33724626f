/*
 * Runs against the Audio552363 instance it holds, clearing the pending lookup state before it
 * fills the info fields from the item.
 */
package com.mivorio.dev842139.app994826;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and shoutcast are
 * blank.
 */
final class Audio552363ShowInfoRunnable implements Runnable {
    final Audio552363 audio;
    final AudioItem item;

    Audio552363ShowInfoRunnable(Audio552363 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio552363.GETTING_TRACK_INFO_DIALOG);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        // Resets the scroll position so the dialog opens at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Set before showDialog, so the flag is already true when the dialog opens.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio552363.TRACK_INFO_DIALOG);
    }
}
