/*
 * Lays out a RecyclerView list like LinearLayoutManager, but sizes itself by measuring every
 * adapter item in turn so the list can follow its content. Along the orientation it sums the item
 * sizes; across it takes the first item's size; an EXACTLY height spec replaces the summed height.
 * Each item view is taken from the recycler, measured and handed back during the measure pass.
 */
package im.xinda.youdu.ui.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class LoginLinearLayoutManager extends LinearLayoutManager {

    private final int[] scratchSize = new int[2];
    private int defaultSpan = 100;
    /**
     * Out-array for measureChild: index 0 is width and index 1 is height, both including margins.
     */
    private int[] childSize = new int[2];

    public LoginLinearLayoutManager(Context context) {
        super(context);
    }

    public LoginLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    // Measures every item so the height wraps the content unless it is exact
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State
            state, int widthSpec, int heightSpec) {

        int widthMode;
        int heightMode;
        int widthSize;
        int heightSize;
        int width = 0;
        int height = 0;

        widthMode = View.MeasureSpec.getMode(widthSpec);
        heightMode = View.MeasureSpec.getMode(heightSpec);
        widthSize = View.MeasureSpec.getSize(widthSpec);
        heightSize = View.MeasureSpec.getSize(heightSpec);

        // Example: a vertical list with items 48 and 60 px tall and 300 px wide gives a height of
        // 108 and a width of 300, taken from the first item.
        for (int i = 0; i < getItemCount(); i++) {
            try {
                measureChild(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childSize);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            if (getOrientation() == HORIZONTAL) {
                width += childSize[0];
                if (i == 0) {
                    height = childSize[1];
                }
            } else {
                height += childSize[1];
                if (i == 0) {
                    width = childSize[0];
                }
            }
        }
        // The fall-through is intended: only EXACTLY overrides the measured value, while AT_MOST
        // and UNSPECIFIED keep the content size.
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        setMeasuredDimension(widthSpec, height);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int
            heightSpec, int[] measuredDimension) {
        View view = recycler.getViewForPosition(position);

        if (view != null) {
            RecyclerView.LayoutParams p =
                    (RecyclerView.LayoutParams) view.getLayoutParams();
            // Resolves the child height from the given spec minus vertical padding and the item's
            // own layout height, so fixed or MATCH_PARENT heights are honoured.
            int childHeightSpec = ViewGroup.getChildMeasureSpec(
                    heightSpec,
                    getPaddingTop() + getPaddingBottom(), p.height);
            view.measure(widthSpec, childHeightSpec);

            measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p
                    .rightMargin;
            measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin
                    + p.topMargin;
            // Hands the view back so the later layout pass can reuse it instead of creating it
            // again.
            recycler.recycleView(view);
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
    }
}
