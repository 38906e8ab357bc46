/*
 * Shows SMS template tags under a fixed header row: position 0 is always the header layout, and
 * position n shows datas[n - 1]. Each tag's close view carries that template's asString value in
 * its tag. Tapping the close view passes that string to the listener, and nothing happens when no
 * listener is set.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.MixedId
import im.xinda.youdu.ui.adapter.holder.MainViewHolder
import im.xinda.youdu.ui.adapter.holder.TextTagHolder

class SmsTemplateAdapter(private val context: Context, private val datas: List<MixedId>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    var listener: OnStringSelectListener? = null

    // Java-style setters, as the screens call them.
    @JvmName("assignListener")
    fun setListener(listener: OnStringSelectListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        // The extra 1 is the header, so an empty template list still shows one row.
        return datas.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TextTagHolder) {
            // The offset of one skips the header; header holders are MainViewHolder, so they never
            // enter this branch.
            holder.textView.text = datas[position - 1].tag
            holder.closeView.tag = datas[position - 1].asString()
            holder.closeView.setOnClickListener(this)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val view = LayoutInflater.from(context).inflate(R.layout.single_textview_sms, parent, false)
            return MainViewHolder(view)
        } else {
            return TextTagHolder.create(context, parent)
        }
    }

    override fun onClick(v: View?) {
        // The view's tag is always the string set during bind, so the cast holds for every close
        // view this adapter wires up.
        if (listener != null) listener!!.onSelected(v?.tag as String)
    }

}
