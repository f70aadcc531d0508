/*
 * Runs a caller's follow-up action around an interstitial ad. Subclasses supply the display calls,
 * and getState() supplies the timing mode. show stores the action and runs it before or after
 * tryShow, depending on the mode, or leaves it for onPlaybackStopped or onPlaybackResumed.
 * Separately, static state and a broadcast receiver record the audio service's current item when a
 * Paused state arrives while awaitingItem is set.
 */
package com.mivorio.dev137436.app228491;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    private Runnable pendingAction;
    boolean enabled = true;

    protected abstract int getState();

    /**
     * Storing the action replaces any earlier one not yet run. runPendingAction clears it after
     * running, so it runs at most once per call even when both branches apply. If the ad shows in
     * another mode, the action waits for a playback callback. Returns what tryShow reported.
     */
    public final boolean show(Activity activity, Runnable postAction) {
        pendingAction = postAction;

        if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        boolean willShow = tryShow(activity);

        if (!willShow || getState() == InterstitialState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        return willShow;
    }

    protected abstract boolean canDisplay();

    protected abstract boolean isReady(Activity trigger);

    protected abstract boolean tryShow(Activity activity);

    protected abstract void dismiss();

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected void onDismissed() {
    }

    /**
     * RUN_ON_RESUMED also runs here, so in that mode a stop that comes first consumes the action
     * and onPlaybackResumed finds nothing left; AdManager is notified on every call.
     */
    protected final void onPlaybackStopped() {
        if (getState() == InterstitialState.RUN_ON_STOPPED || getState() == InterstitialState.RUN_ON_RESUMED) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    protected final void onPlaybackResumed() {
        if (getState() == InterstitialState.RUN_ON_RESUMED) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    protected final static String BROADCAST_STATE_CHANGED = "com.mivorio.dev137436.app228491.broadcast.STATE_CHANGED";
    protected final static String EXTRA_STATE = "com.mivorio.dev137436.app228491.extra.STATE";
    public final static String EXTRA_CURRENT_ITEM = "com.mivorio.dev137436.app228491.extra.CURRENT_ITEM";

    static boolean awaitingItem;
    static boolean playing;
    static AudioItem currentItem;
    static Context appContext;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && BROADCAST_STATE_CHANGED.equals(action)) {
                    String stateName = intent.getStringExtra(EXTRA_STATE);
                    // valueOf throws if the state extra is missing or names no PlaybackState
                    // constant; only Paused is acted on, and only once per awaitingItem request.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Paused:
                            if (awaitingItem) {
                                currentItem = intent.getParcelableExtra(EXTRA_CURRENT_ITEM);
                                awaitingItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }

    private static AudioServiceReceiver audioReceiver;

    static void registerReceiver(Context context) {
        // The static field makes registration idempotent, so repeated calls add at most one
        // receiver.
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, audioFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }
}
