/*
 * Shows up to the first two pairs as rows, using a single holder type. The first string fills the
 * name line and the second fills a department line, which is hidden when that value is null. The
 * list is read at bind time, so the rows reflect later changes only once the caller notifies the
 * adapter.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.ui.adapter.holder.PhoneIdentifyHolder

class PairListAdapter(private val context: Context, private val pairs: List<Pair<String, String?>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PhoneIdentifyHolder.factory.create(context, parent)
    }

    /**
     * The count is capped at two: 5 pairs give 2 rows, 1 pair gives 1, and an empty list gives
     * none.
     */
    override fun getItemCount() = Math.min(2, pairs.size)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PhoneIdentifyHolder) {
            holder.nameView.text = pairs[position].first
            // A null second value hides the line before its text is set to null.
            holder.departmentView.visibility = if (pairs[position].second == null) View.GONE else View.VISIBLE
            holder.departmentView.text = pairs[position].second
        }
    }
}
