/*
 * Holds one group-list row for a RecyclerView and looks up each child view once in the
 * constructor, so binds don't search again. The adapter gets a holder from create and then writes
 * the icon, tag, unread and new labels, text, switch and arrow through the public fields.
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
import im.xinda.youdu.ui.widget.SwitchView

/**
 * <p>群组列表项视图控制器</p>
 */
class GroupItemHolder: RecyclerView.ViewHolder {
    val mainLayout: LinearLayout
    val iconView: ImageView
    val tagView: TextView
    val unreadView: TextView
    val newView: TextView
    val textView: TextView
    val switchView: SwitchView
    val goView: ImageView

    constructor(view: View): super(view) {
        mainLayout = itemView.findViewById(R.id.list_group_item_main_ll)
        iconView = itemView.findViewById(R.id.list_group_item_icon_imageview)
        tagView = itemView.findViewById(R.id.list_group_item_tag_textview)
        unreadView = itemView.findViewById(R.id.list_group_item_unread_textview)
        newView = itemView.findViewById(R.id.list_group_item_new_textview)
        textView = itemView.findViewById(R.id.list_group_item_text_textview)
        switchView = itemView.findViewById(R.id.list_group_item_switch_imagebutton)
        goView = itemView.findViewById(R.id.list_group_item_go_imageview)
    }

    companion object {
        /**
         * Inflates with attachToRoot false, so the parent supplies the layout params while
         * RecyclerView attaches the row itself when it shows it.
         */
        fun create(context: Context, parent: ViewGroup): GroupItemHolder {
            return GroupItemHolder(LayoutInflater.from(context).inflate(R.layout.list_group_item_view, parent, false))
        }
    }
}
