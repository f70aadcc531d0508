package com.mivorio.dev137436.app228491;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link RecyclerView.ItemDecoration} that can draw dividers for both
 * Horizontal and Vertical orientated lists.
 * <p></p>
 * To use this in your app, the theme applied to your Activity or
 * Application must have the attribute {@code android.R.attr.listDivider}
 * set to a valid {@link android.graphics.drawable.Drawable} resource
 * which will be used as the divider.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Interface for ViewHolders to indicate a preference about whether
     * this divider is shown.
     */
    public static interface ItemDividerPolicy {
        /**
         * @return true if a divider should be shown above this ViewHolder, false otherwise.
         */
        public boolean isDividerShown();
    }

    private Drawable divider;
    private int spacing;
    private int dividerPadding;
    private int orientation;
    private boolean showDividerByDefault;
    private boolean hasHeader;

    /**
     * Creates a divider {@link RecyclerView.ItemDecoration} that can be used with a
     * {@link RecyclerView}.
     *
     * @param context     Current context, it will be used to access resources.
     * @param attrs       AttributeSet for a RecyclerView.
     * @param orientation Divider orientation. Should be
     *                    {@link LinearLayoutManager#HORIZONTAL} or
     *                    {@link LinearLayoutManager#VERTICAL}.
     */
    public SelectiveDividerItemDecoration(Context context,
                                          AttributeSet attrs,
                                          int orientation) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        // The divider is read before orientation is checked, and an invalid orientation still
        // throws.
        if (orientation != LinearLayoutManager.HORIZONTAL
                && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With a header, the first content item is at adapter position 1, which is where start
        // spacing goes.
        this.hasHeader = true;
        this.dividerPadding =
                context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.spacing = dividerPadding;
    }

    // Determine whether the divider should be drawn above a view:
    // its ViewHolder decides via isDividerShown(), otherwise the default applies
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof ItemDividerPolicy) {
            return ((ItemDividerPolicy)holder).isDividerShown();
        }
        // Holders without a policy get showDividerByDefault, which nothing here sets, so it stays
        // false.
        return showDividerByDefault;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // Get current position
        final int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();

        // Extra spacing before the first item and after the last item
        int startMargin;
        int endMargin;

        // A list whose only content item is both first and last gets start spacing only, because
        // this branch wins.
        if (position == (hasHeader ? 1 : 0)) {
            startMargin = spacing;
            endMargin = 0;
        }
        else if (position == parent.getAdapter().getItemCount() - 1) {
            endMargin = spacing;
            startMargin = 0;
        }
        else {
            endMargin = 0;
            startMargin = 0;
        }

        // Position 0 never gets a divider offset. Example: padding 16 and a 1px divider give the
        // first content item a top offset of 16 + 16 + 1 = 33.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, startMargin + dividerPadding + divider.getIntrinsicHeight(), 0, endMargin);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(startMargin + dividerPadding + divider.getIntrinsicWidth(), 0, endMargin, 0);
            }
        }
        else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, startMargin, 0, endMargin);
        }
        else {
            outRect.set(startMargin, 0, endMargin, 0);
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Starts at the second visible child, so the topmost visible child never gets a
            // divider drawn, whatever its adapter position.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params =
                            (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 rounds a positive translation to the nearest pixel (2.6 becomes
                    // 3), so dividers follow animated items. The divider sits in the gap that
                    // getItemOffsets leaves above the child.
                    final int offset = (int) (child.getTranslationY() + 0.5f);
                    final int top = child.getTop() - params.topMargin - dividerHeight + offset;
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params =
                            (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int offset = (int) (child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin - dividerWidth + offset;
                    final int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

}
