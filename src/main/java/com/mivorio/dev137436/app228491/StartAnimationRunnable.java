/*
 * Runnable that holds one view and one translate animation; running it starts that animation on
 * that view, so the start can be scheduled as a task.
 */
package com.mivorio.dev137436.app228491;

import android.view.View;
import android.view.animation.TranslateAnimation;

/**
 * Starts a banner's slide-out animation when run.
 */
class StartAnimationRunnable implements Runnable {
    private final View view;
    private final TranslateAnimation animation;

    StartAnimationRunnable(View view, TranslateAnimation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
