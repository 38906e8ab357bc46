/*
 * Caches the name and department text views of one phone_identify_item row. Their ids carry the
 * float_window_item prefix, so layout edits must keep those names. The adapter fills both fields
 * after create inflates the row.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.xinda.youdu.fjnx.R

/**
 * <p>来电识别列表项视图控制器</p>
 */
class PhoneIdentifyHolder: RecyclerView.ViewHolder {
    val nameView: TextView
    val departmentView: TextView

    companion object factory {
        fun create(context: Context, parent: ViewGroup): PhoneIdentifyHolder {
            return PhoneIdentifyHolder(LayoutInflater.from(context).inflate(R.layout.phone_identify_item, parent, false))
        }
    }

    constructor(view: View): super(view) {
        nameView  = itemView.findViewById(R.id.float_window_item_name_textview)
        departmentView  = itemView.findViewById(R.id.float_window_item_department_textview)
    }
}
