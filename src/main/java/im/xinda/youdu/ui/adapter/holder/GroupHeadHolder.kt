/*
 * Holds the views of a group head row: container, tag text, portrait view and trailing arrow
 * image, each looked up once by id when the holder is built. The create method inflates the layout
 * against parent without attaching it, leaving that to RecyclerView.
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
import im.xinda.youdu.ui.widget.HeadPortraitView

/**
 * 头部,头像+文字+箭头
 */
class GroupHeadHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Each cast throws if the inflated layout lacks the id or holds a view of another type there.
     */
    val mainLayout = view.findViewById(R.id.list_group_item_main_ll) as LinearLayout

    val tagText = view.findViewById(R.id.list_group_item_tag_textview) as TextView

    val headView = view.findViewById(R.id.list_group_item_headview) as HeadPortraitView

    val goImage = view.findViewById(R.id.list_group_item_go_imageview) as ImageView

    companion object {

        fun create(context: Context, parent: ViewGroup): GroupHeadHolder {
            return GroupHeadHolder(LayoutInflater.from(context).inflate(R.layout.list_group_head_view, parent, false))
        }
    }
}
