/*
 * Lets a group supply its own header view, footer view or adapter; each defaults to null.
 */
package im.xinda.youdu.ui.adapter.base

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class GroupHelper{

    open val headerView:View? get() = null
    open val footerView:View? get() = null
    open val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? get() = null
}
