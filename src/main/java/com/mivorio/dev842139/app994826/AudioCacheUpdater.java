/*
 * Records one finished download in an audio cache file on a worker thread. It takes the map
 * registered under the cache file name, else reads that file, else starts a map of the default
 * size when the file does not exist. It then stores the downloaded file's bare name for the key,
 * marks the key cached and DOWNLOADED, and rewrites the whole file. The reply copies every extra
 * of the request, so receivers can tell which download it answers.
 */
package com.mivorio.dev842139.app994826;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: in the cache AUDIO_CACHE_FILENAME (its registered map, else its file) marks KEY
 * cached and DOWNLOADED with the file at PATH, writes that cache file and answers SAVED or ERROR
 * with the request's extras. Started as a foreground service, so it shows a notice.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                // Only a missing file falls back to a fresh map; any other read failure propagates
                // to the outer catch and the reply becomes ERROR.
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultSize(), null);
                }
            }
            // Only the last path segment is kept, e.g. a PATH of /x/y/b.mp3 stores b.mp3.
            map.setFileName(key, new File(intent.getStringExtra(AudioCacheService.EXTRA_PATH)).getName());
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure while reading, updating or writing the map, including one thrown at
            // runtime, turns the reply into ERROR.
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev842139.app994826.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
