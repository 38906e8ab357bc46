/*
 * Holds one AppItemView built in code, with itemView returning that same view typed as
 * AppItemView.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import im.xinda.youdu.ui.widget.AppItemView

class AppItemHolder(val view: AppItemView) : RecyclerView.ViewHolder(view) {

    companion object factory {

        fun create(context: Context): AppItemHolder {
            return AppItemHolder(AppItemView(context))
        }

    }

    val itemView: AppItemView
        get() = view
}
