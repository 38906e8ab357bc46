package im.xinda.youdu.ui.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.adapter.base.GroupedRecyclerAdapter
import im.xinda.youdu.ui.adapter.base.ItemCountable
import im.xinda.youdu.utils.AppCommonUtils

class DividerItemDecoration(context: Context, private var paddingLeft: Int,
                            private var showLastLine: Boolean = true) : RecyclerView.ItemDecoration() {


    private var divider: Drawable = ContextCompat.getDrawable(context, R.color.spilt_line)!!
    private var backgroundDivider: Drawable? = ContextCompat.getDrawable(context, R.color.white)

    constructor(context: Context) : this(context, AppCommonUtils.dpToPx(context, 15f))

    // Draws a line under each child and covers its left inset with the background colour.
    override
    fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        val groupModel = parent.adapter as? GroupedRecyclerAdapter
        // This is the last index drawn, not a count. With a GroupedRecyclerAdapter or showLastLine off, the
        // child holding the final adapter item is skipped. With no children the range is
        // empty.
        val skipLastItem = groupModel != null || !showLastLine
        val childCount = parent.childCount - 1
        for (i in 0..childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val top = child.bottom + params.bottomMargin
            val bottom = top + 1
            val rect = Rect(left, top, right, bottom)

            val holder = parent.getChildViewHolder(child) ?: continue

            val position = holder.adapterPosition
            if (skipLastItem && position == state.itemCount - 1) {
                continue
            }

            // An empty group gets a line in the background colour instead of the divider.
            if (groupModel != null && groupModel.isEmptyGroup(position)) {
                backgroundDivider!!.bounds = rect
                backgroundDivider!!.draw(c)
            } else {
                divider.bounds = rect
                divider.draw(c)

                if (groupModel != null) {
                    // Group headers, and items directly followed by a header, keep a full-width
                    // line.
                    if (groupModel.isGroupPosition(position)) {
                        continue
                    }
                    if (groupModel.isGroupPosition(position + 1)) {
                        continue
                    }
                }
                // Covers the left inset so the line appears indented. The width is the holder's
                // itemCount if it is ItemCountable, else paddingLeft, which defaults to 15dp.
                val offSet = if (holder is ItemCountable) holder.getItemCount() else this.paddingLeft
                backgroundDivider!!.setBounds(left, top, left + offSet, bottom)
                backgroundDivider!!.draw(c)
            }


        }

    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildAdapterPosition(view)
        // Space is reserved for every position below state.itemCount - 1. Only when showLastLine is off
        // or the adapter is a GroupedRecyclerAdapter do later positions get none, matching the skipped last
        // line.
        if ((showLastLine && parent.adapter !is GroupedRecyclerAdapter) || position < state.itemCount - 1) {
            outRect.set(0, 0, 0, 1)
        }
    }

    fun setDrawable(drawable: Drawable) {
        divider = drawable
    }

}
