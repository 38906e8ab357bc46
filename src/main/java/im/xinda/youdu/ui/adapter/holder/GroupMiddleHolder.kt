/*
 * Holds the single text view of a middle-text row; create inflates its layout against parent
 * without attaching it.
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
 * 中间文字
 */
class GroupMiddleHolder(view: View) : RecyclerView.ViewHolder(view) {

    val textView = view.findViewById(R.id.list_group_middle_textview) as TextView

    companion object {

        fun create(context: Context, parent: ViewGroup): GroupMiddleHolder {
            return GroupMiddleHolder(LayoutInflater.from(context).inflate(R.layout.list_group_middle_text_view, parent, false))
        }
    }
}
