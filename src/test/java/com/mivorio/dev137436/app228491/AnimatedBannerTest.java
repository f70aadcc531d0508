/*
 * Robolectric tests of AnimatedBanner through a minimal subclass. shouldShow is a switch, the
 * layout is a platform list row, and onViewInflated records the view so the test can check it is
 * the child added to the group. Time is advanced by idling the main looper, so the delayed
 * slide-out is checked at fixed instants.
 */
package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AnimatedBannerTest {
    static class Banner extends AnimatedBanner {
        boolean show = true;
        View inflated;

        @Override protected boolean shouldShow() { return show; }
        @Override protected int getLayoutId() { return android.R.layout.simple_list_item_1; }
        @Override protected boolean onViewInflated(Activity activity, View view) {
            inflated = view;
            return true;
        }
    }

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Advances the paused main looper's clock by millis, running each posted task that falls due
     * in that span.
     */
    private void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test public void shownBannerSlidesOutAfterDelayAndIsHidden() {
        for (int position : new int[] {Banners.Position.BOTTOM, Banners.Position.TOP}) {
            FrameLayout group = new FrameLayout(activity);
            activity.setContentView(group);
            Banner banner = new Banner();
            assertTrue(banner.show(activity, group, position));
            assertEquals(1, group.getChildCount());
            View view = group.getChildAt(0);
            assertEquals(banner.inflated, view);

            // At 19 s no animation has started and the view is still visible; by 20.6 s it has
            // slid out and been set to GONE.
            idle(19_000);
            assertNull(view.getAnimation());
            assertEquals(View.VISIBLE, view.getVisibility());
            idle(1_600);
            assertEquals(View.GONE, view.getVisibility());
        }
    }

    @Test public void otherPositionStaysAndShouldShowFalseAddsNothing() {
        FrameLayout group = new FrameLayout(activity);
        Banner banner = new Banner();
        // 7 is neither TOP nor BOTTOM: the banner is still added but stays visible even after 30
        // s.
        assertTrue(banner.show(activity, group, 7));
        idle(30_000);
        assertEquals(View.VISIBLE, group.getChildAt(0).getVisibility());

        banner.show = false;
        assertFalse(banner.show(activity, group, Banners.Position.BOTTOM));
        // With shouldShow false, show returns false even for a null group, and the group keeps its
        // single child.
        assertFalse(banner.show(activity, null, Banners.Position.BOTTOM));
        assertEquals(1, group.getChildCount());
    }
}
