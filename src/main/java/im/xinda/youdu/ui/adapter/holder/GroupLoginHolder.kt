/*
 * Holds the views of a login row: container, name text, portrait view, state text and trailing
 * arrow image, each looked up once by id when the holder is built. The create method inflates the
 * layout against parent without attaching it, so RecyclerView can attach it itself.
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
 * 登陆
 */
class GroupLoginHolder(view: View) : RecyclerView.ViewHolder(view) {

    val mainLayout = view.findViewById(R.id.list_group_item_main_ll) as LinearLayout

    val nameText = view.findViewById(R.id.list_group_item_name_textview) as TextView

    val headView = view.findViewById(R.id.list_group_item_head_imageview) as HeadPortraitView

    val stateText = view.findViewById(R.id.list_group_item_state_textview) as TextView

    val goImage = view.findViewById(R.id.list_group_item_go_imageview) as ImageView

    companion object {

        fun create(context: Context, parent: ViewGroup): GroupLoginHolder {
            return GroupLoginHolder(LayoutInflater.from(context).inflate(R.layout.list_group_login_view, parent, false))
        }
    }
}
