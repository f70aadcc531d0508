/*
 * Hides the given view once an animation it listens to ends; start and repeat events do nothing.
 */
package com.mivorio.dev137436.app228491;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides a banner once its slide-out animation ends.
 */
class HideOnEndListener implements Animation.AnimationListener {
    private final View view;

    HideOnEndListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the banner also stops taking layout space.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
