/*
 * Wraps a PlaceholderView in a RecyclerView holder; create builds a fresh view from the context,
 * ignores parent and sets no layout params.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import im.xinda.youdu.ui.widget.PlaceholderView

class PlaceholderHolder2(private val view: PlaceholderView) : RecyclerView.ViewHolder(view) {

    companion object {
        fun create(context: Context, parent: ViewGroup): PlaceholderHolder2 {
            val view = PlaceholderView(context)
            return PlaceholderHolder2(view)
        }
    }
}
