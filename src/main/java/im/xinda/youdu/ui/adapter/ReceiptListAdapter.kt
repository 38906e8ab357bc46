/*
 * Builds a receipt list in which each SessionOrderItem becomes a person row, and a single button
 * footer is appended when a ButtonItem was supplied and there is at least one row. getItemCount,
 * getItemViewType and onCreateViewHolder all rely on hasFooter, so the footer is always the last
 * position and every earlier position indexes straight into items. Tapping a row opens the user
 * picker for that row, while the footer's behaviour comes entirely from the ButtonItem.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.item.SessionOrderItem
import im.xinda.youdu.ui.activities.ReceiptStatusActivity
import im.xinda.youdu.ui.adapter.holder.MiddleButtonHolder
import im.xinda.youdu.ui.adapter.holder.PeopleHolder
import im.xinda.youdu.ui.adapter.item.ButtonItem
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.utils.AppCommonUtils

class ReceiptListAdapter(val context: Context, private var items: List<SessionOrderItem>?,
                         val listener: ButtonItem?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private val TYPE_ITEM = 0
        private val TYPE_BOTTOM = 1
    }

    /**
     * Only replaces the list reference; the adapter is not notified, so callers must refresh it
     * themselves after calling this.
     */
    fun setItems(items: List<SessionOrderItem>?) {
        this.items = items
    }

    private fun hasFooter(): Boolean {
        // A listener with an empty or null list gives no footer, so the count stays 0 instead of
        // showing a lone button.
        return listener != null && (items?.size ?: 0) > 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PeopleHolder) {
            // Safe to index directly because footer positions never reach this branch: with 3
            // items and a footer, positions 0 to 2 are people and position 3 is the button.
            val item = items!![position]
            holder.nameView.text = item.sessionId
            holder.manageView.visibility = View.GONE
            holder.jobView.visibility = View.GONE

            // The avatar, the picker and the enterprise check are all keyed by item.time, while
            // the visible name comes from item.sessionId.
            ImageLoader.getInstance().displayGid(holder.headView, item.time)
            holder.peopleLayout.setOnClickListener {
                ActivityLauncher.openUserPicker(context, item.time, ReceiptStatusActivity.requestCode, 0)
            }

            if (UserInfo.isOtherEnt(item.time)) {
                holder.interView.visibility = View.VISIBLE
                holder.interView.text = " · ${item.name}"
                // widen the name column on larger screens, leaving room for the enterprise suffix
                holder.nameView.maxWidth = (AppCommonUtils.dpToPx(context, ((AppCommonUtils.getScreenWidth(context) / 360 - 1) * 15 + if (item.pinned) 130f else 160f)))
            } else {
                // Holders are recycled, so the width limit and the suffix must be reset here;
                // otherwise a row last bound to an item from another enterprise would keep the
                // narrowed name.
                holder.nameView.maxWidth = Int.MAX_VALUE
                holder.interView.visibility = View.GONE
            }
        } else if (holder is MiddleButtonHolder) {
            holder.bind(listener!!)
            if (listener.isClickable) {
                holder.buttonLayout.setOnClickListener { view ->
                    listener!!.clickListener?.onClick(view)
                }
            } else {
                // A listener is cleared explicitly so that a recycled footer does not keep a click
                // handler from an earlier clickable bind.
                holder.buttonLayout.setOnClickListener(null)
            }
        }
    }


    override fun getItemViewType(position: Int): Int {
        // For example, with 3 items and a footer the count is 4, so only position 3 is
        // TYPE_BOTTOM.
        return if (hasFooter() && position == itemCount - 1) TYPE_BOTTOM else TYPE_ITEM
    }

    override fun getItemCount(): Int {
        return (items?.size ?: 0) + (if (hasFooter()) 1 else 0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_BOTTOM -> MiddleButtonHolder.create(context, parent)
            else -> PeopleHolder.create(context, parent)
        }
    }

}
