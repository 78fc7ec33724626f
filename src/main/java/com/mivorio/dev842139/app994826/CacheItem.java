/*
 * A plain mutable record read and written through package-visible fields; both new CacheItem() and
 * empty() give state NONE, unpinned, an empty file name and progress 0.
 */
package com.mivorio.dev842139.app994826;

/**
 * One entry of an AudioCacheMap: its state, whether its file is kept (pinned), the name of its
 * file in the cache directory, and a progress value.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    CacheState state = CacheState.NONE;

    boolean pinned;

    String fileName = "";

    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
