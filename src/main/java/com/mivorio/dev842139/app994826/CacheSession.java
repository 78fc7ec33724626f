/*
 * The contract the screens use to read and change cache entries, each addressed by its track uri;
 * StatusListener gets a file name and its new state. The three-argument setProgress records a byte
 * count and a state in one call, and download, cancelDownload and delete act on the entry's file.
 */
package com.mivorio.dev842139.app994826;

/**
 * What the screens may ask of the audio cache: item states, pins, downloads and paths, all keyed
 * by the track's uri. AudioCacheService implements it.
 */
public interface CacheSession {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState state);
    }

    void setState(String uri, CacheItem.CacheState state);

    void setProgress(String uri, int bytesProgress);

    void setProgress(String uri, int bytesProgress, CacheItem.CacheState state);

    void setPinned(String uri, boolean pinned);

    boolean download(String uri);

    void cancelDownload(String uri);

    boolean delete(String uri);

    CacheItem getItem(String uri);

    boolean contains(String uri);

    boolean isCached(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    String getDirectory();
}
