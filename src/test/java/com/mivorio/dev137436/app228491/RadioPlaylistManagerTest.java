package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import radioserver.RadioServer;

/**
 * A screen's playlist manager running LOAD, EXPAND, SAVE and CANCEL against the stand-in radio
 * server. A manager's test extends this with the screen's name and the manager's own entry
 * points and static accessors, whose names differ from manager to manager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioPlaylistManagerTest<M extends IntentService> {
    static final String P = "com.mivorio.dev137436.app228491.";
    final Application app = RuntimeEnvironment.getApplication();
    final String screen;
    final String file;
    final M manager;
    private final BiConsumer<M, Intent> handle;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Predicate<ContextWrapper> expanding;
    private final Predicate<ContextWrapper> busy;

    /**
     * @param screen the screen's name, e.g. "Radio14314": its actions, file and arrays are named after it
     * @param handle the manager's onHandleIntent
     * @param busy whether the manager is loading, saving or expanding
     */
    RadioPlaylistManagerTest(String screen, Class<M> managerClass, BiConsumer<M, Intent> handle,
            Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> current, Consumer<Playlist> setCurrent,
            Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> busy) {
        this.screen = screen;
        this.file = screen + "_playlist.json";
        this.manager = Robolectric.setupService(managerClass);
        this.handle = handle;
        this.status = status;
        this.current = current;
        this.setCurrent = setCurrent;
        this.expanding = expanding;
        this.busy = busy;
    }

    @Before public void seed() {
        // As the screen does before it expands (its expandPlaylist, loadPlaylistFromResources or refreshPlaylist).
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = screen + "/radio_playlist_228491_137436_" + screen.substring("Radio".length());
        setCurrent.accept(builder.build());
    }

    Intent action(String name) {
        return new Intent(P + screen + ".PlaylistManager.action." + name)
                .putExtra(P + "PlaylistManager.extra.FILENAME", file);
    }

    Intent expand() {
        return action("EXPAND").putExtra(P + "PlaylistManager.extra.FILES_RES_ID", array("track_files"))
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", array("track_titles"))
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", array("track_descriptions"))
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", array("track_types"))
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    /** The screen's R.array.{screen}_{kind}. */
    private int array(String kind) {
        int id = app.getResources().getIdentifier(screen + "_" + kind, "array", app.getPackageName());
        assertNotEquals(screen + "_" + kind, 0, id);
        return id;
    }

    void handle(Intent intent) {
        handle.accept(manager, intent);
    }

    /** The manager's broadcasts since the last call: the action's last word, then STATUS if any. */
    List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
            sent.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    /** Expands the seeded playlist with the server up, which saves it; returns the expanded playlist. */
    Playlist expandFromTheServer() throws Exception {
        RadioServer server = new RadioServer(new File("assets"), "tone.wav");
        server.start(RadioServer.DEFAULT_PORT);
        try {
            handle(expand());
        } finally {
            server.stop();
        }
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        Playlist expanded = current.get();
        assertEquals(3, expanded.size());
        assertEquals("http://127.0.0.1:8765/tone.wav", expanded.itemAt(2).uri);
        return expanded;
    }

    @Test public void expandFetchesFromTheServerSavesAndLoadsBackUntilStale() throws Exception {
        Playlist expanded = expandFromTheServer();
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        assertFalse(busy.test(app));
        assertTrue(expanded.itemAt(0).isAsset() && expanded.itemAt(1).source.isLive());
        AudioItem remote = expanded.itemAt(2);
        assertEquals("Remote Tone", remote.title);
        assertTrue(remote.isDownloadable() && !remote.source.isLive());

        setCurrent.accept(null);
        handle(action("LOAD"));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        assertTrue(current.get().isEqualTo(expanded));

        assertTrue(app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        handle(action("LOAD"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts());
        // 0 takes any age.
        handle(action("LOAD").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        // A save makes the stale file fresh again.
        handle(action("SAVE"));
        assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());
        handle(action("LOAD"));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
    }

    @Test public void missingUnreadableUnnamedAndUnexpandableEndInTheirStatus() throws Exception {
        handle(action("LOAD"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
        try (FileOutputStream out = app.openFileOutput(file, 0)) {
            out.write("not json".getBytes());
        }
        handle(action("LOAD"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
        handle(action("LOAD").putExtra(P + "PlaylistManager.extra.FILENAME", ""));
        assertEquals(List.of("ERROR ERROR_LOADING"), broadcasts());
        // No server: the m3u entry can't be fetched.
        handle(expand());
        assertEquals(List.of("ERROR ERROR_EXPANDING"), broadcasts());
        // An array id left out reads as 0, which names no array.
        Intent noTitles = expand();
        noTitles.removeExtra(P + "PlaylistManager.extra.TITLES_RES_ID");
        handle(noTitles);
        assertEquals(List.of("ERROR ERROR_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status.apply(app));
        // Nothing is written: the file is still as it was.
        assertEquals("not json", new String(Files.readAllBytes(app.getFileStreamPath(file).toPath())));
        setCurrent.accept(null);
        handle(action("SAVE"));
        assertEquals(List.of("ERROR ERROR_SAVING"), broadcasts());
        assertFalse(busy.test(app));
    }

    @Test public void cancelStopsAnExpansionWaitingOnTheServer() throws Exception {
        // A server that takes the request and never answers.
        try (ServerSocket silent = new ServerSocket(RadioServer.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            Intent expand = expand();
            Thread worker = new Thread(() -> handle(expand));
            worker.start();
            try (Socket request = silent.accept()) {
                assertTrue(expanding.test(app));
                manager.onStartCommand(action("CANCEL"), 0, 2);
                worker.join(10000);
            }
            assertFalse(worker.isAlive());
        }
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
    }
}
