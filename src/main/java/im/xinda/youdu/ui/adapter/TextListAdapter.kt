/*
 * Shows department names in a single-text-row list, with the check mark hidden. A click reports
 * the row's position, as a string, to the listener.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.item.UiDepartmentInfo
import im.xinda.youdu.ui.adapter.holder.DepartmentHolder2

class TextListAdapter(private val context: Context, var items: MutableList<UiDepartmentInfo>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    var listener: OnStringSelectListener? = null
    override fun getItemCount(): Int {
        // A null list shows no rows.
        return if (items != null) items!!.size else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return DepartmentHolder2.factory.create(context, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DepartmentHolder2) {
            holder.checkView.visibility = View.GONE
            holder.nameView.text = items!![position].name
            // The position stored in the tag is read back in onClick and passed on as a string.
            holder.container.tag = position
            holder.container.setOnClickListener(this)
        }
    }

    override fun onClick(view: View?) {
        var pos = view?.tag as Int
        listener?.onSelected(pos.toString())
    }
}
