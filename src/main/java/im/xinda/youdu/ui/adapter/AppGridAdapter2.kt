/*
 * Shows app entries as a grid of tiles, padding the count to whole rows of four and hiding the
 * padding cells. Each bound tile carries its app id as its view tag. The click and long-click
 * handlers read that tag back and pass it to clickListener or longClickListener. editMode changes
 * how a tile is drawn, showing an operation badge from itemStateProvider instead of an unread
 * count. It also stops the long-click callback, and only in edit mode does onItemMove reorder
 * appInfos.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.AppInfo
import im.xinda.youdu.ui.adapter.holder.AppItemHolder
import im.xinda.youdu.ui.helper.ItemTouchAdapter
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.widget.AppItemView
import im.xinda.youdu.utils.AppCommonUtils
import java.util.Collections

class AppGridAdapter2(private val context: Context, var appInfos: List<AppInfo>?, var editMode: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), android.view.View.OnClickListener, View.OnLongClickListener, ItemTouchAdapter {
    var itemStateProvider: AppItemStateProvider? = null
    var clickListener: OnStringSelectListener? = null
    var longClickListener: OnStringResultListener? = null
    var itemWidth: Int = 0

    override fun getItemCount(): Int {
        var size = if (appInfos != null) appInfos!!.size else 0
        // Round up to a full row of four items
        size = if (size % 4 == 0) size else size + (4 - size % 4)
        // For example, 5 apps give 5 + (4 - 1) = 8 positions, while an empty or null list gives 0.
        return size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val appItemHolder = AppItemHolder.factory.create(context)
        if (itemWidth > 0) {
            // Resized only when itemWidth has been set above zero; otherwise the tile keeps the
            // size the factory gave it.
            appItemHolder.view.setWidthAndHeight(itemWidth)
        }
        return appItemHolder
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is AppItemHolder) {
            val appItemView = viewHolder.view
            val listSize = appInfos!!.size
            // Positions past the end of appInfos are the row-filling cells added by getItemCount,
            // and they are hidden below.
            if (position >= 0 && listSize > position) {
                val appInfo = appInfos!![position]
                appItemView.visibility = View.VISIBLE
                appItemView.setTitle(appInfo.displayName)
                appItemView.setItemBackground(if (editMode) R.color.none else R.drawable.selector_none_white)
                // The app id is kept as the tag so onClick and onLongClick can tell which app was
                // tapped without knowing the position.
                appItemView.tag = appInfo.getAppId()
                if (editMode) {
                    // itemStateProvider must be set before binding; in edit mode it picks the
                    // badge type, otherwise it supplies the unread count.
                    appItemView.setOpImageView(itemStateProvider!!.getItemType(appInfo.getAppId()))
                } else {
                    appItemView.setOpImageView(AppItemView.Type.None)
                    appItemView.setUnreadSize(itemStateProvider!!.getUnreadCount(appInfo.getAppId()))
                }
                appItemView.setOnClickListener(this)
                appItemView.setOnLongClickListener(this)
                // "ShortCutMore" is the settings entry that AppShortcutAdapter appends to its
                // shortcuts; it gets a fixed icon, 5dp padding and grey text.
                if (appInfo.getAppId() == "ShortCutMore") {
                    appItemView.icon.setImageResource(R.drawable.a16000_075)
                    val padding = AppCommonUtils.dpToPx(context, 5f)
                    appItemView.icon.setPadding(padding, padding, padding, padding)
                    appItemView.text.setTextColor(ContextCompat.getColor(context, R.color.text_gary))
                } else {
                    // Padding and colour are reset here because a recycled tile may last have
                    // shown the settings entry.
                    appItemView.icon.setPadding(0, 0, 0, 0)
                    appItemView.text.setTextColor(ContextCompat.getColor(context, R.color.black))
                    ImageLoader.getInstance().loadAppIcon(appItemView.icon, appInfo.getAppId())

                }
            } else {
                appItemView.visibility = View.GONE
            }
        }

    }

    override fun onClick(view: View) {
        val key = view.tag as String?
        if (key != null && clickListener != null) {
            clickListener!!.onSelected(key)
        }
    }

    override fun onLongClick(view: View): Boolean {
        val key = view.tag as String?
        if (key != null && !editMode) {
            if (longClickListener != null) {
                longClickListener!!.onValueSelected(key)
            }
        }
        // Returning false leaves the long press unconsumed.
        return false
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (editMode) {
            val listSize = appInfos!!.size
            // Both positions must lie inside appInfos, so the hidden padding cells can never take
            // part in a move.
            if ((fromPosition < 0 || listSize <= fromPosition) or (listSize <= toPosition || toPosition < 0)) {
                return false
            }
            // Adjacent swaps shift the items in between by one. Moving 1 to 3 swaps (1,2) and then
            // (2,3), which leaves the dragged item at 3 and the old items 2 and 3 at 1 and 2.
            // appInfos must be mutable at runtime for Collections.swap.
            if (fromPosition < toPosition) {
                for (i in fromPosition..toPosition - 1) {
                    Collections.swap(appInfos, i, i + 1)
                }
            } else if (fromPosition >= toPosition + 1) {
                for (i in fromPosition downTo toPosition + 1) {
                    Collections.swap(appInfos, i, i - 1)
                }
            }
            // Equal positions swap nothing but are still reported as a move and return true.
            notifyItemMoved(fromPosition, toPosition)
            return true
        }
        return false
    }

    override fun onItemDismiss(position: Int) {

    }


    /**
     * Supplies per-app state that the adapter does not store: the badge type used in edit mode and
     * the unread count used otherwise.
     */
    interface AppItemStateProvider {
        fun getItemType(appId: String?): AppItemView.Type

        fun getUnreadCount(appId: String?): Int
    }

}
