/*
 * Keeps one Download per source uri in downloads, runs them one at a time on a single worker
 * thread and settles each on the main looper. onStartCommand either queues a new Download or flags
 * a queued or running one as cancelled. The worker streams the body into a .part file beside the
 * target, and finish renames it into place, broadcasts the outcome and stops the service once no
 * download remains. The downloads map and lastStartId are touched only on the main thread, while
 * cancelled is the one value shared with the worker.
 */
package com.mivorio.dev842139.app994826;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other, sending ACCEPT_HEADER and
 * refusing a reply whose type is in UNACCEPTABLE_MIME_TYPES. Each request is answered by local
 * broadcasts carrying its extras: DOWNLOADING, PROGRESS, then one of DOWNLOADED, CANCELLED or
 * ERROR. The CANCEL action stops the request for FROM_URI, queued or running. Results are settled
 * on the main thread, where CANCEL arrives too, and TO_PATH appears only once it is complete.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app994826.FileDownloader.action.CANCEL";

    private static final String BROADCAST = "com.mivorio.dev842139.app994826.FileDownloader.broadcast.";

    /**
     * Keyed by FROM_URI; an entry exists from the request until finish, so a second request for
     * the same uri in that time is ignored.
     */
    private final Map<String, Download> downloads = new HashMap<>();

    private ExecutorService executor;

    private Handler handler;

    /**
     * stopSelf(lastStartId) stops the service only when no later start request has come in, so a
     * request arriving just before finish keeps it alive.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        // A cancel for an unknown uri stops the service when nothing is pending, since its start
        // request would otherwise leave the service running idle.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (downloads.containsKey(uri)) {
                downloads.get(uri).cancelled = true;
            } else if (downloads.isEmpty()) {
                stopSelf(startId);
            }
        } else if (!downloads.containsKey(uri)) {
            Download download = new Download(intent);
            downloads.put(uri, download);
            executor.execute(download);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void send(String result, Intent request, String extra, long value, long total) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        // An error message wins over progress; progress extras go only with total >= 0, which is
        // why every other result passes -1.
        if (extra != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, extra);
        } else if (total >= 0) {
            intent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, value);
            intent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void finish(Download download, String error) {
        downloads.remove(download.request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // Only a successful, uncancelled fetch is renamed; a failed rename turns into an ERROR
        // naming the target.
        if (error == null && !download.cancelled && !download.part.renameTo(download.target)) {
            error = "Unable to write " + download.target;
        }
        // Deleting afterwards clears a partial file on error or cancel; after a successful rename
        // the part file no longer exists.
        download.part.delete();
        // A cancel set during the fetch wins over an error, so a cancelled download reports
        // CANCELLED even if its connection failed.
        if (download.cancelled) {
            send("CANCELLED", download.request, null, 0, -1);
        } else if (error != null) {
            send("ERROR", download.request, error, 0, -1);
        } else {
            send("DOWNLOADED", download.request, null, 0, -1);
        }
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private class Download implements Runnable {

        final Intent request;

        final File target;

        final File part;

        /**
         * Volatile because the main thread sets it in onStartCommand while the worker reads it in
         * run and in the copy loop.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            // The body is written beside the target, e.g. /x/a.mp3 gets /x/a.mp3.part, so the
            // target appears only when renamed complete.
            part = new File(target.getPath() + ".part");
        }

        @Override
        public void run() {
            // A download cancelled while still queued skips the network and goes straight to
            // finish.
            final String error = cancelled ? null : fetch();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish(Download.this, error);
                }
            });
        }

        /**
         * Returns null when the body is in the part file, else what went wrong.
         */
        private String fetch() {
            send("DOWNLOADING", request, null, 0, -1);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
                String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any 2xx passes: 200 / 100 is 2, while 404 / 100 is 4 and gives an error such as
                // "HTTP 404 Not Found".
                if (code / 100 != 2) {
                    return "HTTP " + code + " " + connection.getResponseMessage();
                }
                // Parameters and case are dropped before the lookup: "Audio/MPEG; charset=x" is
                // checked as "audio/mpeg", so the refused list must hold lower-case types.
                String type = connection.getContentType();
                List<String> refused = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    return "Unacceptable content type " + type;
                }
                // getContentLength is -1 when the length is unknown; it becomes 0, so PROGRESS
                // still carries both extras, with a total of 0.
                long total = Math.max(connection.getContentLength(), 0);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    long shown = 0;
                    // A cancel stops the copy between reads; fetch still returns null, and finish
                    // reports CANCELLED and deletes the part file.
                    for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        done += n;
                        // shown starts at 0, so the first chunk always reports progress; after
                        // that at most one PROGRESS goes out per 500 ms.
                        if (System.currentTimeMillis() - shown >= 500) {
                            shown = System.currentTimeMillis();
                            send("PROGRESS", request, null, done, total);
                        }
                    }
                }
                return null;
            } catch (IOException | RuntimeException e) {
                // Failures, including an invalid or non-HTTP URL, become the exception's
                // toString() as the ERROR message.
                return e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
