package com.mivorio.dev137436.app228491;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP GET downloads for FileDownloader, over HttpURLConnection.
 */
final class HttpDownloader {

    /**
     * Told of every read: onBytesRead with its byte count, then onProgress with the bytes read so
     * far, whose true answer cancels the copy.
     */
    interface ProgressListener {
        boolean onProgress(long totalBytesRead);
        void onBytesRead(long count);
    }

    private HttpDownloader() {
    }

    /**
     * Opens a GET of url and reads the answer's status. A url that cannot be opened and an answer
     * other than 2xx throw IOException, so the connection returned always has a body to read.
     */
    static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection))
            throw new IOException("Not an HTTP url: " + url);
        HttpURLConnection conn = (HttpURLConnection) connection;
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (accept != null)
            conn.setRequestProperty("Accept", accept);
        if (userAgent != null)
            conn.setRequestProperty("User-Agent", userAgent);
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + url);
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        }
        return conn;
    }

    /**
     * True when the answer's content type, without its parameters, is one of types.
     */
    static boolean hasContentType(HttpURLConnection conn, Collection<String> types) {
        String type = conn.getContentType();
        if (type == null)
            return false;
        int end = type.indexOf(';');
        type = ((end >= 0) ? type.substring(0, end) : type).trim();
        for (String t : types) {
            if (t.equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    /**
     * Copies the answer's body into file. The bytes go to a ".part" file beside it that becomes
     * file only when the copy is complete, so a cancelled or failed copy leaves no partial file
     * behind. A cancel returns normally; a failure throws IOException.
     */
    static void downloadToFile(HttpURLConnection conn, File file, ProgressListener listener) throws IOException {
        File part = new File(file.getPath() + ".part");
        try {
            InputStream in = conn.getInputStream();
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    long total = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        total += count;
                        listener.onBytesRead(count);
                        if (listener.onProgress(total))
                            return;
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (!part.renameTo(file))
                throw new IOException("Unable to write " + file);
        } finally {
            // after a complete copy the part file is already renamed, so this deletes nothing
            part.delete();
            conn.disconnect();
        }
    }
}
