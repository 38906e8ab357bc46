/*
 * Shows a title header at position 0 above the rows of an inner adapter, which appear only while
 * expanded and are shifted down by one position. A collapsed section has one row, the header.
 * dataObserver, registered on the inner adapter, turns its onChanged into a full refresh of this
 * adapter. Clicking the header asks clickInterceptor whether to toggle, then flips expanded and
 * redraws everything.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.adapter.base.ItemGestureListener
import im.xinda.youdu.ui.adapter.holder.ExpandHeaderHolder

class ExpandableSectionAdapter(
        private val context: Context, private var title: String, innerAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Starts collapsed, so only the header shows until toggled.
     */
    private var expanded: Boolean = false

    private var tag: Any? = null
    /**
     * Setting it detaches dataObserver before attaching it again, so setting the same adapter
     * twice leaves one registration; a failure while detaching is ignored.
     */
    var innerAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
        set(value) {
            field = value
            if (field?.hasObservers() == true) {
                try {
                    field?.unregisterAdapterDataObserver(dataObserver)
                } catch (e: Exception) {

                }
            }
            field?.registerAdapterDataObserver(dataObserver)
        }
    private var clickInterceptor: ItemGestureListener? = null

    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            notifyDataSetChanged()
        }
    }

    companion object {
        // View type of the header row at position 0
        private var headerViewType = 998
    }

    /**
     * This must stay below dataObserver, because initializers run in declaration order and the
     * setter registers dataObserver.
     */
    init {
        this.innerAdapter = innerAdapter
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }

    fun isExpanded(): Boolean {
        return expanded
    }

    fun setTag(tag: Any?) {
        this.tag = tag
    }

    fun getTag(): Any? {
        return tag
    }


    override fun getItemCount(): Int {
        // Expanded with 4 inner items gives 5 rows; collapsed gives 1 whatever the inner count.
        return (if (expanded) (innerAdapter?.itemCount ?: 0) else 0) + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) ExpandableSectionAdapter.headerViewType
        else {
            // With no inner adapter this falls back to the header type, which also keeps the
            // non-null assertion in onCreateViewHolder from being reached.
            innerAdapter?.getItemViewType(position - 1) ?: ExpandableSectionAdapter.headerViewType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The branch is chosen by holder type, not position, so every non-header holder goes to
        // the inner adapter.
        if (holder is ExpandHeaderHolder) {
            holder.headerText.text = title
            holder.headerImage.setImageDrawable(
                    context.resources.getDrawable(if (isExpanded()) R.drawable.a14000_008 else R.drawable.a14000_003))
            holder.headerLayout.setOnClickListener { v ->
                var interceptorResult: Boolean
                if (isExpanded()) {
                    // An expanded header asks onItemDoubleClick and a collapsed one asks
                    // onItemLongClick; a false answer cancels the toggle, and without an
                    // interceptor the toggle always happens.
                    interceptorResult = clickInterceptor?.onItemDoubleClick(v) ?: true
                } else {
                    interceptorResult = clickInterceptor?.onItemLongClick(v) ?: true
                }
                if (interceptorResult) {
                    setExpanded(!isExpanded())
                    // A full refresh is needed because the row count changes with the expanded
                    // state.
                    notifyDataSetChanged()
                }
            }
        } else {
            // Position 3 here binds inner item 2.
            innerAdapter?.onBindViewHolder(holder, position - 1)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ExpandableSectionAdapter.headerViewType) {
            return ExpandHeaderHolder.create(context, parent)
        } else {
            return innerAdapter!!.onCreateViewHolder(parent, viewType)
        }
    }
}
