/*
 * Wraps a SearchHeaderView in a RecyclerView holder and exposes it so callers can bind the header
 * directly.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import im.xinda.youdu.ui.widget.SearchHeaderView

class SearchHeaderHolder(val searchHeader: SearchHeaderView) : RecyclerView.ViewHolder(searchHeader) {

    companion object {
        fun create(context: Context, parent: ViewGroup): SearchHeaderHolder {
            val header = SearchHeaderView(context)
            // Full width and content height, so the header spans the list; the view is built from
            // context only, never attached to parent.
            header.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            return SearchHeaderHolder(header)
        }
    }
}
