/*
 * Holds a user row from department_user_item, with its name, state, job, avatar and checkbox views
 * found once. applyIndent changes the container's left padding and records it in currentPadding.
 * getItemCount, required by ItemCountable, adds that padding to its pixel sum, so it reflects the
 * most recent applyIndent call.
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
import im.xinda.youdu.ui.widget.HeadPortraitView
import im.xinda.youdu.utils.AppCommonUtils

class DepartmentUserHolder(view: View) : RecyclerView.ViewHolder(view), ItemCountable {

    companion object factory {

        fun create(context: Context, parent: ViewGroup): DepartmentUserHolder {
            val v = LayoutInflater.from(context).inflate(R.layout.department_user_item, parent, false)
            return DepartmentUserHolder(v)
        }

        val basePadding = AppCommonUtils.dpToPx(YouduApp.getAppContext(), 5f)
    }

    val container: LinearLayout

    val nameView: TextView

    val stateView: TextView

    val jobView: TextView

    val avatarView: HeadPortraitView

    val checkView: ImageView

    /**
     * Starts at 5dp, the same value applyIndent(false) sets, so getItemCount is consistent before
     * any indent is applied.
     */
    private var currentPadding = AppCommonUtils.dpToPx(YouduApp.getAppContext(), 5f)


    init {

        container = view.findViewById<View>(R.id.department_user_ll) as LinearLayout

        nameView = view.findViewById<View>(R.id.department_user_name) as TextView

        stateView = view.findViewById<View>(R.id.department_user_state) as TextView

        jobView = view.findViewById<View>(R.id.department_user_job) as TextView

        avatarView = view.findViewById<View>(R.id.department_user_head) as HeadPortraitView

        checkView = view.findViewById<View>(R.id.department_user_checkbox) as ImageView

    }

    /**
     * Only the left padding changes, to 67dp or 5dp; the top, right and bottom padding are reset
     * to 5dp on every call.
     */
    fun applyIndent(indented: Boolean) {

        val padding = AppCommonUtils.dpToPx(YouduApp.getAppContext(), 5f)
        currentPadding = AppCommonUtils.dpToPx(YouduApp.getAppContext(), if (indented) 67f else 5f)
        container.setPadding(currentPadding, padding, padding, padding)
    }

    override fun getItemCount(): Int {
        // The result is the 5dp base, plus the current left padding, plus 30dp unless the checkbox
        // is GONE. An indented row with a visible checkbox gives 5 + 67 + 30 = 102dp. An
        // unindented row without it gives 5 + 5 = 10dp.
        return basePadding + currentPadding + if (checkView.visibility != View.GONE) AppCommonUtils.dpToPx(YouduApp.getAppContext(), 30f) else 0
    }
}
