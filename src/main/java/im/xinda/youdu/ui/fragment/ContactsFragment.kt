/*
 * Shows three collapsible sections of frequently used items (users, chat sessions and departments)
 * in one RecyclerView. onCreateView builds the three ExpandableSectionAdapter sections and wraps
 * each in an ItemList whose GroupHelper reads the section field when asked. It joins them in a
 * ContactsAdapter and starts three asynchronous loads. Each load callback puts a fresh inner
 * adapter into its own section and then refreshes the whole outer list. While the view exists the
 * fragment is registered with NotificationCenter, and the annotated handlers reload or redraw a
 * section when add/remove results, state changes or display settings arrive.
 */
package im.xinda.youdu.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.DepartmentNode
import im.xinda.youdu.item.SelectionItem
import im.xinda.youdu.item.UiSimpleUserInfo
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.notification.NotificationCenter
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.ui.activities.UserActivity
import im.xinda.youdu.ui.adapter.ChatSessionAdapter
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.DepartmentAdapter
import im.xinda.youdu.ui.adapter.ExpandableSectionAdapter
import im.xinda.youdu.ui.adapter.SelectableUserAdapter
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.widget.YDRecyclerView
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.CommonUiUtils
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.utils.ResultCallback
import im.xinda.youdu.utils.HasUserId

class ContactsFragment : Fragment() {
    /**
     * The three section fields stay null until onCreateView; each keeps its title while its
     * innerAdapter is swapped by the matching load method.
     */
    var contactSection: ExpandableSectionAdapter? = null
        private set
    var groupSection: ExpandableSectionAdapter? = null
        private set
    var departmentSection: ExpandableSectionAdapter? = null
        private set
    /**
     * Outer adapter that joins the sections; handlers use it null-safely, so nothing is refreshed
     * before the view is built.
     */
    var adapter: ContactsAdapter? = null
        private set
    var recyclerView: YDRecyclerView? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Paired with the unregister in onDestroyView, so the annotated handlers are tied to the
        // view's lifetime, not the fragment's.
        NotificationCenter.register(this)

        val view = inflater.inflate(R.layout.fragment_with_emptyview, null)
        recyclerView = view.findViewById<YDRecyclerView>(R.id.recyclerView)
        
        // recyclerView is already assigned here, so the watermark can be applied before the list
        // has a layout manager or adapter.
        updateWaterMark()
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.addItemDecoration(DividerItemDecoration(activity!!))

        // Each section is created with only its localized title; its rows arrive later through
        // innerAdapter.
        contactSection = ExpandableSectionAdapter(activity!!, LanguageUtil.getString(R.string.common_contacts), null)
        groupSection = ExpandableSectionAdapter(activity!!, LanguageUtil.getString(R.string.common_groups), null)
        departmentSection = ExpandableSectionAdapter(activity!!, LanguageUtil.getString(R.string.common_department), null)
        val items = mutableListOf<ItemList>()
        // The getter reads contactSection each time it is asked instead of capturing it once, so
        // the ItemList always reaches the section the field currently holds; the order of these
        // three ItemLists is the on-screen order: contacts, groups, departments.
        items.add(ItemList().setTopHeight(0).setBottomHeight(0).setGroupHelper(object : GroupHelper() {
            override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
                get() = contactSection
        }))
        items.add(ItemList().setTopHeight(0).setBottomHeight(0).setGroupHelper(object : GroupHelper() {
            override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
                get() = groupSection
        }))
        items.add(ItemList().setTopHeight(0).setBottomHeight(0).setGroupHelper(object : GroupHelper() {
            override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
                get() = departmentSection
        }))
        adapter = ContactsAdapter(context!!, items)
        recyclerView!!.adapter = adapter

