/*
 * Shows an organization tree in a RecyclerView and lets the user pick users or whole departments,
 * either as one department's tree or as a list of collapsible enterprise sections. onCreateView
 * builds the root DepartmentAdapter and the items list, then asks orgModel to load a department;
 * the data comes back through NotificationCenter handlers, which either fill an enterprise section
 * or refresh the main tree. The selectedGids and fixedGids lists are shared by reference with
 * whoever calls setSelection, and click handlers change them in place while keeping DeptActivity
 * in step. setInterruptListener must run before onCreate if it is to queue the initial pending
 * expansion.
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

import com.alibaba.fastjson.JSONArray

import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.tables.EntityInfo
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.DepartmentNode
import im.xinda.youdu.item.UiDepartmentInfo
import im.xinda.youdu.item.UiSimpleUserInfo
import im.xinda.youdu.jgapi.UserState
import im.xinda.youdu.lib.notification.NotificationCenter
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.activities.DeptActivity
import im.xinda.youdu.ui.activities.UserActivity
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.DepartmentAdapter
import im.xinda.youdu.ui.adapter.ExpandableSectionAdapter
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.widget.CustomHorizontalScrollView
import im.xinda.youdu.ui.widget.YDRecyclerView
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.CommonUiUtils
import im.xinda.youdu.utils.ResourceUtils
import im.xinda.youdu.utils.HasUserId
import im.xinda.youdu.utils.ResultCallback

/**
 * DepartmentAdapter calls back into onDepartmentClick and onDepartmentChildClick, and
 * CustomHorizontalScrollView calls onDeleteClick and onItemClick.
 */
class OrgTreeFragment : Fragment(), DepartmentAdapter.OnDepartmentClickListener, CustomHorizontalScrollView.OnItemActionListener {
    /**
     * Root tree adapter. In single-tree mode it is the adapter of items[0]; in section mode it
     * sits inside expandOrgAdapter.
     */
    private var treeModel: DepartmentAdapter? = null
    var recyclerView: YDRecyclerView? = null
        private set
    private var emptyView: View? = null
    var listAdapter: ContactsAdapter? = null
        private set
    /**
     * Both lists stay null until setSelection runs, and the select and deselect helpers
     * dereference them with !!, so selection clicks depend on setSelection having been called.
     */
    private var selectedGids: ArrayList<Long>? = null
    private var fixedGids: ArrayList<Long>? = null
    private var interruptListener: DepartmentAdapter.OnUserSelectListener? = null
    /**
     * Pair of the department whose load is awaited and the node id to pass to toggleExpanded once
     * it arrives. updateDepartment consumes it and then clears it.
     */
    private var pendingSelection: Pair<Long, Long>? = null

    private var entId: Int = 0
    private var deptId: Long = 0

    /**
     * Index 0 always holds the main tree or expandOrgAdapter; indices from 1 are enterprise
     * sections added by loadDepartments, and several loops rely on this layout.
     */
    val items = mutableListOf<ItemList>()
    lateinit var expandOrgAdapter: ExpandableSectionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            entId = args.getInt("kEntId", 0)
            deptId = args.getLong("kDeptId", 0)
            // Only the top-level view with an interrupt listener queues a pending expansion, with
            // node id -1000 under department 0.
            if (deptId == 0L && interruptListener != null) {
                pendingSelection = Pair(deptId, -1000L)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registration is paired with the unregister in onDestroyView, so handlers only run while
        // this view exists.
        NotificationCenter.register(this)

        val rootView = inflater.inflate(R.layout.fragment_with_emptyview, null)
        recyclerView = rootView.findViewById(R.id.recyclerView)

        // Must come after recyclerView is assigned, because updateWaterMark works through
        // recyclerView?. and would do nothing before it.
        updateWaterMark()

        emptyView = rootView.findViewById(R.id.emptyView)
        (emptyView!!.findViewById<TextView>(R.id.listview_empty_tip)).text = ResourceUtils.getString(R.string.no_member_in_this_department)

        // An empty placeholder root; updateRootNode swaps in the real department data when the
        // load notification arrives.
        val root = UiDepartmentInfo()
        treeModel = createTreeModel(DepartmentNode(root))

        // A specific department, or a picker with an interrupt listener, gets a bare tree.
        // Otherwise the tree is wrapped in an expanded section titled with the enterprise name,
        // and the other enterprises are loaded.
        if (deptId != 0L || interruptListener != null) {
            items += ItemList().setTopHeight(0).setBottomHeight(0).setGroupHelper(object : GroupHelper() {
                override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? get() = treeModel as RecyclerView.Adapter<RecyclerView.ViewHolder>?
            })
        } else {
            expandOrgAdapter = ExpandableSectionAdapter(activity!!, AppContext.instance.getModelManager().orgModel.enterpriseName, treeModel as RecyclerView.Adapter<RecyclerView.ViewHolder>?)
            expandOrgAdapter.setExpanded(true)
            items += ItemList().setTopHeight(0).setBottomHeight(0).setGroupHelper(object : GroupHelper() {
                override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? get() {
                    return expandOrgAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
                }
            })
            loadDepartments()
        }

        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.addItemDecoration(DividerItemDecoration(activity!!, AppCommonUtils.dpToPx(YouduApp.getAppContext(), 62f)))
        listAdapter = ContactsAdapter(activity!!, items)
        recyclerView!!.adapter = listAdapter

        // The answer arrives as kBuildUIDepartmentInfoSuccess and is routed by onBuildTree.
        AppContext.instance.getModelManager().orgModel.loadDept(entId, deptId, false)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.unregister(this)
    }

