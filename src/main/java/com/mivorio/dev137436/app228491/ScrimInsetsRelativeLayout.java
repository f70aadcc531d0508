/*
 * A RelativeLayout that paints a drawable over the four edge strips covered by system window
 * insets, using the same attribute as the frame variant. fitSystemWindows stores a copy of the
 * insets and turns drawing on only when a drawable exists. draw paints the children and then the
 * strips on top of them. The drawable's callback is set only while the view is attached to a
 * window.
 */
package com.mivorio.dev137436.app228491;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that draws a scrim drawable over the areas covered by the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    /**
     * Read from the insetForeground attribute of the ScrimInsetsFrameLayout styleable, shared with the other
     * scrim layouts. May be null, and then nothing extra is drawn.
     */
    private Drawable scrimDrawable;

    /**
     * insets remains null until fitSystemWindows runs, so draw paints nothing extra before then.
     * tempBounds is reused for each strip, so draw allocates nothing.
     */
    private Rect insets, tempBounds = new Rect();

    private OnInsetsCallback insetsCallback;


    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }


    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }


    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        // The drawable comes from the view's attributes, falling back to the defStyle attribute.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray != null) {
            scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            typedArray.recycle();
            // Drawing stays off until insets arrive; fitSystemWindows then turns it on only when a
            // drawable exists.
            setWillNotDraw(true);
        }
    }


    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Shifting by the scroll offset keeps the strips on the visible edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips run from the top inset down to the bottom inset, so the corners are
            // not painted twice. For example, with a height of 800, top 24 and bottom 48, they
            // span y 24 to 752.
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);

        }
    }


    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy of the incoming Rect is stored.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so the children do not apply them.
        return true;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // With the callback set, a changing drawable can invalidate this view. Clearing it on
            // detach drops the drawable's reference to the view.
            scrimDrawable.setCallback(this);
        }  }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }

}
