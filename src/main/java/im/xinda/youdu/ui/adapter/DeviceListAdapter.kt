/*
 * Lists signed-in client devices, one row per ClientItem, with an icon and an "online" label
 * picked by client type. Each row is tagged with its device id. A click looks that id up in the
 * current list and passes the matching index, as a string, to the listener.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.ClientItem
import im.xinda.youdu.ui.adapter.holder.ClientItemHolder
import im.xinda.youdu.utils.ResourceUtils

class DeviceListAdapter(private val context: Context, var items: MutableList<ClientItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    var listener: OnStringSelectListener? = null

    // Java-style setters, as the screens call them.
    @JvmName("assignListener")
    fun setListener(listener: OnStringSelectListener?) {
        this.listener = listener
    }

    @JvmName("assignItems")
    fun setItems(items: MutableList<ClientItem>) {
        this.items = items
    }

    /**
     * A plain wrapper over notifyDataSetChanged for callers.
     */
    fun notifyDataChanged() = notifyDataSetChanged()

    fun removeItem(index: Int) {
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ClientItemHolder.factory.create(context, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ClientItemHolder) {
            // Types 0, 5, 6 and 8 have their own icon and label. Any other type shows the icon of
            // type 0 with the unknown-device label.
            var style = when (items[position].getClienType()) {
                0 -> Pair(R.drawable.a12000_006_2, R.string.windows_online)
                5 -> Pair(R.drawable.a12000_014_2, R.string.mac_online)
                6 -> Pair(R.drawable.a12000_007_2, R.string.web_online)
                8 -> Pair(R.drawable.a12000_013_2, R.string.rtx_online)
                else -> Pair(R.drawable.a12000_006_2, R.string.unknown_device_online)
            }
            holder.iconView.setImageResource(style.first)
            holder.labelView.text = ResourceUtils.getString(style.second)
            // The tag stores the device id rather than the position, so onClick resolves the index
            // against the list as it is when clicked.
            holder.container.tag = items[position].getDeviceId()
            holder.container.setOnClickListener(this)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onClick(v: View) {
        var idx = indexOfDevice(v.tag as String?)
        if (idx != -1) {
            // The listener receives the index as a string, not the id. An id with no match sends
            // no callback.
            listener?.onSelected(idx.toString())
        }
    }

    private fun indexOfDevice(id: String?): Int {
        if (id == null)
            return -1
        for (i in 0 until items.size) {
            // With duplicate ids, the first match wins.
            if (id.equals(items[i].getDeviceId()))
                return i
        }
        return -1
    }
}
