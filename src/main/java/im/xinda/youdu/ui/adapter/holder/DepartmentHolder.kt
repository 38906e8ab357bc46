/*
 * Holds the views of one department row and exposes a fixed item width that all holders share.
 * create inflates the row layout, and the initialisers look up its five child views. getViewType
 * returns the shared width through the ItemCountable contract.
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

class DepartmentHolder(view: View) : RecyclerView.ViewHolder(view), ItemCountable {

	companion object {
		/**
		 * Computed once, when the companion object is first used, by passing 98 dp to
		 * AppCommonUtils.dpToPx with the application context; it is never recomputed afterwards.
		 */
		private val itemWidth: Int = AppCommonUtils.dpToPx(YouduApp.getAppContext(), 98f)

		fun getItemWidth(): Int {
			return itemWidth
		}

		fun create(context: Context, parent: ViewGroup): DepartmentHolder =
			DepartmentHolder(LayoutInflater.from(context).inflate(R.layout.user_department_item, parent, false))
	}

	val mainLayout: LinearLayout = view.findViewById(R.id.user_department_main_ll)
	val tagView: TextView = view.findViewById(R.id.user_department_tag_textview)
	val departmentView: TextView = view.findViewById(R.id.user_department_textview)
	val jobView: TextView = view.findViewById(R.id.user_department_job_textview)
	val goView: ImageView = view.findViewById(R.id.user_department_go_icon)

	/**
	 * Returns the same companion value for every instance, so all department holders report one
	 * identical number.
	 */
	override fun getViewType(): Int {
		return getItemWidth()
	}
}
