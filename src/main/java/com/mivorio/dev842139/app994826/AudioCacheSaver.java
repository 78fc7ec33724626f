/*
 * Saves one audio cache map to disk on a worker thread and reports the outcome by local broadcast.
 * A request carries the file name; the map registered under that name in AudioCacheService is
 * written to the app-private file of the same name. A broadcast whose action ends in SAVED or
 * ERROR then returns the name. startForeground is shared with AudioCacheUpdater so both post the
 * same notice.
 */
package com.mivorio.dev842139.app994826;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap) to that file of the app's
 * files and answers SAVED or ERROR. Started as a foreground service, so it shows a notice.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notice of the foreground-started cache services, on the channel AudioCacheService made.
     */
    static void startForeground(IntentService service) {
        service.startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notice goes up on every start, before the request is queued for onHandleIntent on
        // the worker thread.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // With no map registered under the name, nothing is written and the reply is ERROR.
        String result = "ERROR";
        if (map != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        // The result word is the last part of the action, so listeners register for the SAVED and
        // ERROR actions separately; the file name extra tells them which cache was meant.
        Intent reply = new Intent("com.mivorio.dev842139.app994826.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
