/*
 * RecyclerView item decoration that reserves space after each item and paints a Drawable divider
 * into it, below items in vertical mode or to their right in horizontal mode. setOrientation
 * validates the orientation. The offset method and both draw methods read the same divider size:
 * the explicit value when it is positive, otherwise the drawable's intrinsic size.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] DIVIDER_ATTRS = new int[] { android.R.attr.listDivider };

    /**
     * Holds only LinearLayoutManager.VERTICAL or HORIZONTAL; setOrientation rejects anything else.
     */
    private int orientation;

    private Drawable divider;

    /**
     * No setter exists for dividerWidth, so it stays 0 and horizontal mode always uses the
     * drawable's intrinsic width.
     */
    private int dividerWidth;
    private int dividerHeight;

    public DividerItemDecoration(Context context, int orientation, Drawable divider) {
        this.divider = divider;
        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        // Anything other than VERTICAL draws horizontally; setOrientation guarantees that this
        // means HORIZONTAL.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        // The divider spans the parent's width inside its left and right padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            // Placed directly under the child's bottom margin and shifted by the rounded
            // translationY. For example, bottom 200, margin 8, that value 0 and height 2
            // draw from 208 to 210.
            final int top = child.getBottom() + params.bottomMargin +
                    Math.round(ViewCompat.getTranslationY(child));
            final int bottom = top + getDividerHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            // Same placement to the right of the child, using translationX and the divider width.
            final int left = child.getRight() + params.rightMargin +
                    Math.round(ViewCompat.getTranslationX(child));
            final int right = left + getDividerWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Only the trailing side gets space, matching where the draw methods paint; the last
            // item gets a gap as well.
            outRect.set(0, 0, 0, getDividerHeight());
        } else {
            outRect.set(0, 0, getDividerWidth(), 0);
        }
    }

    private int getDividerWidth() {
        return (dividerWidth > 0) ? dividerWidth :
                divider.getIntrinsicWidth();
    }

    private int getDividerHeight() {
        // A non-positive dividerHeight, including the default 0, falls back to the intrinsic
        // height.
        return (dividerHeight > 0) ? dividerHeight :
                divider.getIntrinsicHeight();
    }

}
