/*
 * Shows a chat's members under one header row. Position 0 is the header, and every later position
 * shows members[position - 1]. isEditing collapses the list to the header alone. The header's add,
 * remove and expand clicks go to this adapter's onClick, which forwards them to
 * ChatDetailActivity, so context must be that activity.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.SessionOrderItem
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.activities.ChatDetailActivity
import im.xinda.youdu.ui.adapter.holder.MemberHeaderHolder
import im.xinda.youdu.ui.adapter.holder.PeopleHolder
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.loader.ImageTarget
import im.xinda.youdu.utils.AppCommonUtils

class ChatDetailAdapter(val context: Context, var members: List<SessionOrderItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    /**
     * While true, only the header row is shown, its add line and member layout are hidden, and the
     * expand icon changes.
     */
    var isEditing = false

    /**
     * The JvmName keeps this from clashing with the setter generated for the members property. It
     * does not notify the adapter.
     */
    @JvmName("assignMembers")
    fun setMembers(members: List<SessionOrderItem>?) {
        this.members = members
    }

    override fun getItemViewType(position: Int): Int {
        // Type 0 is the header; every other position is a person row.
        return if (position == 0) {
            0
        } else {
            1
        }
    }

    override fun getItemCount(): Int {
        // For example, 3 members give 4 rows and null members give 1; while editing the count is
        // 1.
        return if (isEditing) 1 else (if (members != null) members!!.size else 0) + 1
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            0 -> return MemberHeaderHolder.factory.create(context, viewGroup)

            else -> return PeopleHolder.factory.create(context, viewGroup)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is im.xinda.youdu.ui.adapter.holder.MemberHeaderHolder) {
            // The add and member controls need an editable activity and no editing in progress;
            // the remove icon also needs the group owner.
            if ((context as ChatDetailActivity).isEditable() && !isEditing) {
                viewHolder.addLine.visibility = View.VISIBLE
                viewHolder.memberLayout.visibility = View.VISIBLE
                viewHolder.removeImage.visibility = if ((context as ChatDetailActivity).isGroupOwner()) View.VISIBLE else View.GONE
            } else {
                viewHolder.addLine.visibility = View.GONE
                viewHolder.memberLayout.visibility = View.GONE
            }
            viewHolder.expandImage.setImageDrawable((context as ChatDetailActivity).resources.getDrawable(if (isEditing) R.drawable.a12303_003 else R.drawable.a12303_003_1))
            viewHolder.addImage.setOnClickListener(this)
            viewHolder.removeImage.setOnClickListener(this)
            viewHolder.expandLayout.setOnClickListener(this)
        } else if (viewHolder is im.xinda.youdu.ui.adapter.holder.PeopleHolder) {
            // The header takes position 0, hence the offset of one.
            val peopleInfo = members!![position - 1]
            viewHolder.nameView.text = peopleInfo.sessionId
            viewHolder.manageView.visibility = if (peopleInfo.pinned) View.VISIBLE else View.GONE
            var remarkName = MessageUtils.getRemarkName(peopleInfo.getTime());
            // When a remark name exists for the getTime() value, the job line becomes "[remark]
            // title"; otherwise it shows the title alone.
            viewHolder.jobView.text = if (StringUtils.isEmpty(remarkName)) peopleInfo.getTitle() else "[" + remarkName + "] " + peopleInfo.title
            ImageLoader.getInstance().loadHead(viewHolder.headView as ImageTarget, peopleInfo.getTime())
            viewHolder.peopleLayout.setOnClickListener(object : View.OnClickListener {
                override
                fun onClick(v: View) {
                    ActivityLauncher.openUserPicker(context, peopleInfo.getTime(), 1, 0L)
                }
            })
            if (UserInfo.isOtherEnt(peopleInfo.getTime())) {
                viewHolder.interView.visibility = View.VISIBLE
                viewHolder.interView.text = " · " + peopleInfo.name
                // The name width is capped at 15 × (screenWidth / 360 − 1) dp plus 130 dp if
                // pinned or 160 dp if not, using integer division. A 720 px screen unpinned gives
                // 15 + 160 = 175 dp.
                viewHolder.nameView.maxWidth = AppCommonUtils.dpToPx(context, (15 * (AppCommonUtils.getScreenWidth(context) / 360 - 1)).toFloat() + (if (peopleInfo.pinned) 130 else 160).toFloat())
            } else {
                // Recycled holders need the cap and the extra label reset.
                viewHolder.nameView.maxWidth = Int.MAX_VALUE
                viewHolder.interView.visibility = View.GONE
            }

        }

    }

    override fun onClick(view: View?) {
        // A null view matches no branch.
        when (if (view != null) view.id else null) {
            R.id.group_member_add_imageview -> (context as ChatDetailActivity).openMemberSelector()
            R.id.group_member_remove_imageview -> (context as ChatDetailActivity).openRemoveMemberDialog()
            R.id.people_expand_rl -> (context as ChatDetailActivity).toggleMemberSelection()
        }
    }
}
