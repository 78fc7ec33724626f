/*
 * Base AsyncTask with no progress type. Its static helpers let subclasses share tag reading and
 * retriever release. readTags always releases the retriever, so a subclass must not use the
 * retriever after calling it.
 */
package com.mivorio.dev842139.app994826;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the screens' track-info fetches; the screens keep one in a field so the progress
 * dialog can cancel it. Results are delivered in onPostExecute, so nothing arrives after cancel(true).
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads artist, album and year from a retriever whose data source is set, then releases it.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            // extractMetadata returns null for a missing tag, which is what leaves that field
            // null.
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Called through this helper so the checked IOException that release declares is
            // logged rather than passed to the caller.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
