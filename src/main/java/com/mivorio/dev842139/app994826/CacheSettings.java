/*
 * Static checks for the audio cache: availability is true only while getExternalStorageState()
 * reports MEDIA_MOUNTED, so it can change at run time, while auto-download always returns true.
 */
package com.mivorio.dev842139.app994826;

import android.os.Environment;

/**
 * The audio cache's settings. Its files live on external storage (see AudioCacheMap.getDirectory),
 * so the cache is available while that storage is mounted. Queued entries are downloaded.
 */
public final class CacheSettings {

    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
