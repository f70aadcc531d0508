package com.mivorio.dev137436.app228491;

/**
 * When InterstitialHelperBase runs the caller's action, as returned by its getState().
 */
public final class InterstitialState {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_STOPPED = 2;
    public static final int RUN_ON_RESUMED = 3;

    private InterstitialState() {
    }
}
