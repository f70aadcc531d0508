package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class Radio66588PlaylistManagerTest {
    private static final String P = "com.mivorio.dev137436.app228491.";
    private static final String FILE = "Radio66588_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Radio66588_PlaylistManager manager = Robolectric.setupService(Radio66588_PlaylistManager.class);

    @Before public void seed() {
        // As the screen's loadPlaylistFromResources does.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Radio66588/radio_playlist_228491_137436_66588";
        Radio66588_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    private static Intent action(String name) {
        return new Intent(P + "Radio66588.PlaylistManager.action." + name)
                .putExtra(P + "PlaylistManager.extra.FILENAME", FILE);
    }

    private static Intent expand() {
        return action("EXPAND").putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Radio66588_track_files)
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Radio66588_track_titles)
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio66588_track_descriptions)
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio66588_track_types)
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    /** The manager's broadcasts since the last call: the action's last word, then STATUS if any. */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
            sent.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    @Test public void expandFetchesFromTheServerSavesAndLoadsBackUntilStale() throws Exception {
        RadioServer server = new RadioServer(new File("assets"), "tone.wav");
        server.start(RadioServer.DEFAULT_PORT);
        try {
            manager.onHandleIntent(expand());
        } finally {
            server.stop();
        }
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, Radio66588_PlaylistManager.getStoredStatus(app));
        Playlist expanded = Radio66588_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("http://127.0.0.1:8765/tone.wav", expanded.itemAt(2).uri);

        Radio66588_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(action("LOAD"));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        assertTrue(Radio66588_PlaylistManager.getCurrentPlaylist().isEqualTo(expanded));
        assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        manager.onHandleIntent(action("LOAD"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts());
        // 0 takes any age.
        manager.onHandleIntent(action("LOAD").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
    }

    @Test public void missingUnreadableUnnamedAndUnexpandableEndInTheirStatus() throws Exception {
        manager.onHandleIntent(action("LOAD"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not json".getBytes());
        }
        manager.onHandleIntent(action("LOAD"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
        manager.onHandleIntent(action("LOAD").putExtra(P + "PlaylistManager.extra.FILENAME", ""));
        assertEquals(List.of("ERROR ERROR_LOADING"), broadcasts());
        // No server: the m3u entry can't be fetched.
        manager.onHandleIntent(expand());
        assertEquals(List.of("ERROR ERROR_EXPANDING"), broadcasts());
        Radio66588_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(action("SAVE"));
        assertEquals(List.of("ERROR ERROR_SAVING"), broadcasts());
    }
}
