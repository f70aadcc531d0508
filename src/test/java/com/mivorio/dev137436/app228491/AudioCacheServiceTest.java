/*
 * Runs AudioCacheService end to end against a local RadioServer that serves assets/tone.wav. setUp
 * starts the server, records every AudioCache broadcast in a list, and binds the service directly
 * to get its instance. Tests send intents or call that instance, then loop in waitFor, which calls
 * pump until a condition holds. pump destroys services that stopped themselves, creates and starts
 * services for queued start intents such as FileDownloader, and idles the main looper. Assertions
 * read the recorded broadcasts through sent and statuses and check the cache files on disk.
 */
package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import com.mivorio.dev137436.app228491.CacheItem.CacheState;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import radioserver.RadioServer;

/**
 * The audio cache as a caller uses it: start intents and the bound service, with real downloads
 * from the radio server stand-in. The test plays the system's part: it hands each started intent
 * to its service (IntentServices then work on their own threads) and destroys a service once it
 * has stopped itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action names are built as P + "AudioCache.broadcast." + name, and extra keys as P + "extra."
     * + name.
     */
    private static final String P = "com.mivorio.dev137436.app228491.";
    /**
     * The path is relative to the working directory. The server serves this file's folder, and
     * downloads are compared byte for byte with the file.
     */
    private static final File TONE = new File("assets/tone.wav");

    /**
     * Maps each service class to its live controller; a class absent from the map counts as not
     * running.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Holds the start id last delivered to each class, which pump compares with that service's
     * stopSelf id.
     */
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    /**
     * Holds every matching broadcast in arrival order. The receiver runs on the main looper, so
     * the list grows during pump's idle step.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * A single counter shared by all service classes, so start ids keep rising across services.
     */
    private int startId;
    private Application app;
    private RadioServer server;
    private AudioCacheService cache;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new RadioServer(TONE.getParentFile(), TONE.getName());
        // Port 0 lets the system pick a free port, which server.url then builds addresses with.
        server.start(0);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Intents sent with CATEGORY_DEFAULT only match a filter that also lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class, controller);
        // onBind is called directly instead of bindService. The weak reference stays valid because
        // the controller kept in running holds the service.
        cache = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Destroys every service still running, AudioCacheService included, so none outlives the
        // test.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        server.stop();
    }

    /** One turn of the system: stop what stopped itself, deliver started intents, run the main looper. */
    private void pump() throws Exception {
        // The key set is copied because entries are removed inside the loop.
        for (Class<?> type : new ArrayList<>(running.keySet())) {
            ServiceController<? extends Service> controller = running.get(type);
            // stopSelf() stops it; stopSelf(id) only when id is the latest start
            int stopId = shadowOf(controller.get()).getStopSelfId();
            // E.g. with starts 3 and 4 delivered, stopSelf(3) leaves the service running while
            // stopSelf(4) destroys it.
            if (shadowOf(controller.get()).isStoppedBySelf() && (stopId == 0 || stopId == lastStartId.get(type))) {
                controller.destroy();
                running.remove(type);
            }
        }
        Intent intent;
        // Drains, in order, every intent passed to startService since the last turn.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // A service is created only on its first intent; later intents reuse the running
            // instance.
            if (!running.containsKey(type)) {
                running.put(type, Robolectric.buildService(type, intent).create());
            }
            lastStartId.put(type, ++startId);
            // This id is what the service later passes to stopSelf(id).
            running.get(type).withIntent(intent).startCommand(0, startId);
        }
        // Runs main-thread work: broadcast delivery and anything the services posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // Ten-second limit. Each round pumps and then sleeps 5 ms so IntentService worker threads
        // can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
            Thread.sleep(5);
        }
    }

    /**
     * A null extra matches every intent of the action; otherwise value must be non-null and equal
     * the string extra.
     */
    private List<Intent> sent(String action, String extra, String value) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
                    && (extra == null || value.equals(intent.getStringExtra(P + "extra." + extra)))) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Returns the STATUS_CHANGE states sent for one uri, in broadcast order.
     */
    private List<String> statuses(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : sent("STATUS_CHANGE", "FILE", uri)) {
            states.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return states;
    }

    private Intent downloadIntent(String uri) {
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true);
    }

    /**
     * Checks both the final path and its .part file, so no partial download is left behind.
     */
    private void assertNoFiles(String path) {
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void downloadLandsInTheCacheAndIsThenAlreadyInCache() throws Exception {
        String uri = server.url("/tone.wav");
        app.startService(downloadIntent(uri));
        waitFor(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        String path = cache.getFilePath(uri);
        assertTrue(path.startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(Files.readAllBytes(TONE.toPath()), Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(path, sent("DOWNLOADING", "FROM_URI", uri).get(0).getStringExtra(P + "extra.TO_PATH"));
        Intent downloaded = sent("DOWNLOADED", "FROM_URI", uri).get(0);
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));

        app.startService(downloadIntent(uri));
        waitFor(() -> !sent("ALREADY_IN_CACHE", "FROM_URI", uri).isEmpty());
        assertEquals(path, sent("ALREADY_IN_CACHE", "FROM_URI", uri).get(0).getStringExtra(P + "extra.TO_PATH"));
        // No FileDownloader is running after the cache hit, and DOWNLOADED was not sent a second
        // time.
        assertFalse(running.containsKey(FileDownloader.class));
        assertEquals(1, sent("DOWNLOADED", "FROM_URI", uri).size());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = server.url("/tone.wav");
        // Calls the bound instance directly; waitFor's pumps deliver whatever service it starts.
        assertTrue(cache.download(uri, false, false));
        waitFor(() -> cache.isCached(uri));
        String path = cache.getFilePath(uri);

        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        waitFor(() -> !sent("DELETED", "FROM_URI", uri).isEmpty());
        assertNoFiles(path);
        assertEquals(path, sent("DELETED", "FROM_URI", uri).get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(cache.isCached(uri));
        assertEquals(CacheState.READY, cache.getStatus(uri));
        assertFalse(cache.deleteItem(uri));
    }

    @Test
    public void cancelStopsARunningDownloadAndTheQueuedOneGoesOn() throws Exception {
        // The stream holds the first download in DOWNLOADING long enough to cancel it, and waiting
        // for one listener confirms the server has the connection open.
        String uri = server.url(RadioServer.STREAM_PATH);
        String queued = server.url("/tone.wav");
        cache.download(uri, false, false);
        waitFor(() -> cache.getStatus(uri) == CacheState.DOWNLOADING && server.getCurrentListeners() == 1);
        cache.download(queued, false, false);
        // Delivers the second request so it waits behind the running one.
        pump();

        // The IntentService's private worker looper is kept so its thread can be joined after the
        // service is destroyed.
        Looper worker = ReflectionHelpers.getField(running.get(FileDownloader.class).get(), "mServiceLooper");
        cache.cancelDownload(uri);
        waitFor(() -> !running.containsKey(FileDownloader.class));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(queued));
        // CANCELLED is checked only after the worker thread ends and one more pump, so its final
        // broadcast has been delivered.
        worker.getThread().join(10000);
        pump();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri));
        assertNoFiles(cache.getFilePath(uri));
        // The server must see the connection close, so no listener is left over for later tests.
        waitFor(() -> server.getCurrentListeners() == 0);
    }

    @Test
    public void cacheMapSurvivesSelectingAnotherFileAndBack() throws Exception {
        String uri = server.url("/tone.wav");
        cache.selectCache("A_cache.dat");
        waitFor(() -> sent("LOADED", "FILENAME", "A_cache.dat").size() == 1);
        cache.download(uri, false, false);
        waitFor(() -> cache.isCached(uri));
        String path = cache.getFilePath(uri);

        cache.selectCache("B_cache.dat");
        waitFor(() -> sent("LOADED", "FILENAME", "B_cache.dat").size() == 1);
        // The B map lacks the uri, which shows each file keeps its own map.
        assertFalse(cache.hasItem(uri));
        cache.selectCache("A_cache.dat");
        waitFor(() -> sent("LOADED", "FILENAME", "A_cache.dat").size() == 2);

        // Traced counts: switching to B saves A and loads B; switching back saves B and loads A a
        // second time, so each file is saved once.
        assertEquals(1, sent("SAVED", "FILENAME", "A_cache.dat").size());
        assertEquals(1, sent("SAVED", "FILENAME", "B_cache.dat").size());
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getFilePath(uri));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
    }

    @Test
    public void refusedOrFailedDownloadsEndInErrorWithNoFile() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // third uri fails on connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // a text/html answer, an HTTP error, a connection that can't be opened
        String[] uris = {server.url(RadioServer.STATUS_PATH), server.url("/missing.wav"),
                "http://127.0.0.1:" + closedPort + "/tone.wav"};
        for (String uri : uris) {
            cache.download(uri, false, false);
        }
        // All three requests are queued before the wait, and each still ends in ERROR.
        waitFor(() -> Arrays.stream(uris).allMatch(uri -> cache.getStatus(uri) == CacheState.ERROR));
        for (String uri : uris) {
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(uri));
            assertNoFiles(cache.getFilePath(uri));
            assertFalse(cache.isCached(uri));
        }
        // One ERROR broadcast per failed uri, three in all.
        assertEquals(3, sent("ERROR", null, null).size());
    }
}
