/*
 * Exercises the app's custom views inside a Robolectric AppCompat activity, building each one from
 * a hand-made attribute set. The scrim layouts are checked for turning drawing on and painting
 * four bands over the window insets they consume. TintableImageView is checked for swapping its
 * SRC_IN color filter with the enabled state, and ScrollingTextView for reporting itself focused
 * after an EditText takes focus. NestedScrollWebView is checked for passing vertical drags through
 * a nested scrolling parent, and MaxTextureSizeLinearLayout for copying a hardware canvas's bitmap
 * limits into TextureLimits. RecordingCanvas captures the rectangles that a draw pass emits.
 */
package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * One inset set shared by the scrim tests: left 5, top 10, right 0, bottom 20.
     */
    private static final WindowInsets INSETS =
            new WindowInsets.Builder().setSystemWindowInsets(Insets.of(5, 10, 0, 20)).build();
    private Activity activity;

    /** Records the rectangles drawables draw onto it. */
    static class RecordingCanvas extends Canvas {
        /**
         * Each rectangle is copied, so a caller that reuses one Rect for all four bands still
         * leaves four distinct recorded bounds.
         */
        final List<Rect> rects = new ArrayList<>();

        RecordingCanvas() {
            // The 100 by 200 backing bitmap matches the bounds given to each layout in the scrim
            // test.
            super(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(Rect r, Paint paint) {
            rects.add(new Rect(r));
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void scrimLayoutsDrawTheScrimOverTheInsets() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#80ff0000").build();
        for (ViewGroup layout : Arrays.asList(new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs))) {
            layout.layout(0, 0, 100, 200);
            // Before any insets arrive the layout skips drawing; receiving insets must switch
            // drawing on, or the scrim would never be painted.
            assertTrue(layout.willNotDraw());
            // System window insets left 5, top 10, right 0, bottom 20; the layout consumes them.
            assertTrue(layout.dispatchApplyWindowInsets(INSETS).isConsumed());
            assertFalse(layout.willNotDraw());
            RecordingCanvas canvas = new RecordingCanvas();
            layout.draw(canvas);
            // Bands for a 100 by 200 layout: top 0..10, bottom 180..200 (200 minus 20), left 0..5
            // between them, and right from 100 to 100. The right band has zero width because the
            // right inset is 0, yet it is still drawn. The expected order is top, bottom, left,
            // right.
            assertEquals(Arrays.asList(new Rect(0, 0, 100, 10), new Rect(0, 180, 100, 200),
                    new Rect(0, 10, 5, 180), new Rect(100, 10, 100, 180)), canvas.rects);
        }
        // Without the attribute there is no scrim, and drawing stays off.
        ScrimInsetsFrameLayout plain = new ScrimInsetsFrameLayout(activity, null);
        plain.dispatchApplyWindowInsets(INSETS);
        assertTrue(plain.willNotDraw());
    }

    @Test
    public void tintableImageViewTintsPerState() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_primary_text_material_light").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        ColorStateList list = AppCompatResources.getColorStateList(activity, R.color.abc_primary_text_material_light);
        // The enabled and disabled colors are read from the same color state list the view was
        // given, and the test first asserts they differ so that a swap can be observed.
        int enabled = list.getColorForState(new int[] {android.R.attr.state_enabled}, 0);
        int disabled = list.getColorForState(new int[] {-android.R.attr.state_enabled}, 0);
        assertNotEquals(enabled, disabled);

        view.refreshDrawableState();
        // Refreshing the drawable state applies the enabled color. Disabling the view must change
        // the state again and replace the filter with the disabled color, both in SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void scrollingTextViewKeepsFocusForItsMarquee() {
        // The marquee is configured through ellipsize plus singleLine.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.ellipsize, "marquee")
                .addAttribute(android.R.attr.singleLine, "true").build();
        ScrollingTextView title = new ScrollingTextView(activity, attrs);
        EditText other = new EditText(activity);
        LinearLayout root = new LinearLayout(activity);
        root.addView(title);
        root.addView(other);
        activity.setContentView(root);

        // Once the EditText holds focus, the title reports isFocused true while hasFocus is false,
        // so it claims focus it does not have.
        assertTrue(other.requestFocus());
        assertFalse(title.hasFocus());
        assertTrue(title.isFocused());
    }

    @Test
    public void nestedScrollWebViewHandsDragsToItsParent() {
        final List<Integer> dys = new ArrayList<>();
        // The parent accepts only vertical nested scrolls. It logs the dy of each pre-scroll, then
        // the consumed and unconsumed dy of each post-scroll, in call order.
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                dys.add(dy);
                consumed[1] = dy > 0 ? 10 : 0; // the parent takes 10 px of each drag up
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                dys.add(dyConsumed);
                dys.add(dyUnconsumed);
            }
        };
        // Nested scrolling must already be enabled on a view built with no attributes.
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        parent.addView(web);
        activity.setContentView(parent);
        assertTrue(web.isNestedScrollingEnabled());

        long t = SystemClock.uptimeMillis();
        // The down event at y 500 must start a nested scroll with the parent.
        web.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 500, 0));
        assertTrue(web.hasNestedScrollingParent());
        // A 30 px drag up: the parent pre-consumes 10, the page scrolls the other 20.
        web.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 470, 0));
        assertEquals(Arrays.asList(30, 20, 0), dys);
        // A 30 px drag down with the page at its top: the page scrolls nothing, all 30 go on unconsumed.
        dys.clear();
        web.onTouchEvent(MotionEvent.obtain(t, t + 15, MotionEvent.ACTION_MOVE, 50, 500, 0));
        assertEquals(Arrays.asList(-30, 0, -30), dys);
        // Lifting the finger ends the nested scroll, which detaches the parent.
        web.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 470, 0));
        assertFalse(web.hasNestedScrollingParent());
    }

    @Test
    public void maxTextureLayoutRecordsTheHardwareCanvasLimits() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // Drawing starts on so that the first onDraw can read the canvas limits; after recording
        // them, the layout switches drawing off.
        assertFalse(layout.willNotDraw());
        // A fake hardware canvas reports 4096 wide and 2048 high; the two values differ so that
        // swapped width and height would fail the test.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        // The limits are read from static fields on TextureLimits, so they outlive this layout.
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(2048, TextureLimits.maxBitmapHeight);
        assertTrue(layout.willNotDraw());
    }
}
