/*
 * Draws one-pixel grid lines over RecyclerView children from a single drawable. Each onDrawOver
 * pass draws a line under every visible child and, when drawTop is set, above the first row. It
 * then draws a line at the right of each child that is not in the last column. The column count
 * comes from a Grid or StaggeredGrid layout manager. getItemOffsets reserves the matching
 * one-pixel space.
 */
package im.xinda.youdu.ui.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import im.xinda.youdu.fjnx.R

class DividerDecoration(context: Context, private var mDivider: Drawable = ContextCompat.getDrawable(context, R.color.black),
                        private var drawTop: Boolean = false) : RecyclerView.ItemDecoration() {
    private val dividerHeight = 1
    private val dividerWidth = 1

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        //画横线
        drawHorizontal(c, parent)
        //画竖线
        drawVertical(c, parent)
    }

    /**
     * Returns -1 for any other layout manager. That value disables the first-row top lines and,
     * because every position modulo -1 is 0, all vertical lines.
     */
    private fun getSpanCount(parent: RecyclerView): Int {
        // 列数
        var spanCount = -1
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {

            spanCount = layoutManager.spanCount
        } else if (layoutManager is StaggeredGridLayoutManager) {

            spanCount = layoutManager.spanCount
        }
        return spanCount
    }

    private fun drawHorizontal(c: Canvas, parent: RecyclerView) {
        val childCount = parent.childCount
        val spanCount = getSpanCount(parent)
        for (i in 0..childCount - 1) {
            val child = parent.getChildAt(i)

            val index = parent.getChildAdapterPosition(child)

            val params = child.layoutParams as RecyclerView.LayoutParams
            val left = child.left - params.leftMargin
            // The extra dividerWidth carries the horizontal line across the gap where a vertical
            // line is drawn.
            val right = child.right + params.rightMargin + dividerWidth
            val top = child.bottom + params.bottomMargin
            val bottom = top + dividerHeight
            mDivider.setBounds(left, top, right, bottom)
            mDivider.draw(c)
            // Only adapter positions below the span count, which make up the first row, get a line
            // above them.
            if (drawTop && index < spanCount) {
                val left = child.left - params.leftMargin
                val right = child.right + params.rightMargin + dividerWidth
                val bottom = child.top - params.topMargin
                val top = bottom - dividerHeight
                mDivider.setBounds(left, top, right, bottom)
                mDivider.draw(c)
            }
        }
    }

    private fun drawVertical(c: Canvas, parent: RecyclerView) {
        val childCount = parent.childCount
        for (i in 0..childCount - 1) {
            val child = parent.getChildAt(i)
            // Skips children in the last column. With 4 spans, positions 3 and 7 give (3 + 1) % 4
            // = 0 and (7 + 1) % 4 = 0. The span count is read again for each child.
            if (((parent.getChildAdapterPosition(child) + 1) % getSpanCount(parent)) != 0) {
                val params = child.layoutParams as RecyclerView.LayoutParams
                val top = child.top - params.topMargin
                val bottom = child.bottom + params.bottomMargin
                val left = child.right + params.rightMargin
                val right = left + dividerWidth
                mDivider.setBounds(left, top, right, bottom)
                mDivider.draw(c)
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, itemPosition: Int, parent: RecyclerView) {
        // Reserves one pixel on the right and bottom of every item, and one on top as well
        // whenever drawTop is set.
        outRect.set(0, if (drawTop) dividerHeight else 0, dividerWidth, dividerHeight)
    }

}
