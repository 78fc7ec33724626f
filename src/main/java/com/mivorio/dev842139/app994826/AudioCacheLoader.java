/*
 * Runs on the IntentService worker thread, one intent at a time, so reading the file never blocks
 * the UI. The reply action ends in the result word, which lets receivers tell the outcome from the
 * action alone. The echoed filename and flag tell them which load the reply answers.
 */
package com.mivorio.dev842139.app994826;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME of the app's files into an AudioCacheMap, registers it with
 * AudioCacheService.putMap and answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        // try-with-resources closes the file on every path, and putMap is reached only when the
        // whole map was read.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.putMap(filename, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers, for example, a stored state name that CacheState.valueOf
            // does not know.
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev842139.app994826.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
            intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
