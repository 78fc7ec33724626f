/*
 * The one callback through which the track-info tasks report their result.
 */
package com.mivorio.dev842139.app994826;

/**
 * Receives the tags read by AssetInfoTask or StreamTrackInfoLoader on the UI thread; info is null
 * when the source could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
