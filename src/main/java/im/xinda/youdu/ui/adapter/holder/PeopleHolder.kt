/*
 * Caches the views of one person row: the portrait plus the name, job, manage and inter text views
 * inside peopleLayout. The adapter fills them through the public fields once create has inflated
 * the row against its RecyclerView parent without attaching it.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.widget.HeadPortraitView

class PeopleHolder: RecyclerView.ViewHolder {
    val headView: HeadPortraitView
    val jobView: TextView
    val manageView: TextView
    val nameView: TextView
    val interView: TextView
    val peopleLayout: LinearLayout

    /**
     * The named companion lets Java code call this as PeopleHolder.factory.create(...).
     */
    companion object factory {
        fun create(context: Context, parent: ViewGroup): PeopleHolder {
            return PeopleHolder(LayoutInflater.from(context).inflate(R.layout.chat_people_item, parent, false))
        }
    }

    constructor(view: View): super(view) {
        headView = itemView.findViewById(R.id.people_head_imageview)
        jobView = itemView.findViewById(R.id.people_job_textview)
        manageView = itemView.findViewById(R.id.people_manage_textview)
        nameView = itemView.findViewById(R.id.people_name_textview)
        interView = itemView.findViewById(R.id.people_inter_textview)
        peopleLayout = itemView.findViewById(R.id.people_ll)
    }
}
