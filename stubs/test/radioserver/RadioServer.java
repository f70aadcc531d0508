/*
 * Stand-in for the radio servers that the app's playlists name (a stream server with a Shoutcast v1
 * style status page, and plain HTTP file hosting). It is not part of the app: tests and the start
 * script run it on this machine. It serves the files of one folder, streams one of them as a live
 * stream (looped until the listener leaves) and answers /7.html from its real connections.
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class RadioServer {
    /** The port the app's resources name for this machine's radio server. */
    public static final int DEFAULT_PORT = 8765;
    public static final String STREAM_PATH = "/stream";
    public static final String STATUS_PATH = "/7.html";
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 64;

    private final File folder;
    private final String streamFile;
    private final Set<String> uniqueListeners = new HashSet<>();
    private volatile HttpServer server;
    private int currentListeners;
    private int peakListeners;
    private final String songTitle = "Mivorio Test Tone";

    public RadioServer(File folder, String streamFile) {
        this.folder = folder;
        this.streamFile = streamFile;
    }

    /** Starts on the given port of the loopback address (0 takes any free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "radio-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public synchronized int getCurrentListeners() {
        return currentListeners;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (STATUS_PATH.equals(path)) {
                sendStatus(exchange);
            } else if (STREAM_PATH.equals(path)) {
                sendStream(exchange);
            } else {
                sendFile(exchange, new File(folder, path.substring(1)));
            }
        } finally {
            exchange.close();
        }
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + BITRATE + "," + songTitle;
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private void sendStream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(folder, streamFile).toPath());
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(streamFile));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (server != null) {
                out.write(audio);
                out.flush();
            }
        } catch (IOException listenerLeft) {
            // the listener closed its connection
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        String guessed = java.net.URLConnection.guessContentTypeFromName(name);
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return guessed != null ? guessed : "application/octet-stream";
    }

    /** Runs the server in the foreground: {@code RadioServer [folder [stream file [port]]]}. */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "assets");
        String stream = args.length > 1 ? args[1] : "tone.wav";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_PORT;
        port = new RadioServer(folder, stream).start(port);
        System.out.println("Radio server on port " + port + ", serving " + folder);
    }
}
