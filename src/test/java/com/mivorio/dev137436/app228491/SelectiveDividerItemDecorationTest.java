/*
 * Checks SelectiveDividerItemDecoration on a five-row vertical RecyclerView whose holders ask for
 * a divider only at odd positions. The list is laid out, each row's decorated offsets are read
 * against the expected spacing, and then onDraw runs on a Canvas whose drawRect records each
 * rectangle.
 */
package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {

    /** A row that shows a divider above it when its adapter position is odd. */
    static class Holder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.ItemDividerPolicy {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerShown() {
            // Positions 1 and 3 answer true here, so those two rows get dividers.
            return getAdapterPosition() % 2 == 1;
        }
    }

    @Test
    public void offsetsAndDividersFollowTheHolders() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // Rows are 50 px tall, so all five rows plus their offsets fit in the 1000 px list
                // and are laid out.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new Holder(row);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        // The divider comes from the list's android:listDivider: a 1dp shape.
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.listDivider, "@drawable/abc_list_divider_material").build(),
                LinearLayoutManager.VERTICAL));
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 1000);

        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // A 1dp divider in pixels: density 1 gives 1 px, density 2 gives 2 px.
        int divider = Math.round(activity.getResources().getDisplayMetrics().density);
        assertEquals(5, list.getChildCount());
        // Position 0 is the header; 1 gets the start spacing and its divider; 4, the last, the end spacing.
        int[][] expected = {{0, 0}, {padding + padding + divider, 0}, {0, 0}, {padding + divider, 0}, {0, padding}};
        for (int i = 0; i < 5; i++) {
            Rect offsets = new Rect();
            list.getDecoratedBoundsWithMargins(list.getChildAt(i), offsets);
            View child = list.getChildAt(i);
            // The decoration's offset above a row is the row's top minus its decorated bounds'
            // top; below, it is the other way round.
            assertEquals("top of " + i, expected[i][0], child.getTop() - offsets.top);
            assertEquals("bottom of " + i, expected[i][1], offsets.bottom - child.getBottom());
        }

        final List<RectF> drawn = new ArrayList<>();
        // drawRect(RectF, Paint) is overridden to keep copies of each rectangle, so only dividers
        // drawn through that overload are counted.
        list.getItemDecorationAt(0).onDraw(new Canvas(Bitmap.createBitmap(300, 1000, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                drawn.add(new RectF(rect));
            }
        }, list, new RecyclerView.State());
        // Dividers in the gaps above rows 1 and 3, across the list.
        assertEquals(2, drawn.size());
        // Each divider spans the full 300 px width and fills the divider-high band that ends at
        // its row's top.
        assertEquals(new RectF(0, list.getChildAt(1).getTop() - divider, 300, list.getChildAt(1).getTop()), drawn.get(0));
        assertEquals(new RectF(0, list.getChildAt(3).getTop() - divider, 300, list.getChildAt(3).getTop()), drawn.get(1));
    }
}
