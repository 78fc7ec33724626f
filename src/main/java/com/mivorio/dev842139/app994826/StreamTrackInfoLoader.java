/*
 * Runs on AsyncTask's background thread using only the first URL, sets it as the retriever's
 * source, and hands the tags to the listener on the UI thread. A source that cannot be set yields
 * null.
 */
package com.mivorio.dev842139.app994826;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by URL: http(s) URLs are read over the network, anything else
 * as a local path.
 */
public class StreamTrackInfoLoader extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public StreamTrackInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // The map overload is used for network URLs; the empty map adds no request
                // headers.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Released here because readTags, which releases the retriever on the normal path, is
            // not reached.
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
