/*
 * Holds a department row from department_item, with its container, icon, name and checkbox views
 * found once when the holder is built. Through ItemCountable, getItemCount reports a horizontal
 * size in pixels rather than a count.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.adapter.base.ItemCountable
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.utils.AppCommonUtils

class DepartmentHolder2(view: View) : RecyclerView.ViewHolder(view), ItemCountable {

    companion object factory {

        fun create(context: Context, parent: ViewGroup): DepartmentHolder2 {
            val v = LayoutInflater.from(context).inflate(R.layout.department_item, parent, false)
            return DepartmentHolder2(v)
        }

        /**
         * Computed once from the application context, when the companion is first used, and shared
         * by all instances.
         */
        val baseIndent = AppCommonUtils.dpToPx(YouduApp.getAppContext(), 32f)
    }

    val container: LinearLayout

    val iconView: ImageView

    val nameView: TextView

    val checkView: ImageView

    init {

        container = view.findViewById<View>(R.id.department_ll) as LinearLayout

        iconView = view.findViewById<View>(R.id.department_imageview) as ImageView

        nameView = view.findViewById<View>(R.id.department_textview) as TextView

        checkView = view.findViewById<View>(R.id.department_checkbox) as ImageView

    }

    override fun getItemCount(): Int {
        // The result is the 32dp base plus 30dp whenever the checkbox is not GONE. So an INVISIBLE
        // checkbox still adds the 30dp; only GONE removes it.
        return baseIndent + if (checkView.visibility != View.GONE) AppCommonUtils.dpToPx(YouduApp.getAppContext(), 30f) else 0
    }
}