    /**
     * Every tree, the main one and each section's, is built here, so they all share the current
     * selection lists, limit, interrupt listener and position-hiding setting.
     */
    private fun createTreeModel(rootNode: DepartmentNode): DepartmentAdapter {
        val tree = DepartmentAdapter(activity!!, rootNode)
        if (selectedGids != null && fixedGids != null) {
            tree.setSelectionGids(selectedGids!!, fixedGids!!, selectionLimit)
        }
        tree.secondLevelListener = interruptListener
        tree.setListener(this)
        tree.hideSubInfo = AppContext.instance.getModelManager().settings.isPositionHidden()
        return tree
    }

    @NotificationHandler(name = "kGetEnterpriseName")
    private fun resetTitle(name: String) {
        // expandOrgAdapter is lateinit and set only in section mode, so the title notification is
        // ignored in single-tree mode.
        if (!::expandOrgAdapter.isInitialized) return
        expandOrgAdapter.setTitle(name)
        expandOrgAdapter.notifyDataSetChanged()
    }

    /**
     * Index 0 gives the main tree. Any other index gives the inner adapter of the first enterprise
     * section (items[1]) if it exists, otherwise null.
     */
    private fun getTreeModelAt(index: Int): DepartmentAdapter? {
        val model: DepartmentAdapter?
        if (index == 0) {
            model = treeModel
        } else {
            if (1 < items.size) {
                model = (items[1].groupHelper?.adapter as ExpandableSectionAdapter?)?.innerAdapter as DepartmentAdapter?
            } else {
                model = null
            }
        }
        return model
    }

    @NotificationHandler(name = "kBuildUIDepartmentInfoSuccess")
    private fun onBuildTree(entId: Int, uiDepartmentInfo: UiDepartmentInfo) {
        // Root data for another enterprise in section mode is attached to the matching section;
        // everything else goes to updateDepartment, which filters again.
        if (entId != 0 && uiDepartmentInfo.deptId == 0L && interruptListener == null) {
            // With only the header item, size is 1 and the range 1..0 is empty, so nothing is
            // searched. With 3 items it checks indices 1 and 2 and stops at the first section
            // tagged with this entId.
            for (i in 1..items.size.minus(1)) {
                val item = items[i]
                (item.groupHelper?.adapter as ExpandableSectionAdapter?)?.let { section ->
                    if ((section.getTag() as EntityInfo).entId == entId) {
                        // Sections start with a null inner adapter, and the tree is created only
                        // now that its root data has arrived.
                        section.innerAdapter = createTreeModel(DepartmentNode.fromInfo(uiDepartmentInfo))
                        section.notifyDataSetChanged()
                        return
                    }
                }
            }
        } else {
            updateDepartment(entId, uiDepartmentInfo)
        }
    }

    /**
     * Rebuilds items from scratch: the header at index 0, then one empty section per visible
     * entity. Each section requests its root department, which onBuildTree later matches by the
     * entity tag.
     */
    fun loadDepartments() {
        if (deptId == 0L) {
            AppContext.instance.getModelManager().orgModel.loadEntities( object : ResultCallback<List<EntityInfo>> {
                override fun onResult(result: List<EntityInfo>) {
                    // onCreateView has already added the header, so clearing first keeps the list
                    // from getting a duplicate index-0 entry.
                    items.clear()
                    items += ItemList().setTopHeight(0).setBottomHeight(0).setGroupHelper(object : GroupHelper() {
                        override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? get() {
                            return expandOrgAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
                        }
                    })
                    for (ent in result) {
                        if (ent.show) {
                            val section = ExpandableSectionAdapter(activity!!, ent.name, null)
                            section.setTag(ent)
                            items += ItemList().setTopHeight(0).setBottomHeight(0).setGroupHelper(object : GroupHelper() {
                                override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? get() {
                                    return section as RecyclerView.Adapter<RecyclerView.ViewHolder>
                                }
                            })
                            AppContext.instance.getModelManager().orgModel.loadDept(ent.entId, 0, false)
                        }
                    }
                    listAdapter?.notifyDataSetChanged()
                }
            })
        }
    }

