/*
 * Caches the views of the member header row, which holds an expand toggle, a member strip, an add
 * line and add and remove images. After create inflates the header against its RecyclerView
 * parent, the adapter sets their state and listeners through the public fields.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import im.xinda.youdu.fjnx.R

/**
 * <p>成员头部</p>
 */
class MemberHeaderHolder: RecyclerView.ViewHolder {
    val expandLayout: RelativeLayout
    val expandImage: ImageView
    val memberLayout: LinearLayout
    val addLine: View
    val addImage: ImageView
    val removeImage: ImageView

    /**
     * Because the companion is named, Java callers reach this as
     * MemberHeaderHolder.factory.create(...).
     */
    companion object factory {
        fun create(context: Context, parent: ViewGroup): MemberHeaderHolder = MemberHeaderHolder(LayoutInflater.from(context).inflate(R.layout.header_chat_member, parent, false))
    }

    constructor(view: View): super(view) {
        expandLayout = itemView.findViewById(R.id.people_expand_rl)
        expandImage = itemView.findViewById(R.id.people_expand_imageview)
        memberLayout = itemView.findViewById(R.id.group_member_ll)
        addLine = itemView.findViewById(R.id.add_member_line)
        addImage = itemView.findViewById(R.id.group_member_add_imageview)
        removeImage = itemView.findViewById(R.id.group_member_remove_imageview)
    }
}
