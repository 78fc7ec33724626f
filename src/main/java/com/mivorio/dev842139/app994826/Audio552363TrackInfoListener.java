/*
 * Receives the track info lookup result for the item given at construction and writes it into the
 * Audio552363 instance's fields.
 */
package com.mivorio.dev842139.app994826;

/**
 * Fills the track info fields from the lookup result, then swaps the wait dialog for the track
 * info dialog.
 */
final class Audio552363TrackInfoListener implements TrackInfoListener {
    final Audio552363 audio;
    final AudioItem item;

    Audio552363TrackInfoListener(Audio552363 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(Audio552363.GETTING_TRACK_INFO_DIALOG);
        // Clearing the task and the pending item marks the lookup as finished.
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // With a null result, artist, album and year are blanked. The title and description always
        // come from the item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoScrollY = 0;
        this.audio.showDialog(Audio552363.TRACK_INFO_DIALOG);
    }
}
