/*
 * Tests how InterstitialHelperBase orders an ad show against the post action for each
 * InterstitialState. It uses Helper, a subclass whose state and show outcome are fixed at
 * construction and which logs "ad" on every show attempt and "action" when the post action runs.
 * It also tests the static broadcast receiver: once awaitingItem is set, the receiver stores the
 * item from the first Paused state broadcast. The receiver registration and static fields outlive
 * a test, so tearDown clears them.
 */
package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /**
     * Helper can always display and is always ready, so every show call reaches tryShow. Its shows
     * flag decides whether that attempt succeeds.
     */
    static class Helper extends InterstitialHelperBase {
        final List<String> log = new ArrayList<>();
        final int state;
        final boolean shows;

        Helper(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        @Override protected int getState() { return state; }
        @Override protected boolean canDisplay() { return true; }
        @Override protected boolean isReady(Activity trigger) { return true; }
        @Override protected boolean tryShow(Activity activity) {
            log.add("ad");
            return shows;
        }
        @Override protected void dismiss() { }

        List<String> show(Activity activity) {
            // Asserts that show returns the tryShow outcome, and returns the log so that calls can
            // be chained into assertions.
            assertEquals(shows, show(activity, () -> log.add("action")));
            return log;
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The static receiver and fields would otherwise carry into the next test and change its
     * results.
     */
    @After public void tearDown() {
        InterstitialHelperBase.unregisterReceiver(RuntimeEnvironment.getApplication());
        InterstitialHelperBase.awaitingItem = false;
        InterstitialHelperBase.currentItem = null;
    }

    @Test public void showRunsPostActionWhereStateSays() {
        // RUN_BEFORE_SHOW runs the action before the ad, and RUN_AFTER_SHOW runs it after.
        assertEquals(List.of("action", "ad"), new Helper(InterstitialState.RUN_BEFORE_SHOW, true).show(activity));
        assertEquals(List.of("ad", "action"), new Helper(InterstitialState.RUN_AFTER_SHOW, true).show(activity));

        // RUN_ON_STOPPED holds the action through a resume, runs it on the first stop, and does
        // not run it again on the second stop.
        Helper stopped = new Helper(InterstitialState.RUN_ON_STOPPED, true);
        assertEquals(List.of("ad"), stopped.show(activity));
        stopped.onPlaybackResumed();
        assertEquals(List.of("ad"), stopped.log);
        stopped.onPlaybackStopped();
        stopped.onPlaybackStopped();
        assertEquals(List.of("ad", "action"), stopped.log);

        Helper resumed = new Helper(InterstitialState.RUN_ON_RESUMED, true);
        assertEquals(List.of("ad"), resumed.show(activity));
        resumed.onPlaybackResumed();
        assertEquals(List.of("ad", "action"), resumed.log);
        // RUN_ON_RESUMED also fires on a stop, whichever comes first.
        Helper resumedByStop = new Helper(InterstitialState.RUN_ON_RESUMED, true);
        resumedByStop.show(activity);
        resumedByStop.onPlaybackStopped();
        assertEquals(List.of("ad", "action"), resumedByStop.log);
    }

    /**
     * When tryShow fails, the action runs exactly once in every state, even after a later stop.
     * Only RUN_BEFORE_SHOW logs it before the ad attempt.
     */
    @Test public void failedShowRunsPostActionOnceAtOnce() {
        for (int state : new int[] {InterstitialState.RUN_BEFORE_SHOW, InterstitialState.RUN_AFTER_SHOW,
                InterstitialState.RUN_ON_STOPPED, InterstitialState.RUN_ON_RESUMED}) {
            Helper helper = new Helper(state, false);
            List<String> log = helper.show(activity);
            helper.onPlaybackStopped();
            assertEquals(1, log.stream().filter("action"::equals).count());
            assertEquals(state == InterstitialState.RUN_BEFORE_SHOW ? "action" : "ad", log.get(0));
        }
    }

    @Test public void receiverCapturesItemOfFirstPauseAfterAwaiting() {
        Context context = RuntimeEnvironment.getApplication();
        InterstitialHelperBase.registerReceiver(context);
        AudioItem first = new AudioItem("One", "", "one.wav", AudioItem.Source.ASSET);
        AudioItem second = new AudioItem("Two", "", "two.wav", AudioItem.Source.ASSET);

        // With awaitingItem unset, a Paused broadcast is ignored.
        send(context, AudioService.PlaybackState.Paused, first);
        assertNull(InterstitialHelperBase.currentItem);

        InterstitialHelperBase.awaitingItem = true;
        // While awaiting, a Playing broadcast is ignored; only Paused captures an item.
        send(context, AudioService.PlaybackState.Playing, second);
        assertNull(InterstitialHelperBase.currentItem);
        send(context, AudioService.PlaybackState.Paused, first);
        // The first Paused broadcast stores its item and clears awaitingItem, so the second Paused
        // broadcast leaves first in place.
        send(context, AudioService.PlaybackState.Paused, second);
        assertEquals(first, InterstitialHelperBase.currentItem);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }

    /**
     * Sends the state as its enum name plus the item as an extra, then idles the main looper so
     * the receiver runs before the caller asserts.
     */
    private static void send(Context context, AudioService.PlaybackState state, AudioItem item) {
        Intent i = new Intent(InterstitialHelperBase.BROADCAST_STATE_CHANGED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(InterstitialHelperBase.EXTRA_STATE, state.name());
        i.putExtra(InterstitialHelperBase.EXTRA_CURRENT_ITEM, item);
        context.sendBroadcast(i);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
