/*
 * Places RecyclerView items left to right and starts a new row when the next item would pass the
 * list's width. After each pass it reports the row count to an optional listener.
 */
package im.xinda.youdu.ui.utils

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

class LineFeedLayoutManager : RecyclerView.LayoutManager() {

    fun setListener(lineCountListener: LineCountListener?) {
        this.listener = lineCountListener
    }

    private var listener: LineCountListener? = null

    init {
        setAutoMeasureEnabled(true)
    }

    /** Whether the list measures itself to wrap its rows (auto-measure). */
    var wrapContent: Boolean
        get() = isAutoMeasureEnabled
        set(value) {
            setAutoMeasureEnabled(value)
        }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
            RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // All attached views are scrapped and every item is fetched and laid out again on each
        // pass. Off-screen items are not skipped and there is no scrolling.
        detachAndScrapAttachedViews(recycler!!)
        val width = getWidth()

        var totalWidth = 0
        var lineCount = 1
        var lineHeight = 0
        var top = 0
        for (i in 0 until getItemCount()) {
            val child = recycler!!.getViewForPosition(i)
            addView(child)
            measureChildWithMargins(child, 0, 0)
            val childWidth = getDecoratedMeasuredWidth(child)
            val childHeight = getDecoratedMeasuredHeight(child)
            totalWidth += childWidth
            // Worked example at width 100 with items 40x20, 50x30 and 30x25: the first sits at
            // 0..40 and the second at 40..90, so the row height is 30. The third makes the total
            // 120, so it starts a new row at top 30, and lineCount becomes 2.
            if (totalWidth <= width) {
                layoutDecorated(child, totalWidth - childWidth, top, totalWidth, top + childHeight)
                lineHeight = Math.max(lineHeight, childHeight)
            } else {
                top += if (lineHeight == 0) {
                    childHeight
                } else {
                    lineHeight
                }

                // An item wider than the list still gets a row of its own and reaches past the
                // right edge.
                layoutDecorated(child, 0, top, childWidth, top + childHeight)
                totalWidth = childWidth
                lineCount++
                lineHeight = childHeight
            }
        }
        // Before the view has a size the width is 0, so the count is not reported.
        if (width > 0)
            listener?.onLineCount(lineCount)
    }

    interface LineCountListener {
        fun onLineCount(lineCount: Int)
    }
}
