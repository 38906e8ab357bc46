/*
 * Shows the frequent chat sessions as a single section in a RecyclerView, with an empty-state tip
 * when there are none. onCreateView puts a placeholder ChatSessionAdapter behind a GroupHelper
 * inside a ContactsAdapter and then starts loadGroups. Each load result replaces groupAdapter
 * itself, and the helper's getter picks up the new object when the outer adapter is notified.
 * NotificationCenter handlers, registered for the view's lifetime, reload the list, redraw it or
 * update the watermark.
 */
package im.xinda.youdu.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.SelectionItem
import im.xinda.youdu.lib.notification.NotificationCenter
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.ui.adapter.ChatSessionAdapter
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.widget.YDRecyclerView
import im.xinda.youdu.utils.CommonUiUtils
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.utils.ResultCallback

class GroupListFragment : Fragment() {
    /**
     * Kept as a field and cleared in onCreateView, so recreating the view does not stack a second
     * copy of the section.
     */
    private val items = mutableListOf<ItemList>()
    var recyclerView: YDRecyclerView? = null
        private set
    var emptyView: View? = null
        private set
    var sectionAdapter: ContactsAdapter? = null
        private set
    /**
     * Replaced, not updated, by every load result; the GroupHelper getter and onExitSession read
     * it at call time.
     */
    var groupAdapter: ChatSessionAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        NotificationCenter.register(this)

        val view = inflater.inflate(R.layout.fragment_with_emptyview, null)
        recyclerView = view.findViewById<YDRecyclerView>(R.id.recyclerView)
        emptyView = view.findViewById(R.id.emptyView)
        emptyView!!.findViewById<TextView>(R.id.listview_empty_tip).text = LanguageUtil.getString(R.string.empty_groups)
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.addItemDecoration(DividerItemDecoration(activity!!))

        updateWaterMark()

        // Placeholder with null data, so the section exists before the first load returns.
        groupAdapter = ChatSessionAdapter(activity!!, null)
        items.clear()
        items.add(ItemList().setTopHeight(0).setBottomHeight(0).setGroupHelper(object : GroupHelper() {
            // Reads groupAdapter on every access; this is how a newly loaded adapter reaches the
            // list after sectionAdapter is notified.
            override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
                get() = groupAdapter
        }))
        sectionAdapter = ContactsAdapter(context!!, items)
        recyclerView!!.adapter = sectionAdapter

        loadGroups()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.unregister(this)
    }

    private fun loadGroups() {
        AppContext.instance.getModelManager().appModel.loadFreqSessions(true, object : ResultCallback<List<SelectionItem>> {
            override fun onResult(images: List<SelectionItem>) {
                // Results that arrive after the fragment has left its activity are dropped.
                if (activity != null) {
                    groupAdapter = ChatSessionAdapter(activity!!, images)
                    sectionAdapter?.notifyDataSetChanged()
                    // The empty tip is shown for an empty result and hidden for any non-empty one.
                    emptyView?.visibility = if (images.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        })
    }

    @NotificationHandler(name = "FREQ_DATA_READY")
    fun onFreqDataReady() {
        // Skips the reload when this arrives before onCreateView has built the list.
        if (sectionAdapter != null) {
            loadGroups()
        }
    }

    @NotificationHandler(name = "kExitSession")
    private fun onExitSession(sessionId: String) {
        // Copied to a local so the null check can smart-cast the mutable property.
        val adapter = groupAdapter
        if (adapter != null && adapter.hasSession(sessionId)) {
            loadGroups()
        }
    }

    @NotificationHandler(name = "ADD_FREQ_SESSION_RESULT")
    private fun onAddSession(sessionId: String, result: Boolean) {
        onRemoveSession(sessionId, result)
    }

    @NotificationHandler(name = "REMOVE_FREQ_SESSION_RESULT")
    private fun onRemoveSession(sessionId: String, result: Boolean) {
        // A successful add or remove only redraws with the current adapter's data; the session
        // list is not requested again here.
        if (result) {
            sectionAdapter?.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "NOTIFICATION_MY_INFO_CHANGED")
    private fun onMyInfoChanged() {
        updateWaterMark()
    }

    @NotificationHandler(name = "NOTIFICATION_WATER_MARK_PREFERENCE")
    private fun updateWaterMark() {
        recyclerView?.setWaterMarkTextAndBackground(if (AppContext.instance.getModelManager().settingModel.isWaterMarkShowEnabled()) CommonUiUtils.accountInfo else null, -1)
    }
}
