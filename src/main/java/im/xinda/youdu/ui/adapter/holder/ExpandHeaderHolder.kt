/*
 * Holds the views of a collapsible group header, a container, a label and an icon, each looked up
 * once by id when the holder is built. Through ItemCountable it reports a fixed value, 32dp
 * converted to pixels.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.adapter.base.ItemCountable
import im.xinda.youdu.utils.AppCommonUtils

/**
 * 可展开分组的头部
 */
class ExpandHeaderHolder(view: View) : ItemCountable, RecyclerView.ViewHolder(view) {

    val headerLayout: LinearLayout = view.findViewById(R.id.expand_header_ll) as LinearLayout

    val headerText: TextView = view.findViewById(R.id.expand_header_textview) as TextView

    val headerImage: ImageView = view.findViewById(R.id.expand_header_imageview) as ImageView

    companion object {

        /**
         * Computed once when the companion is first used, so the application context must already
         * be available by then.
         */
        val headerHeight = AppCommonUtils.dpToPx(YouduApp.getAppContext(), 32f)

        fun create(context: Context, parent: ViewGroup): ExpandHeaderHolder {
            return ExpandHeaderHolder(LayoutInflater.from(context).inflate(R.layout.expand_header_item, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return headerHeight
    }
}
