/*
 * An ImageView that tints its drawable by setting a color filter from a ColorStateList, with
 * SRC_IN as the mode. The tint is read from XML attributes when a constructor gets them, and is
 * applied again on each drawable state change when the list is stateful. bindTint sets one solid
 * color from an ObservableInt.
 */
package com.mivorio.dev137436.app228491;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context)
    {
        super(context);
        this.tintMode = PorterDuff.Mode.SRC_IN;
    }

    public TintableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        readStyle(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        readStyle(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // A list that is not stateful gives the same color for every state, so there is no need to
        // apply it again.
        if (tintList != null && tintList.isStateful()) applyTint();
    }

    private void applyTint()
    {
        // A state with no matching color falls back to 0.
        if (tintList != null) setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void readStyle(Context context, AttributeSet attrs, int defStyle)
    {
        // A Resources.NotFoundException is swallowed here, so a missing tint resource leaves
        // tintList as it was, null after construction.
        try
        {
            if (context != null)
            {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is resolved through AppCompatResources; a literal color in the
                // attribute is read directly instead.
                if (tintResId != 0) {
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResId);
                }
                else tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException ex) { }
    }

    /**
     * Builds the tint from the int value: ColorStateList.valueOf gives one color for every state,
     * e.g. 0xFFFF0000 is red whether pressed or not. Because that list is not stateful,
     * drawableStateChanged will not reapply it.
     */
    public static void bindTint(TintableImageView view, ObservableInt binding)
    {
        ColorStateList tintList = ColorStateList.valueOf(binding.get());
        PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
        view.tintList = tintList;
        view.tintMode = tintMode;

        if (tintList != null)
        {
            view.setColorFilter(tintList.getColorForState(view.getDrawableState(), 0), tintMode);
            // Forces a redraw so the new filter shows at once.
            view.invalidate();
        }
        else
        {
            view.clearColorFilter();
        }
    }
}