    fun updateDepartment(entId: Int, uiDepartmentInfo: UiDepartmentInfo) {
        // Only the department currently shown counts, and the notification's entId must equal the
        // info's position field.
        if (uiDepartmentInfo.deptId == this.deptId && entId == uiDepartmentInfo.position) {
            emptyView?.let {
                // The "no members" tip is shown only for a non-root department that has no
                // members.
                it.visibility = if (deptId != 0L && !uiDepartmentInfo.hasMembers()) View.VISIBLE else View.GONE
            }

            treeModel?.updateRootNode(uiDepartmentInfo)
            // toggleExpanded returns how many rows to scroll past; it stays 0 when no pending
            // expansion matches this department.
            var shrinking = 0
            if (pendingSelection != null && (pendingSelection!!.first == deptId)) {
                shrinking = treeModel!!.rootNode.toggleExpanded(pendingSelection!!.second)
            }
            pendingSelection = null
            listAdapter?.notifyDataSetChanged()
            val rootNode = treeModel?.rootNode!!
            // Requests online states for the root's users, and only when the root is expanded.
            loadNodeUsers(rootNode)
            recyclerView?.let { view ->
                view.scrollToPosition(0)
                if (shrinking > 0) {
                    // The list first jumps to the top, then scrolls 56dp plus one pixel per
                    // counted row. With shrinking 2 at density 3 (56dp = 168px), that is 2*168 + 2
                    // = 338px.
                    view.scrollBy(0, AppCommonUtils.dpToPx(context, 56f) * shrinking + shrinking)
                }
            }
        }
    }

    private fun loadNodeUsers(node: DepartmentNode) {
        if (node.expanded && node.userCount > 0) {
            // Nodes that are collapsed or empty are skipped, so states are fetched only for rows
            // that can be visible.
            AppContext.instance.getModelManager().syncModel.updateStates(node.users as List<HasUserId>)
        }
    }

