package com.mivorio.dev137436.app228491;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the listener stats of a live stream from its server's status page (/7.html on the
 * stream's host and port) and hands them to the listener on the main thread.
 */
public class MetadataFetchTask extends AsyncTask<String, Void, ListenerStats> implements Cancellable {

    /** The server answered, but with no status page (an HTTP error). */
    public static final int ERROR_NO_PAGE = -1;
    /** The server could not be reached; it may answer later. */
    public static final int ERROR_UNREACHABLE = -2;
    /** The page does not hold the seven status values. */
    public static final int ERROR_BAD_PAGE = -3;

    public interface MediaCallbackListener {
        void onTrackResolved(ListenerStats stats);

        /**
         * @param uri the stream uri asked for
         * @param whatFailed ERROR_NO_PAGE, ERROR_UNREACHABLE or ERROR_BAD_PAGE
         */
        void onResolveError(String uri, int whatFailed);
    }

    private final MediaCallbackListener listener;
    private String uri;
    private int error;

    public MetadataFetchTask(MediaCallbackListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL page = new URL(new URL(uri), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Stream servers send the stream itself, not the page, to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_PAGE;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // A status page is one short line; more than 8 KB is not one.
                while ((count = in.read(buffer)) != -1 && body.size() < 8192 && !isCancelled()) {
                    body.write(buffer, 0, count);
                }
                ListenerStats stats = ListenerStats.parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
                if (stats == null) {
                    error = ERROR_BAD_PAGE;
                }
                return stats;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return null;
        }
    }

    /**
     * On an error the listener hears onResolveError first, then onTrackResolved with
     * ListenerStats.empty(), so the track info still shows.
     */
    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            listener.onResolveError(uri, error);
            stats = ListenerStats.empty();
        }
        listener.onTrackResolved(stats);
    }
}
