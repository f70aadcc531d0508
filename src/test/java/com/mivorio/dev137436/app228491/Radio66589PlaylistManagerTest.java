package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.io.File;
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
public class Radio66589PlaylistManagerTest {
    private static final String P = "com.mivorio.dev137436.app228491.";
    private static final String FILE = "Radio66589_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Radio66589_PlaylistManager manager = Robolectric.setupService(Radio66589_PlaylistManager.class);

    @Before public void seed() {
        // As the screen's expandPlaylist does.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Radio66589/radio_playlist_228491_137436_66589";
        Radio66589_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    private static Intent action(String name) {
        return new Intent(P + "Radio66589.PlaylistManager.action." + name)
                .putExtra(P + "PlaylistManager.extra.FILENAME", FILE);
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

    @Test public void expandSavesAndASuccessfulLoadIsLoadedNotCancelled() throws Exception {
        RadioServer server = new RadioServer(new File("assets"), "tone.wav");
        server.start(RadioServer.DEFAULT_PORT);
        try {
            manager.onHandleIntent(action("EXPAND").putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Radio66589_track_files)
                    .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Radio66589_track_titles)
                    .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio66589_track_descriptions)
                    .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio66589_track_types)
                    .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
        } finally {
            server.stop();
        }
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, Radio66589_PlaylistManager.getStatus(app));
        Playlist expanded = Radio66589_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("http://127.0.0.1:8765/tone.wav", expanded.itemAt(2).uri);

        Radio66589_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(action("LOAD"));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        assertEquals(PlaylistStatus.FRESH, Radio66589_PlaylistManager.getStatus(app));
        assertTrue(Radio66589_PlaylistManager.getCurrentPlaylist().isEqualTo(expanded));

        assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        manager.onHandleIntent(action("LOAD"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts());
    }

    @Test public void missingFileAndMissingPlaylistEndInTheirStatus() {
        manager.onHandleIntent(action("LOAD"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
        Radio66589_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(action("SAVE"));
        assertEquals(List.of("ERROR ERROR_SAVING"), broadcasts());
    }
}