    @NotificationHandler(name = "kCheckUIDepartmentInfoWithUpdate")
    private fun onNodeUpdated(entId: Int, parentDeptId: Long, deptId: Long) {
        // A root-level update (parentDeptId 0) passes this check for any enterprise, and the entId
        // then picks the main tree or the section tagged with that enterprise.
        if (entId == this.entId || parentDeptId == 0L) {
            // Only an update whose parent is the department shown at the top of this fragment
            // changes the visible counts.
            if (this.deptId == parentDeptId) {
                val model = if (entId == this.entId) treeModel else items.drop(1).mapNotNull { it.groupHelper?.adapter as? ExpandableSectionAdapter }
                        .firstOrNull { (it.getTag() as? EntityInfo)?.entId == entId }?.innerAdapter as DepartmentAdapter?
                model?.rootNode?.updateVisibleCount()
                listAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Applies to the existing tree at once and to trees created later through createTreeModel.
     * onCreate reads the field, so it must be set earlier to queue the pending expansion.
     */
    fun setInterruptListener(interruptListener: DepartmentAdapter.OnUserSelectListener) {
        this.interruptListener = interruptListener
        treeModel?.secondLevelListener = interruptListener
    }

    /**
     * Requests from other enterprises are ignored. Changing deptId makes updateDepartment accept
     * the coming load, and clearing pendingSelection stops a stale expansion.
     */
    fun selectDept(entId: Int, deptId: Long) {
        if (entId == this.entId) {
            this.deptId = deptId
            pendingSelection = null
            AppContext.instance.getModelManager().orgModel.loadDept(entId, deptId, false)
        }
    }

    /**
     * Like selectDept, but subDeptId is expanded once deptId's data arrives, and the list scrolls
     * past the rows toggleExpanded reports.
     */
    fun selectDeptWithTarget(entId: Int, deptId: Long, subDeptId: Long) {
        if (entId == this.entId) {
            this.deptId = deptId
            pendingSelection = Pair(deptId, subDeptId)
            AppContext.instance.getModelManager().orgModel.loadDept(entId, deptId, false)
        }
    }

    /**
     * Stores the lists themselves rather than copies, so later add and remove calls change the
     * caller's lists too. It also pushes the selection into the main tree and into every section
     * tree that already exists.
     */
    fun setSelection(selectedGids: ArrayList<Long>, fixedGids: ArrayList<Long>, selectionLimit: Int) {
        this.selectedGids = selectedGids
        this.fixedGids = fixedGids
        this.selectionLimit = selectionLimit
        treeModel?.setSelectionGids(selectedGids, fixedGids, selectionLimit)
        for (i in 1..items.size.minus(1)) {
            val item = items[i]
            (item.groupHelper?.adapter as ExpandableSectionAdapter?).let { section ->
                (section?.innerAdapter as DepartmentAdapter?)?.setSelectionGids(selectedGids, fixedGids, selectionLimit)
            }
        }
    }

    /**
     * The default of 80 applies when setSelection is never called.
     */
    private var selectionLimit = 80

    override fun onDepartmentClick(view: View, viewType: Int) {
        when (view.id) {
            R.id.department_checkbox, R.id.department_second_checkbox -> {
                val node = view.tag as DepartmentNode
                val state = treeModel?.getDepartmentCheckState(node)
                // Check states other than 0 (select) and 1 (deselect) are ignored.
                if (state == 0 || state == 1) {
                    if (state == 0) {
                        selectDepartment(node)
                    } else {
                        deselectDepartment(node)
                    }
                    // Checking the primary checkbox of a collapsed node expands it, which redraws
                    // through the tree adapter; otherwise the whole list is refreshed.
                    if (!node.expanded && view.id == R.id.department_checkbox) {
                        treeModel?.toggleExpand(node)
                    } else {
                        listAdapter?.notifyDataSetChanged()
                    }
                }
            }
            R.id.department_second_ll -> {
                val node = view.tag as DepartmentNode
                ActivityLauncher.openDeptSelectorWithEnt(context, selectedGids, fixedGids, 1, selectionLimit, viewType, node.deptId)
            }
            R.id.department_user_ll -> {
                val user = view.tag as UiSimpleUserInfo
                // The user row follows the same 0/1 rule, and the tree is redrawn only when the
                // selection actually changed.
                val state = treeModel?.getGidCheckState(user.userId)
                if (state == 0 || state == 1) {
                    val changed = if (state == 0) {
                        selectUser(user)
                    } else {
                        deselectUser(user.userId)
                    }
                    if (changed) {
                        treeModel?.notifyDataSetChanged()
                    }
                }
            }

        }
    }

    override fun onDepartmentChildClick(view: View, viewType: Int, uiDepartmentNode: DepartmentNode) {
        // Only when the click has left the node expanded does it ask for a department update check
        // and fetch its users' states.
        if (uiDepartmentNode.expanded) {
            AppContext.instance.getModelManager().orgModel.checkDeptUpdate(uiDepartmentNode.info)
            loadNodeUsers(uiDepartmentNode)
        }
    }

    /**
     * All or nothing: users already selected are skipped. If the rest exceed the remaining
     * capacity, none are added. For example, with limit 80, 70 selected and 5 fixed, remain is 5,
     * so 8 new users are refused with "5" and 5 new users are all added.
     */
    private fun selectDepartment(node: DepartmentNode) {
        if (node.userCount == 0) {
            (context as BaseActivity).showMessage(ResourceUtils.getString(R.string.unable_to_select_dept_no_member_in_this_department), false)
        } else {
            val users = mutableListOf<UiSimpleUserInfo>()
            node.users!!.forEach { user: UiSimpleUserInfo ->
                if (!selectedGids!!.contains(user.userId)) {
                    users += user
                }
            }

            val remain = selectionLimit - selectedGids!!.size - fixedGids!!.size
            if (users.size > remain) {
                (context as BaseActivity).showMessage(ResourceUtils.getString(R.string.fs_selection_limit, "" + Math.max(0, remain)), false)
            } else {
                for (user in users) {
                    selectedGids!!.add(user.userId)
                }
                (context as DeptActivity).addSelectedItems(users)
            }
        }
    }

    /**
     * Removes each of the node's users from the selection and from DeptActivity; fixedGids is left
     * untouched.
     */
    private fun deselectDepartment(node: DepartmentNode) {
        val users = node.users
        val activity = context as DeptActivity
        users!!.forEach { user ->
            selectedGids!!.remove(user.userId)
            activity.removeSelectedId(user.userId)
        }
    }

    /**
     * Returns whether the user was added. For example, limit 80 with 75 selected and 5 fixed
     * leaves remain 0, so it returns false.
     */
    fun selectUser(uiSimpleUserInfo: UiSimpleUserInfo): Boolean {
        val remain = selectionLimit - selectedGids!!.size - fixedGids!!.size
        // The check blocks when the limit is reached or already exceeded.
        if (remain <= 0) {
            (context as BaseActivity).showMessage(ResourceUtils.getString(R.string.fs_selection_limit, "" + Math.max(0, remain)), false)
            return false
        } else {
            selectedGids!!.add(uiSimpleUserInfo.userId)
            (context as DeptActivity).addSelectedItem(uiSimpleUserInfo)
            return true
        }
    }

    /**
     * Always returns true, so onDepartmentClick always redraws the tree after a deselect.
     */
    fun deselectUser(userId: Long): Boolean {
        selectedGids!!.remove(userId)
        (context as DeptActivity).removeSelectedId(userId)
        return true
    }

    /**
     * item action handler for CustomHorizontalScrollView
     */
    override fun onDeleteClick() {
        // Empties the shared selection list in place, then redraws every row.
        selectedGids?.clear()
        listAdapter?.notifyDataSetChanged()
    }

    override fun onItemClick(any: Any?) {
        // The item's toString must be a numeric user id; anything else makes toLong throw
        // NumberFormatException.
        val userId = any.toString().toLong()
        selectedGids?.remove(userId)
        listAdapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    private fun onAddFreqUser(userId: Long, result: Boolean) {
        // Adding and removing a frequent user lead to the same result: a redraw only on success.
        onRemoveFreqUser(userId, result)
    }

    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    private fun onRemoveFreqUser(userId: Long, result: Boolean) {
        if (result) {
            listAdapter?.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "kStateDeptInfoNotification")
    fun onStateNotification(stateSort: Boolean, entId: Int, deptIds: List<Long>) {
        // None of the arguments are read; any state change redraws the whole list.
        listAdapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NOTIFICATION_SET_ORGNAME_PREFERENCE")
    internal fun onOrgNamePreference(preference: Int) {
        listAdapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NOTIFICATION_SET_ORG_SORT_PREFERENCE")
    internal fun onOrgSortPreference() {
        listAdapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(userId: String) {
        // Redraws only when the downloaded avatar belongs to the user shown by UserActivity,
        // compared as strings.
        if (UserActivity.getCurrentGid().toString() == userId) {
            listAdapter?.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "NOTIFICATION_SET_ORG_POSITION_PREFERENCE")
    private fun onPosistionShowChanged() {
        if (treeModel != null) {
            val isOrgHidePosition = AppContext.instance.getModelManager().settings.isPositionHidden()
            // The list is redrawn only when the setting differs from the main tree's current flag.
            if (isOrgHidePosition != treeModel!!.hideSubInfo) {
                treeModel!!.hideSubInfo = isOrgHidePosition
                listAdapter?.notifyDataSetChanged()
            }
        }
    }

    @NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
    internal fun onUserDetail(userInfo: UserInfo, customFields: JSONArray?) {
        // selectedUser is shared across instances through the companion. Only the matching user is
        // filled in, and the refresh needs that user's enterprise root to be cached.
        if (selectedUser != null) {
            if (selectedUser?.userId == userInfo.gid) {
                selectedUser!!.fillFrom(userInfo)
                val userId = userInfo.gid
                val dept = AppContext.instance.getModelManager().orgModel.getCachedDept(UserInfo.getEntId(userId), 0)
                if (dept != null) {
                    val onlineState = ArrayList<UserState>()
                    onlineState.add(UserState(userId, AppContext.instance.getModelManager().syncModel.getUserState(userId)))
                    // Collects online ids from the cached root department, starting with the
                    // user's current state.
                    MessageUtils.collectOnlineGids(dept, onlineState)

                    listAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    @NotificationHandler(name = "NOTIFICATION_MY_INFO_CHANGED")
    private fun onMyInfoChanged() {
        updateWaterMark()
    }

    @NotificationHandler(name = "NOTIFICATION_WATER_MARK_PREFERENCE")
    private fun updateWaterMark() {
        // Shows the account watermark text when the setting is enabled; passing null otherwise
        // clears it.
        recyclerView?.setWaterMarkTextAndBackground(if (AppContext.instance.getModelManager().settingModel.isWaterMarkShowEnabled) CommonUiUtils.accountInfo else null, -1)
    }

    companion object {

        /**
         * Shared by every instance of this fragment; onUserDetail updates it in place when details
         * for the same gid arrive.
         */
        var selectedUser: UiSimpleUserInfo? = null
    }
}
