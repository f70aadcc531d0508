/*
 * Runs the app's AsyncTasks to completion against local servers and records what their callbacks
 * deliver. MetadataFetchTask is checked against RadioServer's live status line and against pages
 * that are not status pages, missing or unreachable. Each outcome is appended to one list, in the
 * order it arrives. AssetInfoTask and RemoteInfoTask read tags that are seeded into the shadowed
 * MediaMetadataRetriever, and a source made to throw yields null.
 */
package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Holds ListenerStats objects and "uri code" strings side by side, so one list comparison
     * checks both the values and their order.
     */
    private final List<Object> heard = new ArrayList<>();

    private final MetadataFetchTask.MediaCallbackListener listener = new MetadataFetchTask.MediaCallbackListener() {
        @Override public void onTrackResolved(ListenerStats stats) {
            heard.add(stats);
        }

        @Override public void onResolveError(String uri, int whatFailed) {
            heard.add(uri + " " + whatFailed);
        }
    };

    /** Runs the task's work, then its result on the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks until the background work ends, throwing after 10 s. The result callback is only
        // queued on the main looper, so idling then delivers it.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HttpServer page(int code, String body) throws Exception {
        // Port 0 lets the system pick a free port; the tests read it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 tells HttpServer to send no body at all, which is what the 404 case
            // uses.
            exchange.sendResponseHeaders(code, body.isEmpty() ? -1 : body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test public void metadataFetchReadsTheStreamServersStatusPage() throws Exception {
        RadioServer server = new RadioServer(new File("assets"), "tone.wav");
        server.start(0);
        try (InputStream listening = new URL(server.url("/stream")).openStream()) {
            // Reading one byte means sendStream has already counted this listener, so the status
            // page reports one live connection.
            listening.read();
            finish(new MetadataFetchTask(listener).execute(server.url("/stream")));
        } finally {
            server.stop();
        }
        ListenerStats stats = (ListenerStats) heard.get(0);
        assertEquals(1, heard.size());
        // The order follows RadioServer's status line: current, stream status, peak, max 32,
        // unique (one loopback address), bitrate 64.
        assertEquals(List.of(1, 1, 1, 32, 1, 64), List.of(stats.currentListeners, stats.status, stats.peakListeners,
                stats.maxListeners, stats.uniqueListeners, stats.bitrate));
        assertEquals("Mivorio Test Tone", stats.getStreamTitle());
    }

    @Test public void unusablePagesAreErrorsThatStillEndInEmptyStats() throws Exception {
        HttpServer bad = page(200, "<html><body>Not a status page</body></html>");
        HttpServer none = page(404, "");
        String badUri = "http://127.0.0.1:" + bad.getAddress().getPort() + "/stream";
        String noneUri = "http://127.0.0.1:" + none.getAddress().getPort() + "/stream";
        try {
            finish(new MetadataFetchTask(listener).execute(badUri));
            finish(new MetadataFetchTask(listener).execute(noneUri));
        } finally {
            bad.stop(0);
            none.stop(0);
        }
        // A server that is down may come back, so it is not reported as a bad page.
        finish(new MetadataFetchTask(listener).execute(noneUri));
        // Each failure gives an error callback followed by empty stats. The codes are -3 for a 200
        // page that is not a status page, -1 for the 404, and -2 once the server is gone.
        assertEquals(List.of(badUri + " -3", ListenerStats.empty(), noneUri + " -1", ListenerStats.empty(),
                noneUri + " -2", ListenerStats.empty()), heard);
    }

    @Test public void assetAndRemoteInfoTasksDeliverTags() throws Exception {
        List<TrackInfo> infos = new ArrayList<>();
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("tone.wav");
        // Metadata is keyed by descriptor, offset and length, so it matches only if AssetInfoTask
        // opens the asset with these same three values.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        String remote = "http://127.0.0.1:8765/tone.wav";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Maker");
        String broken = "http://127.0.0.1:8765/broken.wav";
        // This source throws on opening, and RemoteInfoTask then delivers null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

        finish(new AssetInfoTask(infos::add).execute(afd));
        finish(new RemoteInfoTask(infos::add).execute(remote));
        finish(new RemoteInfoTask(infos::add).execute(broken));
        // infos fills in execution order, because finish waits for each task before the next one
        // starts.
        assertEquals(List.of("Tone Maker", "Tones", "2024"), List.of(infos.get(0).artist, infos.get(0).album, infos.get(0).year));
        assertEquals("Remote Maker", infos.get(1).artist);
        // Keys that were never added come back null rather than empty.
        assertNull(infos.get(1).album);
        assertNull(infos.get(2));
    }
}
