/*
 * Scales an app grid item up while it is dragged and back down when it is released, on top of the
 * base swipe callback. During a drag, onChildDraw raises the RecyclerView above its siblings and
 * decides whether the held item needs scaling; scaleItem then resizes the item while keeping its
 * inner content at its old size, and swaps the shadow and the operation icon. The last item scaled
 * up is kept in scaledHolder so that resetScale can undo it from outside. The scaled field tracks
 * the current state, and its inverse is passed to the swipe listener after every change.
 */
package im.xinda.youdu.ui.decoration

import android.content.Context
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.ui.adapter.OnBooleanResultListener
import im.xinda.youdu.ui.adapter.holder.AppItemHolder
import im.xinda.youdu.ui.helper.BaseSwipeCallback
import im.xinda.youdu.ui.helper.ItemTouchAdapter
import im.xinda.youdu.ui.utils.ViewAnimations
import im.xinda.youdu.ui.widget.AppItemView
import im.xinda.youdu.utils.AppCommonUtils

class AppGridDragHelper(adapter: ItemTouchAdapter?) : BaseSwipeCallback(adapter) {

    private var scaledHolder: AppItemHolder? = null
    private var scaled = false
    private var swipeListener: OnBooleanResultListener? = null

    fun setSwipeListener(swipeListener: OnBooleanResultListener?) {
        this.swipeListener = swipeListener
    }

    fun resetScale(context: Context) {
        scaledHolder?.let { scaleItem(context, it, false) }
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        // Raising the RecyclerView to the top of its parent lets the dragged item draw over
        // sibling views. bringToFront is skipped when it is already the last child.
        if (actionState == android.support.v7.widget.helper.ItemTouchHelper.ACTION_STATE_DRAG) {
            val parent = recyclerView.parent as ViewGroup
            if (parent.getChildAt(parent.childCount - 1) != recyclerView)
                recyclerView.bringToFront()

            if (viewHolder is AppItemHolder) {
                // Scale up when an unscaled item starts being dragged, scale back once it is released.
                val scaled = viewHolder.itemView.scaleX == 1.0f
                if (isCurrentlyActive == scaled) {
                    scaledHolder = if (isCurrentlyActive) viewHolder else null

                    val context = recyclerView.context
                    scaleItem(context, viewHolder, isCurrentlyActive)
                } else {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    return
                }
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    private fun scaleItem(context: Context, holder: AppItemHolder, forward: Boolean) {
        val oldWidth = holder.itemView.width
        // Enlarges the item by 16dp of width. For example, a 200px item with 16dp equal to 32px
        // gives 200 / 168 ≈ 1.19.
        val scale = if (forward) oldWidth.toFloat().div(oldWidth.minus(AppCommonUtils.dpToPx(context, 16f))) else 1f

        // The inner layout gets the inverse scale, so its content keeps its on-screen size while
        // the outer item grows.
        holder.view.mainLl.scaleX = 1.0f.div(scale)
        holder.view.mainLl.scaleY = 1.0f.div(scale)

        holder.itemView.scaleX = scale
        holder.itemView.scaleY = scale
        if (forward) {
            this.scaled = true
            holder.view.shadowBG.visibility = View.VISIBLE
            ViewAnimations.fadeIn(holder.view.shadowBG, 200L)
            holder.view.setOpImageView(AppItemView.Type.None)
        } else {
            this.scaled = false
            holder.view.shadowBG.visibility = View.GONE
            holder.view.setOpImageView(AppItemView.Type.Remove)
        }
        // This reads the field, so the listener receives false after scaling up and true after
        // scaling back.
        swipeListener?.onResult(!scaled)
    }
}
