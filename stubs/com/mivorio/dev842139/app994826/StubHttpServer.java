/*
 * Answers every request, whatever its method, first from a reply set by respond, then from a
 * regular file under folder whose path holds no "..", and otherwise with 404; the server runs from
 * the constructor until stop.
 */
package com.mivorio.dev842139.app994826;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts the audio tracks come from (not part of the app): a small HTTP
 * server on the loopback address that serves the files of a folder, with the type their name
 * suggests, and 404 for anything else. respond() registers a fixed reply for one path instead;
 * respondStats() makes it answer the Shoutcast v1 stats page /7.html of a live stream.
 * The port is an argument or the system property stub.http.port (0 picks a free one).
 * By hand: java -cp target/classes com.mivorio.dev842139.app994826.StubHttpServer FOLDER [PORT]
 * The audio screens' remote tracks are the files of stubs/media on DEFAULT_PORT.
 */
public class StubHttpServer {

    public static final int DEFAULT_PORT = 25523;

    private final HttpServer server;

    private final File folder;

    private final Map<String, String> types = new ConcurrentHashMap<>();

    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    public StubHttpServer(File folder, int port) throws IOException {
        this.folder = folder;
        // Port 0 makes the system choose a free port, which url() reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Serves folder on the port of the system property stub.http.port, else on a free one. */
    public static StubHttpServer start(File folder) throws IOException {
        return new StubHttpServer(folder, Integer.getInteger("stub.http.port", 0));
    }

    /** From now on path is answered with 200, this type and this body. */
    public void respond(String path, String contentType, byte[] body) {
        types.put(path, contentType);
        bodies.put(path, body);
    }

    /** From now on /7.html gives these stream stats, as a Shoutcast v1 server does. */
    public void respondStats(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        String line = currentListeners + "," + online + "," + peakListeners + "," + maxListeners + "," + uniqueListeners + "," + bitrate + "," + songTitle;
        respond("/7.html", "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The full URL of path on this server. */
    public String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        int code = 200;
        String type;
        byte[] body = bodies.get(path);
        if (body != null) {
            type = types.get(path);
        } else if (!path.contains("..") && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            type = URLConnection.guessContentTypeFromName(file.getName());
        } else {
            code = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : ".");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("stub.http.port", DEFAULT_PORT);
        System.out.println("Serving " + folder.getAbsolutePath() + " at " + new StubHttpServer(folder, port).url("/"));
    }
}
