/*
 * Runs AudioService under Robolectric with a three-track playlist in which the shadow media player
 * gives every track a one-second duration. Each test starts tracks by sending play intents
 * straight to onStartCommand. It then moves the main looper's clock past a track's end, so the
 * service's completion handling runs without real audio. The tests check that a finished track
 * moves on according to the repeat mode while the foreground notification shows the title. They
 * also check that a track whose data source throws stops playback, sends an error broadcast and
 * removes the notification.
 */
package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioService service = Robolectric.setupService(AudioService.class);
    private Playlist playlist;

    @Before public void threeOneSecondTracks() {
        // Every data source reports 1000 ms of duration and no preparation delay, so each track
        // completes exactly 1000 ms after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The third entry is a remote URL at index 2, the last position, so it serves both for
        // wrap-around at the list end and as the source that is made to fail.
        String[] files = {"tone.wav", "tone.wav", "http://127.0.0.1:8765/missing.mp3"};
        playlist = new Playlist.PlaylistBuilder("test", "").addTracks(files, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "remote"}).build();
        service.setPlaylist(playlist);
    }

    /**
     * After the intent, idle runs the work the service posted to the main looper, so the
     * assertions see the state that playback settled into.
     */
    private void play(int index) {
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays past the current track's end and returns the track then current. */
    private int afterTheEnd() {
        // 1100 ms is 100 ms past the 1000 ms track length, so exactly one completion fires; the
        // next track would not end until about 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return playlist.currentIndex();
    }

    @Test public void aTrackEndMovesOnByTheRepeatModeWithTheNotificationUp() {
        play(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("A (playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        // Trace: track 0 ends and play moves to 1. Under ONE_TRACK, track 1 ends and restarts at
        // 1. Under ALL_TRACKS, the last track (2) wraps to 0. Under OFF, the last track ends in
        // Stopped with position -1.
        assertEquals(1, afterTheEnd());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(1, afterTheEnd());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        assertEquals(0, afterTheEnd());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        afterTheEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(-1, service.getPosition());
    }

    @Test public void aTrackThatCannotPlayIsReportedAndStops() {
        // The shadow throws this IOException when the service opens the data source for track C,
        // so play(2) exercises the failure path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.itemAt(2).uri), new IOException("refused"));
        play(0);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        play(2);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The error is expected to be the most recent broadcast the application sent.
        Intent error = sent.get(sent.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        // The message is the app's string resource formatted with the failed track's title, "C".
        assertEquals(app.getString(R.string.audio_error_playing, "C"), error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
