/*
 * Lists share targets for ShareFragment using two parallel lists, one of Session objects and one
 * of display titles, matched by index. setData swaps in both lists at once. addSession moves or
 * inserts one session at the top, and a tap hands that row's session id and title to
 * fragment.showRepostConfirm.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import im.xinda.youdu.datastructure.tables.Session
import im.xinda.youdu.ui.adapter.holder.ImageTextHolder
import im.xinda.youdu.ui.fragment.ShareFragment
import im.xinda.youdu.ui.loader.ImageLoader

class SessionListAdapter2(private val context: Context, val fragment: ShareFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var sessions: ArrayList<Session>? = null

    /**
     * Both lists are kept by reference and must have the same length; bind and addSession index
     * into them together.
     */
    fun setData(sessions: ArrayList<Session>?, titles: ArrayList<String>?) {
        this.sessions = sessions
        this.titles = titles
    }

    /**
     * Removes any entry with the same sessionId and then puts the new one first, so [A, B, C] plus
     * B gives [B, A, C]. Neither list is notified of the change.
     */
    fun addSession(sessionInfo: Session, title: String) {
        if (sessions == null) {
            sessions = ArrayList()
        }
        if (titles == null) {
            titles = ArrayList()
        }
        // On an empty list the range 0..-1 is empty, so the loop is skipped.
        for (i in 0..sessions!!.size - 1) {
            if (sessions!![i].sessionId == sessionInfo.sessionId) {
                sessions!!.removeAt(i)
                titles!!.removeAt(i)
                break
            }
        }
        sessions!!.add(0, sessionInfo)
        titles!!.add(0, title)
    }

    private var titles: ArrayList<String>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ImageTextHolder.create(context, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ImageTextHolder) {
            val session = sessions!![position]
            // Rows whose session has a company type are drawn highlighted.
            holder.setHighlighted(session.hasCompanyType())
            holder.textView.text = titles!![position]
            ImageLoader.getInstance()
                    .displaySession(holder.headView, session.sessionId)

            holder.layout.setOnClickListener {
                // The position is the one captured when the row was bound, so the adapter must be
                // refreshed after the lists change or a tap may read the wrong entry.
                val sessionId = sessions!![position].sessionId
                fragment.showRepostConfirm(sessionId, titles!![position])
            }
        }
    }

    override fun getItemCount(): Int {
        return sessions?.size ?: 0
    }

}
