/*
 * Wraps a code-built SpacerView as a list row, so a list can reserve space without inflating a
 * layout.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.ui.widget.SpacerView

/**
 * <p>占位项视图控制器</p>
 */
class PlaceholderHolder: RecyclerView.ViewHolder {
    val rootView: View

    companion object {
        fun create(context: Context, parent: ViewGroup): PlaceholderHolder {
            val view = SpacerView(context)
            // Full width, with height taken from the spacer's own measurement. The parent argument
            // is never read.
            view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            return PlaceholderHolder(view)
        }
    }

    constructor(view: View): super(view) {
        rootView = view
    }
}
