/*
 * doInBackground derives the stats URL from the stream URL, reads at most about 20 KB of its body
 * and parses the tag-stripped line into six integers and a title. Failures leave errorCode set and
 * return null; onPostExecute then calls onError with the remembered stream URL before
 * onTrackResolved.
 */
package com.mivorio.dev842139.app994826;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast v1 stats line of a live stream's server: <scheme>://<host>:<port>/7.html,
 * whose body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
 * songtitle" inside HTML tags. The song title may itself contain commas.
 */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastMetadata> {
    /** The server could not be reached or read. */
    static final int ERROR_IO = -1;
    /** The server answered, but not with a stats line. */
    static final int ERROR_BAD_REPLY = -3;

    /**
     * Gets the result on the UI thread. On failure onError(url given to execute, code) comes first,
     * then onTrackResolved(null).
     */
    public interface LoadCallback {
        void onTrackResolved(ShoutcastMetadata metadata);

        void onError(String url, int code);
    }

    private static final int TIMEOUT_MS = 10000;
    private final LoadCallback callback;
    private String streamUrl;
    private int errorCode;

    public MetadataFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        // Kept for onPostExecute, which reports failures against the URL the caller passed, not
        // the stats URL.
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL url = new URL(streamUrl);
            URL statsUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast v1 serves the stats page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200, a redirect included, counts as a bad reply.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_BAD_REPLY;
                return null;
            }
            ShoutcastMetadata metadata = parse(readBody(connection.getInputStream()));
            if (metadata == null) {
                errorCode = ERROR_BAD_REPLY;
            }
            return metadata;
        } catch (IOException | RuntimeException e) {
            // A malformed URL, a refused connection or a timeout all map to ERROR_IO.
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata == null) {
            callback.onError(streamUrl, errorCode);
        }
        callback.onTrackResolved(metadata);
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The size check runs before each read, so the body kept stays under 16384 plus one
            // 4096-byte buffer.
            byte[] buffer = new byte[4096];
            int n;
            // The stats page is one short line; stop early if a stream is sent instead.
            while (out.size() < 16384 && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static ShoutcastMetadata parse(String page) {
        // Tags are stripped and the split is limited to 7 parts, so commas stay in the title:
        // "<body>12,1,40,100,9,128,A, B</body>" gives six numbers and "A, B".
        String[] parts = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not a stats line.
        if (parts.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            // Any count that is not an integer, blank included, rejects the whole reply.
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Shoutcast escapes the title as HTML (&amp;, &apos;, ...).
        String songTitle = Html.fromHtml(parts[6]).toString().trim();
        return new ShoutcastMetadata(values[0], values[1], values[2], values[3], values[4], values[5], songTitle);
    }
}
