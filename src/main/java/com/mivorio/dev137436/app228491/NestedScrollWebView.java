package com.mivorio.dev137436.app228491;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
  public static final String TAG = NestedScrollWebView.class.getSimpleName();

  private int lastTouchY;
  private int scrollOffset;

  private final int[] scrollOffsetInWindow = new int[2];

  private final int[] scrollConsumed = new int[2];

  // Instance of helper class for all nested scrolling operations.
  private NestedScrollingChildHelper nestedHelper;

  public NestedScrollWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initNestedHelper();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initNestedHelper();
  }

  /**
   * The helper must exist before setNestedScrollingEnabled runs, because that call goes through
   * it.
   */
  private void initNestedHelper() {
    nestedHelper = new NestedScrollingChildHelper(this);
    setNestedScrollingEnabled(true);
  }

  @Override
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
    return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }

  @Override
  public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
    return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
  }

  @Override
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
    return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }

  @Override
  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                      int[] offsetInWindow) {
    return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
  }

  @Override
  public boolean hasNestedScrollingParent() {
    return nestedHelper.hasNestedScrollingParent(0);
  }

  @Override
  public boolean isNestedScrollingEnabled() {
    return nestedHelper.isNestedScrollingEnabled();
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    boolean returnValue = false;

    // The copy is taken before the offset below is applied. It starts from the raw touch position
    // and only gets the nested offsets added in ACTION_MOVE.
    final MotionEvent copiedEvent = MotionEvent.obtain(event);
    final int action = event.getActionMasked();

    if (action == MotionEvent.ACTION_DOWN) {
      // A new gesture starts with no accumulated offset.
      scrollOffset = 0;
    }

    int currentTouchY = (int)event.getY();
    // dy is positive when the finger moves up. Example: last 500, now 470 gives dy 30.
    int dy = lastTouchY - currentTouchY;

    // Adjust offset since this view may be moved by nested scrolling ancestors
    event.offsetLocation(0, scrollOffset);

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        lastTouchY = currentTouchY;

        // start NestedScroll
        startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
        returnValue = super.onTouchEvent(event);
        break;

      case MotionEvent.ACTION_MOVE:
        // Give the parent a change to consume the delta
        if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffsetInWindow)) {
          // [1] of scrollConsumed is the parent's share of dy, and [1] of scrollOffsetInWindow is
          // how far the parent moved this view.
          dy -= scrollConsumed[1]; // dy remaining after parent
          copiedEvent.offsetLocation(0, scrollOffsetInWindow[1]);
          scrollOffset += scrollOffsetInWindow[1];
        }

        final int oldY = getScrollY();
        // Subtracting the window shift keeps the next dy relative to where the parent moved this
        // view.
        lastTouchY = currentTouchY - scrollOffsetInWindow[1];
        final int newScrollY = Math.max(0, oldY + dy);
        // unconsumedDy is the part the WebView cannot use at the top. Example: oldY 10 and dy -30 give
        // newScrollY 0 and unconsumedDy -20, which is offered to the parent as unconsumed.
        final int unconsumedDy = dy - (newScrollY - oldY);

        // Give the parent another chance to consume the delta
        if (dispatchNestedScroll(0, newScrollY - oldY, 0, unconsumedDy, scrollOffsetInWindow)) {
          lastTouchY -= scrollOffsetInWindow[1];
          copiedEvent.offsetLocation(0, scrollOffsetInWindow[1]);
          scrollOffset += scrollOffsetInWindow[1];
        }

        returnValue = super.onTouchEvent(copiedEvent);
        break;

      case MotionEvent.ACTION_CANCEL:
      // Another pointer going down or up also ends the nested scroll.
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_POINTER_DOWN:
        // end NestedScroll
        stopNestedScroll();
        returnValue = super.onTouchEvent(event);
        break;
    }

    copiedEvent.recycle();
    return returnValue;
  }

  @Override
  public void setNestedScrollingEnabled(boolean enabled) {
    nestedHelper.setNestedScrollingEnabled(enabled);
  }

  @Override
  public boolean startNestedScroll(int axes) {
    return nestedHelper.startNestedScroll(axes, 0);
  }

  @Override
  public void stopNestedScroll() {
    nestedHelper.stopNestedScroll(0);
  }
}
