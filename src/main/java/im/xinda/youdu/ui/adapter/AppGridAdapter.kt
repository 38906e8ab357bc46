/*
 * A RecyclerView adapter that gives each row an AppGridHolder bound to one AppSelectionState from
 * appGridInfos, plus the shared appInfos list. Each bind wires the holder's click, long-click and
 * drag callbacks to objects that read itemClickListener, textChangeListener and checkedListener
 * only when they fire, so listeners set after binding still receive the events.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import im.xinda.youdu.item.AppInfo
import im.xinda.youdu.ui.adapter.holder.AppGridHolder
import im.xinda.youdu.ui.apps.AppSelectionState

class AppGridAdapter(
        private val context: Context,
        var appGridInfos: List<AppSelectionState>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var itemClickListener: OnStringSelectListener? = null
    /**
     * The property setter of itemClickListener already has the JVM signature setItemClickListener,
     * so this function is renamed on the JVM to avoid a clash.
     */
    @JvmName("assignItemClickListener")
    fun setItemClickListener(listener: OnStringSelectListener?) {
        this.itemClickListener = listener
    }
    var textChangeListener: OnStringResultListener? = null
    var checkedListener: OnBooleanResultListener? = null

    var appInfos: List<AppInfo>? = null

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is AppGridHolder) {
            holder.clickListener = (object : OnStringSelectListener {
                override fun onSelected(key: String?) {
                    itemClickListener?.onSelected(key)
                }

            })
            holder.longClickListener = (object : OnStringResultListener {
                override fun onValueSelected(name: String?) {
                    textChangeListener?.onValueSelected(name)
                }

            })
            holder.dragListener = (object : OnBooleanResultListener {
                override fun onResult(value: Boolean) {
                    checkedListener?.onResult(value)
                }
            })
            holder.apps = appInfos
            // getItemCount returns 0 for a null list, so rows are bound only while appGridInfos is
            // non-null.
            holder.appGridInfo = appGridInfos!![position]
            holder.setupAdapter()
        }
    }

    /**
     * Adds up the sizes of every state's appInfos and counts a null list as zero, so states
     * holding 3, null and 2 apps give 5; a null or empty appGridInfos gives 0.
     */
    fun getTotalCount(): Int {
        // The local copy lets the mutable property be smart-cast to non-null inside the loop.
        val appGridInfos = appGridInfos
        var count = 0
        if (appGridInfos?.isEmpty() == false) {
            for (info in appGridInfos) {
                count += info.appInfos?.size ?: 0
            }
        }
        return count
    }

    override fun getItemCount(): Int {
        return appGridInfos?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return AppGridHolder.factory.create(context, parent)
    }
}
