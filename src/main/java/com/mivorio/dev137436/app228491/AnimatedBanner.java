package com.mivorio.dev137436.app228491;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Show an animated banner with optional dismissal logic
 */
public abstract class AnimatedBanner {
    boolean visible = false;
    private boolean shown = false;
    DismissListener dismissListener;

    /**
     * Subclass should implement this method to return true if the banner should be shown
     */
    protected abstract boolean shouldShow();

    protected void onAttach(Activity activity) {
    }

    protected void onDetach(Activity activity) {
    }

    /**
     * Specify a layout resource id to inflate for the banner
     * @return a valid layout resource id
     */
    protected abstract int getLayoutId();

    /**
     * Subclass should implement this to modify the inflated layout.
     * @param activity the owner activity
     * @param view the inflated layout
     */
    protected abstract boolean onViewInflated(Activity activity, View view);

    protected void onDismissed(Activity activity) {}

    /**
     * Display a banner
     * @param which the banner position
     * @return true if the banner was displayed, false otherwise
     */
    @SuppressLint("InflateParams")
    public boolean show(final Activity activity, final ViewGroup group, final int which) {
        // Returns false without calling shouldShow when either argument is null.
        if (activity == null || group == null) return false;
        LayoutInflater inflater = activity.getLayoutInflater();
        final int layoutRes = getLayoutId();
        View view = null;

        if (shouldShow() && inflater != null) {
            // With a null root, layout params from the layout's root tag are dropped, and addView
            // applies the group's defaults.
            view = inflater.inflate(layoutRes, null);
            if (view != null) {
                // Allow subclass to do stuff with the view
                onViewInflated(activity, view);
            }
        }

        if (view != null) {
            group.addView(view);
            // Only BOTTOM and TOP with auto-hide enabled schedule a slide-out; any other position
            // keeps the banner in place.
            switch (which) {
                case Banners.Position.BOTTOM:
                    if (Banners.AutoHide.isEnabled(activity)) {
                        // The Handler binds to the calling thread's Looper, so show must run on a
                        // thread that has one, such as the UI thread.
                        Handler handler = new Handler();
                        // Moves the banner down by its own height (toY 1.0 relative to itself),
                        // off the bottom edge.
                        TranslateAnimation anim = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                        anim.setDuration(500);
                        anim.setInterpolator(new AccelerateInterpolator(1.0f));
                        anim.setAnimationListener(new HideOnEndListener(view));
                        // Starts the 500 ms slide 20000 ms (20 s) after the banner is added.
                        handler.postDelayed(new StartAnimationRunnable(view, anim), 20000);
                        return true;
                    }
                    break;
                case Banners.Position.TOP:
                    if (Banners.AutoHide.isEnabled(activity)) {
                        Handler handler = new Handler();
                        TranslateAnimation anim = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                        anim.setDuration(500);
                        anim.setInterpolator(new AccelerateInterpolator(1.0f));
                        anim.setAnimationListener(new HideOnEndListener(view));
                        handler.postDelayed(new StartAnimationRunnable(view, anim), 20000);
                        return true;
                    }
                    break;
            }
            // Returns true whenever a view was added, whether or not a hide was scheduled.
            return true;
        }

        return false;
    }
}
