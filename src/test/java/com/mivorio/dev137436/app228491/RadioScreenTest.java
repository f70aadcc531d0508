/*
 * Drives a radio screen end to end under Robolectric. open() clicks the screen's row in
 * StartActivity's list and builds the activity from the intent that click starts. pump() then
 * keeps idling the main looper and hands each started service intent by hand, either to the test's
 * AudioService or to a newly set-up playlist manager. A RadioServer serving the assets folder runs
 * once per class and answers the screens' network requests. startService must run before open() so
 * that binding to AudioService yields this test's instance. The tests click, long-press and
 * recreate the screen, then compare the views with the service's state.
 */
package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import radioserver.RadioServer;

/**
 * A radio screen as the app joins it: opened from the launcher, bound to AudioService, its
 * playlist manager running the intents it sends, the stand-in radio server serving the arrays'
 * URLs. A screen's test extends this with the screen and its title: one test a job.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RadioScreenTest {
    static final String P = "com.mivorio.dev137436.app228491.";
    /**
     * Shared by every test in the class: started once in startServer and stopped once in
     * stopServer, so it must not be stopped inside a test.
     */
    private static RadioServer server;
    final Class<? extends Activity> screen;
    /**
     * The string that must match a launcher row for open() to find the screen;
     * opensFromTheLauncher also checks it against the screen's title.
     */
    final int titleRes;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set fresh before each test; pump delivers AudioService start intents to this same object,
     * and the bind hook hands out its binder, so the screen and the assertions see one service.
     */
    AudioService service;
    /**
     * Set only by open(), so activity(), click, row and recreation all need open() to have run
     * first.
     */
    ActivityController<? extends Activity> controller;

    RadioScreenTest(Class<? extends Activity> screen, int titleRes) {
        this.screen = screen;
        this.titleRes = titleRes;
    }

    @BeforeClass public static void startServer() throws Exception {
        // Serves files from the "assets" folder on RadioServer.DEFAULT_PORT, where the screens'
        // arrays point their remote and live tracks.
        server = new RadioServer(new File("assets"), "tone.wav");
        server.start(RadioServer.DEFAULT_PORT);
    }

    @AfterClass public static void stopServer() {
        server.stop();
    }

    @Before public void startService() {
        // Every media source reports a 60000 ms duration and no preparation delay, so playback
        // starts at once and idleFor can move the clock, e.g. 3000 ms reads as 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.setupService(AudioService.class);
        // Binding to AudioService's component returns this test's service binder, so the screen
        // controls the same instance the assertions read.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** Opens the launcher, taps the screen's row and opens the screen it starts. */
    Activity open() {
        // setup() takes the launcher through create, start and resume so that its list is
        // populated.
        Activity launcher = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The launcher's list is taken as the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks each row whose item equals the title. If no row matches, nothing starts and
            // getNextStartedActivity returns null, so the next step fails.
            if (app.getString(titleRes).equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Builds the screen from the launcher's own intent so it receives the same extras, and
        // runs it through setup().
        controller = Robolectric.buildActivity(screen, intent).setup();
        // Runs the service and playlist-manager intents the new screen sends before the test looks
        // at it.
        pump();
        return controller.get();
    }

    /** Runs the main looper and the services the app started until nothing is left. */
    void pump() {
        // Capped at 50 rounds so work that keeps starting services cannot loop forever. Each round
        // handles at most one started service.
        for (int i = 0; i < 50; i++) {
            // Idles first so that posted work and broadcasts run, since these may start further
            // services.
            shadowOf(Looper.getMainLooper()).idle();
            // Consumes the next started service intent; an empty queue means nothing is left and
            // pumping ends.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // AudioService intents go to the shared instance with start id 1 and are not set
                // up anew.
                service.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                try {
                    // Each playlist-manager intent gets a newly set-up service of the class the
                    // intent names.
                    Service manager = Robolectric.setupService(Class.forName(name).asSubclass(Service.class));
                    // onHandleIntent is protected in IntentService, so it is reached by reflection
                    // and runs right here on the test thread, finishing before pump continues.
                    // Other service names are consumed and ignored.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(manager, intent);
                } catch (ReflectiveOperationException e) {
                    // Any reflection failure, including an exception thrown by onHandleIntent,
                    // fails the test as an AssertionError.
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Lets time pass on the main looper, as the player's clock. */
    void idleFor(long millis) {
        // Moves the main looper's clock forward and runs whatever falls due, such as the player's
        // time updates, then pumps the services that this work starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /** Waits for background work (the track-info tasks) to reach the main thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds. Each round idles the main
        // looper so that results posted from background threads get delivered.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    Activity activity() {
        return controller.get();
    }

    void click(int id) {
        // Pumps after the click so the service intents the click sends have run before the test
        // asserts.
        activity().findViewById(id).performClick();
        pump();
    }

    /** Clicks the options menu item, as the toolbar's menu does. */
    void menu(int id) {
        // Goes through the activity's options-item handling rather than the toolbar view, then
        // pumps the intents this sends.
        shadowOf(activity()).clickMenuItem(id);
        pump();
    }

    MenuItem toolbarItem(int id) {
        return ((Toolbar) activity().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    View row(int index) {
        RecyclerView recycler = (RecyclerView) activity().findViewById(R.id.recycler);
        // Measures and lays out at 480 by 800 so that holders exist. A row outside that area has
        // no holder, and itemView then throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity().findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String toast() {
        // The text of the most recent toast, or null when none has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test public void opensFromTheLauncherWithItsListControlsAndAdSlot() {
        Activity a = open();
        assertEquals(app.getString(titleRes), a.getTitle().toString());
        // The list shows one row per track in the service's playlist, and row 0 carries the first
        // track's title.
        assertEquals(service.getPlaylist().size(), ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(service.getPlaylist().itemAt(0).title, ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertTrue(shown(R.id.play) && !shown(R.id.pause) && a.findViewById(R.id.contentAdLayout) != null);
    }

    @Test public void playsATappedRowAndTheBarFollows() {
        open();
        // Tapping a row starts playback through AudioService; the pump delivers that intent.
        row(0).performClick();
        pump();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(service.getPlaylist().itemAt(0).title, text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play) && row(0).isActivated());
        // With the 60-second tracks set up in startService, three seconds of looper time shows as
        // 0:03.
        idleFor(3000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test public void pauseStopPreviousAndNext() {
        open();
        row(0).performClick();
        pump();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Next moves the playlist from index 0 to 1 and the bar's title follows; Prev moves it
        // back.
        click(R.id.next);
        assertEquals(1, service.getPlaylist().currentIndex());
        assertEquals(service.getPlaylist().itemAt(1).title, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().currentIndex());
        idleFor(2000);
        // Stop after two seconds of play resets the shown time to 0:00.
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test public void thePausedTimeBlinksOnlyWhileTheScreenIsShown() {
        open();
        row(0).performClick();
        pump();
        click(R.id.pause);
        // Pauses and stops the screen so that it is no longer shown while the player stays paused.
        controller.pause().stop();
        // Two half-second steps while the screen is stopped: the time must stay visible in each.
        for (int i = 0; i < 2; i++) {
            idleFor(500);
            assertTrue(shown(R.id.time_current));
        }
        controller.start().resume();
        pump();
        boolean hidden = false;
        // After resuming, at least one of two half-second steps must find the time hidden. |=
        // keeps any hidden sample.
        for (int i = 0; i < 2; i++) {
            idleFor(500);
            hidden |= !shown(R.id.time_current);
        }
        assertTrue(hidden);
    }

    @Test public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.getPlaybackOrder());
        assertEquals(app.getString(R.string.audio_shuffle_is_off), toast());
        // Toasts in the order the repeat indicator cycles. Click i expects RepeatMode.values()[(i
        // + 1) % 3]: values 1, 2, then back to 0. This assumes three modes, with the first one in
        // force when the screen opens.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], service.getPlaylist().repeatMode);
            assertEquals(app.getString(toasts[i]), toast());
        }
        // These menu items set a mode outright, whatever the indicators left: shuffle on and
        // repeat all.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    /** Long-presses the row and picks Track info in its context menu; returns the info dialog. */
    Dialog trackInfo(int index) throws InterruptedException {
        // The long press opens a list dialog, and item 0 starts fetching the track info. That
        // fetch first shows a progress dialog.
        row(index).performLongClick();
        shadowOf((android.app.AlertDialog) dialog()).clickOnItem(0);
        final Dialog progress = dialog();
        // Done once a dialog other than the progress one is the latest and is showing.
        waitFor(() -> dialog() != progress && dialog().isShowing());
        return dialog();
    }

    @Test public void trackInfoOfALiveStreamReadsItsServer() throws Exception {
        open();
        // A live track's info comes from the running server: a title ending in its stream name and
        // stats that include "64 kbps".
        Dialog info = trackInfo(indexOf(AudioItem.Source.LIVE));
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        String stats = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(title, title.endsWith("Mivorio Test Tone"));
        assertTrue(stats, stats.startsWith(app.getString(R.string.metadata_status_online)) && stats.contains("64 kbps"));
    }

    @Test public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        open();
        AudioItem item = service.getPlaylist().itemAt(indexOf(AudioItem.Source.ASSET));
        Dialog info = trackInfo(indexOf(AudioItem.Source.ASSET));
        assertEquals(item.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(item.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // Assets have no server statistics, so that section is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test public void anAssetsTrackInfoPendingAcrossRotationIsShownBeforeTheListLoads() throws Exception {
        open();
        int index = indexOf(AudioItem.Source.ASSET);
        AudioItem item = service.getPlaylist().itemAt(index);
        row(index).performLongClick();
        shadowOf((android.app.AlertDialog) dialog()).clickOnItem(0);
        // Recreated while the info is pending, and its progress dialog as restored, before the
        // playlist manager has loaded the list.
        controller.recreate();
        // Re-showing dialog 3 stands for the restored progress dialog. The pending asset's info
        // must still appear in it.
        activity().showDialog(3);
        waitFor(() -> dialog().isShowing() && dialog().findViewById(R.id.title_text) != null);
        assertEquals(item.title, ((TextView) dialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test public void trackInfoWithNothingToFetchToastsTheFailure() throws Exception {
        // The progress dialog as restored with no track pending.
        open().showDialog(3);
        waitFor(() -> app.getString(R.string.unable_to_get_track_info).equals(toast()));
    }

    @Test public void refreshExpandsTheListAgainWithASpinner() {
        open();
        // Before any pump, the refresh item shows its spinner (the action view is expanded) and an
        // EXPAND intent is queued; peek leaves that intent in the queue for pump.
        shadowOf(activity()).clickMenuItem(R.id.refresh);
        assertTrue(toolbarItem(R.id.refresh).isActionViewExpanded());
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        // Running the EXPAND intent collapses the spinner, and the list size then matches the
        // service's playlist again.
        pump();
        assertTrue(!toolbarItem(R.id.refresh).isActionViewExpanded());
        assertEquals(service.getPlaylist().size(), ((RecyclerView) activity().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test public void thePlayingTrackSurvivesRotation() {
        open();
        row(0).performClick();
        pump();
        // The pump after recreation rebinds the screen, which must show the playing track, the
        // pause button and the activated row.
        controller.recreate();
        pump();
        assertEquals(service.getPlaylist().itemAt(0).title, text(R.id.track_title));
        assertTrue(shown(R.id.pause) && row(0).isActivated());
    }

    @Test public void upReturnsToTheLauncher() {
        Activity a = open();
        // Home (Up) starts StartActivity and finishes the screen.
        menu(android.R.id.home);
        Intent up = shadowOf(a).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void thePreferencesEntryOpensThePreferencesScreen() {
        Activity a = open();
        assertTrue(toolbarItem(R.id.preferences) != null);
        menu(R.id.preferences);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(new ComponentName(app, PodcastPreferences.class), intent.getComponent());
    }

    /** The index of the screen's first track of that kind. */
    int indexOf(AudioItem.Source source) {
        // Returns the first matching position, so assertions about an asset or live track use
        // whichever of that kind comes first in the playlist.
        Playlist playlist = service.getPlaylist();
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.itemAt(i).source == source) {
                return i;
            }
        }
        // A screen without such a track fails the test here and not with a later index error.
        throw new AssertionError("no " + source + " track");
    }
}