        // The three loads are independent: nothing here orders their callbacks, and each one
        // touches only its own section before refreshing the outer adapter.
        loadContacts()
        loadGroups()
        loadDepartments()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.unregister(this)
    }

    private fun loadContacts() {
        AppContext.instance.getModelManager().appModel.loadFreqUsers(object : ResultCallback<List<UiSimpleUserInfo>> {
            override fun onResult(images: List<UiSimpleUserInfo>) {
                // Results that come back after the fragment has left its activity are dropped,
                // since building the adapter needs the activity.
                if (activity != null) {
                    // Sorted with the same helper that onOrgSortPreference reapplies later to the
                    // loaded items.
                    AppCommonUtils.sortConversations(images)
                    val selectableUserAdapter = SelectableUserAdapter(activity!!, images)
                    selectableUserAdapter.highlighted = false
                    // Detail text is hidden whenever the position-hidden setting is on;
                    // loadDepartments applies the same setting to department sub-info.
                    selectableUserAdapter.hideDetail = AppContext.instance.getModelManager().settings.isPositionHidden()
                    contactSection?.innerAdapter = selectableUserAdapter
                    adapter?.notifyDataSetChanged()
                    // After the users are shown, the same list is handed to syncModel.updateStates
                    // as HasUserId entries.
                    AppContext.instance.getModelManager().syncModel.updateStates(images as List<HasUserId>)
                }
            }
        })
    }

    private fun loadGroups() {
        AppContext.instance.getModelManager().appModel.loadFreqSessions(false, object : ResultCallback<List<SelectionItem>> {
            override fun onResult(images: List<SelectionItem>) {
                if (activity != null) {
                    // This local shadows the fragment's adapter property, which is why the outer
                    // refresh below is qualified with this@ContactsFragment.
                    val adapter = ChatSessionAdapter(activity!!, images)
                    groupSection?.innerAdapter = adapter
                    this@ContactsFragment.adapter?.notifyDataSetChanged()
                }
            }
        })
    }

    private fun loadDepartments() {
        AppContext.instance.getModelManager().appModel.loadFreqDepts(object : ResultCallback<DepartmentNode> {
            override fun onResult(images: DepartmentNode) {
                if (activity != null) {
                    val adapter = DepartmentAdapter(activity!!, images)
                    adapter.hideSubInfo = AppContext.instance.getModelManager().settings.isPositionHidden()
                    departmentSection?.innerAdapter = adapter
                    // A child click first asks orgModel to check that department for updates, then
                    // syncs its users' states through loadChildDepartments.
                    adapter.setListener(object : DepartmentAdapter.OnDepartmentClickListener {
                        override fun onDepartmentChildClick(view: View, position: Int, uiDepartmentNode: DepartmentNode) {
                            AppContext.instance.getModelManager().orgModel.checkDeptUpdate(uiDepartmentNode.info)
                            loadChildDepartments(uiDepartmentNode)
                        }

                        override fun onDepartmentClick(view: View, position: Int) {
                            // Plain item clicks need no handling here.
                        }
                    })
                    this@ContactsFragment.adapter?.notifyDataSetChanged()
                }
            }
        })
    }

    private fun loadChildDepartments(node: DepartmentNode) {
        // Only an expanded node with at least one user triggers a sync; a collapsed node, or an
        // expanded one with userCount 0, does nothing.
        if (node.expanded && node.userCount > 0) {
            AppContext.instance.getModelManager().syncModel.updateStates(node.users as List<HasUserId>)
        }
    }

    //////////////////////////////////Notification Handler
    @NotificationHandler(name = "kCheckUIDepartmentInfoWithUpdate")
    private fun onNodeUpdated(entId: Int, parentId: Long, deptId: Long) {
        if (LogUtils.debugEnabled) {
            LogUtils.d("onNodeUpdated:$entId,$parentId,$deptId")
        }

        // The ids are only logged: visible counts are recomputed over the whole tree from the
        // current root, then the entire list is redrawn; before the departments have loaded,
        // innerAdapter is null and nothing happens.
        val departmentAdapter = departmentSection?.innerAdapter as DepartmentAdapter?
        if (departmentAdapter != null) {
            val rootNode = departmentAdapter.rootNode
            if (rootNode != null) {
                rootNode.updateVisibleCount()
                adapter?.notifyDataSetChanged()
            }
        }
    }

    @NotificationHandler(name = "ADD_FREQ_DEPT_RESULT")
    private fun onAddFreqDept(deptId: Long, result: Boolean) {
        // Adding and removing a frequent department are handled alike: a successful result reloads
        // the department section, a failed one changes nothing, and deptId is unused.
        onRemFreqDept(deptId, result)
    }

    @NotificationHandler(name = "REMOVE_FREQ_DEPTS_RESULT")
    private fun onRemFreqDept(deptId: Long, result: Boolean) {
        if (result) {
            loadDepartments()
        }
    }

    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    private fun onAddFreqUser(gid: Long, result: Boolean) {
        // Same pattern for frequent users: success reloads only the contacts section.
        onRemoveFreqUser(gid, result)
    }

    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    private fun onRemoveFreqUser(gid: Long, result: Boolean) {
        if (result) {
            loadContacts()
        }
    }

    @NotificationHandler(name = "ADD_FREQ_SESSION_RESULT")
    private fun onAddSession(sessionId: String, result: Boolean) {
        // Same pattern for frequent sessions: success reloads only the groups section.
        onRemoveSession(sessionId, result)
    }

    @NotificationHandler(name = "REMOVE_FREQ_SESSION_RESULT")
    private fun onRemoveSession(sessionId: String, result: Boolean) {
        if (result) {
            loadGroups()
        }
    }

    @NotificationHandler(name = "kExitSession")
    private fun onExitSession(sessionId: String) {
        // Reloads only when the exited session is in the group list now shown; otherwise the event
        // is ignored.
        val adapter = groupSection?.innerAdapter as ChatSessionAdapter?
        if (adapter != null && adapter.hasSession(sessionId)) {
            loadGroups()
        }
    }

    @NotificationHandler(name = "FREQ_DATA_READY")
    fun onFreqDataReady() {
        // Skips the reload when this arrives before onCreateView has built the list.
        if (adapter != null) {
            loadContacts()
            loadGroups()
            loadDepartments()
        }
    }

    @NotificationHandler(name = "kStateDeptInfoNotification")
    fun onStateNotification(stateSort: Boolean, entId: Int, deptIds: List<Long>) {
        // The arguments are ignored; the whole list is redrawn so the new states show.
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NOTIFICATION_SET_ORG_SORT_PREFERENCE")
    internal fun onOrgSortPreference() {
        // Re-sorts the contact items already loaded, without a new request, then redraws; if
        // contacts have not loaded yet, nothing is sorted.
        val adapter = contactSection?.innerAdapter as SelectableUserAdapter?
        adapter?.items?.let { AppCommonUtils.sortConversations(it) }
        this.adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(gid: String) {
        // currentGid is compared as text with the gid string, and the list refreshes only when the
        // downloaded avatar belongs to that user.
        if (UserActivity.currentGid.toString() == gid) {
            adapter?.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "NOTIFICATION_MY_INFO_CHANGED")
    private fun onMyInfoChanged() {
        updateWaterMark()
    }

    @NotificationHandler(name = "NOTIFICATION_WATER_MARK_PREFERENCE")
    private fun updateWaterMark() {
        // Shows the account info as the watermark when the setting is on and passes null
        // otherwise; the same method serves the preference notification and direct calls.
        recyclerView?.setWaterMarkTextAndBackground(if (AppContext.instance.getModelManager().settingModel.isWaterMarkShowEnabled()) CommonUiUtils.accountInfo else null, -1)
    }
}
