/*
 * Wraps a view from the caller as a RecyclerView row, with no bindings of its own.
 */
package im.xinda.youdu.ui.adapter.holder

import android.support.v7.widget.RecyclerView
import android.view.View

class MainViewHolder(main: View) : RecyclerView.ViewHolder(main) {

    private val mainView: View = main
}
