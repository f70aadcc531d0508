/*
 * Drives SoundboardService through start-command intents whose action names are appended to a
 * shared prefix, each carrying a track index. Robolectric's shadowed MediaPlayer reports every
 * source as 2000 ms long, and its create listener keeps the newest player's shadow for assertions.
 * setUp binds the service and gives it a two-sound playlist: the asset tone at index 0 and the
 * remote bell at 1. Each test then checks the current item, the player state, the service state,
 * the foreground notification text, and whether the service stopped itself.
 */
package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * send() appends names such as PLAY or SKIP to this prefix to form the intent action.
     */
    static final String ACTION = "com.mivorio.dev137436.app228491.soundboard.action.";
    /**
     * Only compared as the player's data source; the shadowed player never fetches it.
     */
    static final String BELL = "http://127.0.0.1:8765/bell.wav";

    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private ShadowMediaPlayer player;
    private final AudioItem tone = new AudioItem("Tone", "", "tone.wav", AudioItem.Source.ASSET);
    private final AudioItem bell = new AudioItem("Bell", "", BELL, AudioItem.Source.REMOTE);

    @Before public void setUp() {
        // Sounds last 2 s; the asset's descriptor differs on each open, so every source is served.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Every new player overwrites the field, so assertions always inspect the most recently
        // created player.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        // create() runs the service's onCreate before it is bound.
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        // A client binds the service and hands it its sounds.
        ((SoundboardService) ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get())
                .setPlaylist(new Playlist("sounds", Arrays.asList(tone, bell)));
    }

    /**
     * Idling for zero time runs work the command already posted to the main looper, so assertions
     * see its effects.
     */
    private void send(String action, int index) {
        controller.withIntent(new Intent(ACTION + action).putExtra(AudioService.EXTRA_TRACK_INDEX, index)).startCommand(0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Throws if the service never went into the foreground, since there is then no last
     * notification.
     */
    private String notificationText() {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test public void playPlaysNamedSoundWithNotificationAndStopsAtItsEnd() {
        send("PLAY", 1);
        assertSame(bell, service.getCurrentItem());
        assertEquals(DataSource.toDataSource(BELL), player.getDataSource());
        assertEquals(State.STARTED, player.getState());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        String playing = service.getString(R.string.audio_notification_playing);
        // The notification text is the sound's name followed by the localized playing string in
        // parentheses, for example "Bell (…)".
        assertEquals("Bell (" + playing + ")", notificationText());

        // A PLAY for another index while a sound is playing switches to it and updates the
        // notification.
        send("PLAY", 0);
        assertSame(tone, service.getCurrentItem());
        assertEquals(State.STARTED, player.getState());
        assertEquals("Tone (" + playing + ")", notificationText());

        // A sound plays once: at its end the service stops instead of going on to the next one.
        idle(2500);
        // After 2500 ms the 2000 ms sound has ended and the state is Stopped, yet the playlist's
        // current item stays on the sound that finished.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertSame(tone, service.getPlaylist().currentItem());
    }

    @Test public void playOnPlayingSoundRewindsIt() {
        send("PLAY", 0);
        idle(800);
        // 800 ms of fake time moves the playhead at least that far.
        assertTrue(player.getCurrentPositionRaw() >= 800);
        send("PLAY", 0);
        // Re-playing the same index seeks back near 0 rather than creating a new item, and keeps
        // it started.
        assertTrue(player.getCurrentPositionRaw() < 100);
        assertEquals(State.STARTED, player.getState());
        assertSame(tone, service.getCurrentItem());
    }

    @Test public void pauseRewindSkipAndStop() {
        send("PLAY", 0);
        idle(800);
        send("PAUSE", 0);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(State.PAUSED, player.getState());
        send("REWIND", 0);
        // REWIND resets the position to 0 but keeps the service Paused; PLAY_IF_PAUSED then
        // resumes it.
        assertEquals(0, player.getCurrentPositionRaw());
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send("PLAY_IF_PAUSED", 0);
        assertEquals(State.STARTED, player.getState());

        // SKIP moves from index 0 to 1 and plays it.
        send("SKIP", 0);
        assertSame(bell, service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The last sound has no next one: SKIP leaves it playing.
        send("SKIP", 0);
        assertSame(bell, service.getCurrentItem());
        send("PAUSE_IF_PLAYING", 0);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        send("STOP", 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // STOP returns the player to IDLE and the service stops itself.
        assertEquals(State.IDLE, player.getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
