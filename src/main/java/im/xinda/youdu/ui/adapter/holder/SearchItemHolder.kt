/*
 * Holds one search result row inflated from search_item_layout, with its head portrait, title,
 * content, extra text and check box views. create inflates the row, and the constructor finds each
 * child once so binding code can set them directly on a recycled holder.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.widget.HeadPortraitView

class SearchItemHolder(val mainView: View) : RecyclerView.ViewHolder(mainView) {

    val headView: HeadPortraitView
    val titleView: TextView
    val contentView: TextView
    val interView: TextView
    val checkBox: ImageView

    /**
     * Lookups run once per holder; the layout must contain all five ids or the non-null fields
     * fail here.
     */
    init {
        headView = mainView.findViewById(R.id.search_item_head)
        titleView = mainView.findViewById(R.id.search_item_title_textview)
        contentView = mainView.findViewById(R.id.search_item_content_textview)
        interView = mainView.findViewById(R.id.search_item_inter_textview)
        checkBox = mainView.findViewById(R.id.search_item_checkbox)
    }

    companion object {
        fun create(context: Context, parent: ViewGroup): SearchItemHolder {
            // Passing false lets RecyclerView attach the row itself while parent still supplies
            // the layout params.
            val view = LayoutInflater.from(context).inflate(R.layout.search_item_layout, parent, false)
            return SearchItemHolder(view)
        }
    }
}
