/*
 * A LinearLayout that reads its animation duration from XML attributes and loads a fade animation
 * on construction. Its listener hides the panel with GONE when an animation ends, so the panel
 * stops taking layout space once the fade finishes. SavedState carries a visibility int through a
 * Parcel, after the state written by the base class.
 */
package com.mivorio.dev137436.app228491;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int animationDuration = 300;
	private boolean animating = false;
	private Animation hideAnimation = null;

	public SlidingPanel(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		// The typed array is read once for the duration and must be recycled right after, which
		// the next lines do.
		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 ms when the attribute is absent.
		animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		a.recycle();

		hideAnimation = AnimationUtils.loadAnimation(ctx, R.anim.fade);
	}
	
	/**
	 * Ending any animation that uses this listener sets the panel to GONE; start and repeat events
	 * are ignored.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation a) {
			setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation a) {
		}

		@Override
		public void onAnimationStart(Animation a) {
		}
	};
    
    static class SavedState extends BaseSavedState {
    	int visibility;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // Reads must match writeToParcel: base state first, then the visibility int.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable needs this creator to rebuild SavedState from a Parcel when state is
         * restored.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
