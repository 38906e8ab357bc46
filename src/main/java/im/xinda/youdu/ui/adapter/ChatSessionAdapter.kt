/*
 * Binds a list of selection items as image-and-text session rows, loading each session's image and
 * name and tagging the row with its session id. A tap reads that id back from the tag and either
 * hands it to the assigned listener or opens the chat session directly. The selectable flag and
 * the listener are read at bind and click time, so changing them affects only later binds and
 * taps.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.datastructure.tables.Session
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.SelectionItem
import im.xinda.youdu.ui.adapter.holder.ImageTextHolder
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.loader.ImageTarget
import im.xinda.youdu.ui.navigation.ActivityLauncher

class ChatSessionAdapter(private var context: Context, private var sessions: List<SelectionItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Only swaps the row background drawable; taps behave the same either way.
     */
    var selectable: Boolean = false
    var listener: OnStringSelectListener? = null

    // Java-style setters, as the screens call them.
    @JvmName("assignListener")
    fun setListener(listener: OnStringSelectListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        // A null list counts as empty, so binding, which dereferences the list, is never reached
        // for it.
        return if (sessions == null) 0 else sessions!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ImageTextHolder) {
            holder.layout.setBackgroundResource(if (selectable) R.drawable.selector_white else R.drawable.selector_none_white)
            ImageLoader.getInstance().loadSessionImage(holder.headView as ImageTarget, sessions!![position].id)
            holder.textView.text = sessions!![position].name
            holder.layout.setOnClickListener(this)
            // onClick casts this tag back to String to get the session id.
            holder.layout.tag = sessions!![position].id
            // The item's count field holds the session type; company-type sessions are highlighted.
            holder.setHighlighted(Session.isCompanyTypeCode(sessions!![position].count))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ImageTextHolder.create(context, parent)
    }

    /**
     * An assigned listener takes precedence; the chat screen opens only when none is set.
     */
    override fun onClick(v: View) {
        val sessionId = v.tag as String
        if (listener != null) {
            listener!!.onSelected(sessionId)
        } else {
            ActivityLauncher.openChatSession(context, sessionId)
        }
    }

    /**
     * Linear scan by id; returns false when the list is null or no item has that id.
     */
    fun hasSession(sessionId: String): Boolean {
        return sessions?.firstOrNull { sessionId == it.id } != null
    }
}
