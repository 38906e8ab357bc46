/*
 * Shows the user's frequently used departments as a list and, when started in select mode, lets
 * the user pick people up to a limit and hands the chosen ids back to the caller. parseIntent
 * reads the mode flags and the preselected and fixed id lists, setupRecyclerView wraps a
 * not-yet-created DepartmentAdapter inside a ContactsAdapter, and loadDepartments later builds
 * that adapter from the loaded tree and wires its clicks. Selection state lives in three places
 * kept in step by hand: selectedGids, the adapter's check states and the chips in
 * selectScrollView, whose count drives the confirm button. Back, home, confirm and the nested
 * selector's result all end by writing selectedGids under "SELECTED_GIDS".
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.DepartmentNode
import im.xinda.youdu.item.UiSimpleUserInfo
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.DepartmentAdapter
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.widget.ColorGradButton
import im.xinda.youdu.ui.widget.CustomHorizontalScrollView
import im.xinda.youdu.ui.widget.YDRecyclerView
import im.xinda.youdu.utils.CommonUiUtils
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.utils.ResultCallback

class FavoriteDepartmentActivity : BaseActivity() {
    lateinit var recyclerView: YDRecyclerView
    lateinit var bottomLl: LinearLayout
    lateinit var selectButton: ColorGradButton
    lateinit var selectScrollView: CustomHorizontalScrollView
    private var selectMode: Boolean = false
    private var inviteMode: Boolean = false
    var listAdapter: ContactsAdapter? = null
    var departmentAdapter: DepartmentAdapter? = null
    /**
     * Ids picked in this screen; set only in select mode, so every selection method that
     * dereferences it with !! must only run in that mode. onActivityResult replaces the whole
     * list.
     */
    private var selectedGids: ArrayList<Long>? = null
    /**
     * Ids that count against maxSelect but are never added to or removed from selectedGids here.
     */
    private var fixedGids: ArrayList<Long>? = null
    /**
     * Cap on selectedGids plus fixedGids together; free room is computed as maxSelect minus both
     * sizes.
     */
    private var maxSelect = 80
    /**
     * Stays empty outside select mode, where the confirm button is hidden.
     */
    private var confirmText = ""

    override fun parseIntent(intent: Intent): Boolean {
        selectMode = intent.getBooleanExtra("selected", false)
        inviteMode = intent.getBooleanExtra("invite", false)
        if (selectMode) {
            selectedGids = intent.getSerializableExtra("selectedGids") as ArrayList<Long>
            fixedGids = intent.getSerializableExtra("fixedGids") as ArrayList<Long>
            maxSelect = intent.getIntExtra("maxSelect", 80)
            confirmText = LanguageUtil.getString(R.string.confirm)
        }
        return false
    }

    override fun getLayoutResId(): Int = R.layout.activity_favorite_department

    override fun configureToolbar(setting: ToolbarConfig) {
        setting.navigationIcon = NavigationIcon.BACK
        setting.showNavigation = true
        // The title depends on inviteMode, so parseIntent must run before the toolbar is
        // configured.
        setting.title = if (inviteMode) LanguageUtil.getString(R.string.invite_workmate) else LanguageUtil.getString(R.string.common_department)
    }

    override fun bindViews() {
        recyclerView = findViewById(R.id.recyclerView)
        bottomLl = findViewById(R.id.user_select_bottom_ll)
        selectButton = findViewById(R.id.user_select_button)
        selectScrollView = findViewById(R.id.user_select_scrollview)
    }

    override fun setupRecyclerView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this))
        updateWaterMark()
        val itemLists = listOf(
                ItemList()
                        .setTopHeight(0)
                        .setBottomHeight(0)
                        .setGroupHelper(object : GroupHelper() {
                            // The getter reads departmentAdapter on each call, so the group is
                            // empty until loadDepartments creates the adapter and then appears
                            // after the notify in its callback.
                            override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
            get() {
                                return departmentAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                            }
                        })
        )

        listAdapter = ContactsAdapter(this, itemLists)
        recyclerView.adapter = listAdapter
        // The bottom bar with chips and the confirm button is shown only in select mode.
        bottomLl.visibility = if (selectMode) View.VISIBLE else View.GONE
        if (selectMode) {
            setupSelectBar()
        }
    }
    override fun loadData() {
        loadDepartments()
    }

    @NotificationHandler(name = "NOTIFICATION_WATER_MARK_PREFERENCE")
    private fun updateWaterMark() {
        // Passes null text when the watermark setting is off, which the view receives in place of
        // the account info.
        recyclerView.setWaterMarkTextAndBackground(if (AppContext.instance.getModelManager().settings.isWaterMarkShowEnabled()) CommonUiUtils.instance.accountInfo else null, -0x1)
    }

    private fun loadDepartments() {
        AppContext.instance.getModelManager().appModel.loadFreqDepts(object : ResultCallback<DepartmentNode> {
            override fun onResult(rootNode: DepartmentNode) {
                // The load is asynchronous; if the activity is already closing, the result is
                // dropped instead of building an adapter for a dead screen.
                if (isFinishing) {
                    return
                }
                // Each load builds a fresh adapter, so listener and selection setup below must be
                // redone every time.
                departmentAdapter = DepartmentAdapter(this@FavoriteDepartmentActivity, rootNode)
                departmentAdapter!!.also {
                    it.hideSubInfo = AppContext.instance.getModelManager().settings.isPositionHidden()
                    it.setListener(object : DepartmentAdapter.OnDepartmentClickListener {
                        override fun onDepartmentChildClick(view: View, i: Int, uiDepartmentNode: DepartmentNode) {
                            // Expanding a department pushes its members' states to the sync model.
                            cacheDepartmentMembers(uiDepartmentNode)
                        }

                        // Check state 0: not selected yet, 1: selected; any other state is ignored
                        override fun onDepartmentClick(view: View, i: Int) {
                            when (view.id) {
                                R.id.department_user_ll -> {
                                    val uiUserInfo = view.tag as UiSimpleUserInfo
                                    val checkState = departmentAdapter?.getGidCheckState(uiUserInfo.userId)
                                    if (checkState != null && (checkState == 0 || checkState == 1)) {
                                        // The result means "changed": removal always reports true,
                                        // while adding reports false when the limit is reached, so
                                        // the list is only redrawn after a real change.
                                        val added = if (checkState == 0) addUserToSelection(uiUserInfo) else removeSelectedGid(uiUserInfo.userId)
                                        if (added) {
                                            departmentAdapter?.notifyDataSetChanged()
                                        }
                                    }
                                }
                                R.id.department_second_ll -> {
                                    val department = view.tag as DepartmentNode

                                    // Opens a nested selector with request code 1 and the current
                                    // lists; its answer comes back through onActivityResult.
                                    ActivityLauncher.openDeptSelectorWithEnt(this@FavoriteDepartmentActivity, selectedGids, fixedGids, 1, maxSelect, i, department.deptId)
                                }
                                R.id.department_checkbox, R.id.department_second_checkbox -> {
                                    val departmentNode = view.tag as DepartmentNode
                                    val checkState = departmentAdapter?.getDepartmentCheckState(departmentNode)

                                    if (checkState != null && (checkState == 0 || checkState == 1)) {
                                        if (checkState == 0) {
                                            selectDepartmentMembers(departmentNode)
                                        } else {
                                            deselectDepartmentMembers(departmentNode)
                                        }

                                        // Ticking the top-level checkbox of a collapsed department
                                        // also expands it; in any other case the outer list is
                                        // just redrawn.
                                        if (!departmentNode.expanded && view.id == R.id.department_checkbox) {
                                            departmentAdapter?.toggleExpand(departmentNode)
                                        } else {
                                            listAdapter?.notifyDataSetChanged()
                                        }
                                    }
                                }
                            }
                        }
                    })
                    if (selectMode) {
                        // Seeds the new adapter's check states from the lists read in parseIntent.
                        it.setSelectionGids(selectedGids!!, fixedGids!!, maxSelect)
                    }
                }
                listAdapter?.notifyDataSetChanged()
            }
        })
    }

    private fun selectDepartmentMembers(departmentNode: DepartmentNode) {
        // A department without members cannot be selected, so it shows a toast and nothing
        // changes.
        if (departmentNode.userCount == 0) {
            showToast(LanguageUtil.getString(R.string.unable_to_select_dept_no_member_in_this_department), false)
            return
        }
        val addList = mutableListOf<UiSimpleUserInfo>()
        // Only members not yet selected count toward the limit, so re-ticking a partly selected
        // department adds just the missing ones.
        for (uiUserInfo in departmentNode.users!!) {
            if (!selectedGids!!.contains(uiUserInfo.userId)) {
                addList.add(uiUserInfo)
            }
        }
        // All-or-nothing: with maxSelect 80, 70 selected and 5 fixed, remaining is 5, so a
        // department bringing 8 new members shows a toast with 5 and adds none.
        val remaining = maxSelect - (selectedGids!!.size + fixedGids!!.size)
        if (addList.size > remaining) {
            // If the lists already exceed the cap, remaining is negative; the toast still shows 0.
            showToast(LanguageUtil.getString(R.string.fs_selection_limit, "" + Math.max(0, remaining)), false)
            return
        }
        for (uiUserInfo in addList) {
            selectedGids!!.add(uiUserInfo.userId)
        }
        addUsersToScrollView(addList)
    }

    private fun deselectDepartmentMembers(departmentNode: DepartmentNode) {
        // Removes every member of the department, and ids that were not selected leave the list
        // unchanged.
        for (uiUserInfo in departmentNode.users!!) {
            selectedGids!!.remove(uiUserInfo.userId)
            removeFromScrollView(uiUserInfo.userId)
        }
    }

    internal fun addUserToSelection(userInfo: UiSimpleUserInfo): Boolean {
        val remaining = maxSelect - (selectedGids!!.size + fixedGids!!.size)
        // With 78 selected and 2 fixed out of 80, remaining is 0, so the user is refused and false
        // tells the caller not to redraw.
        if (remaining <= 0) {
            showToast(LanguageUtil.getString(R.string.fs_selection_limit, "" + Math.max(0, remaining)), false)
            return false
        }
        selectedGids!!.add(userInfo.userId)
        addUserToScrollView(userInfo)
        return true
    }

    internal fun removeSelectedGid(gid: Long): Boolean {
        selectedGids!!.remove(gid)
        removeFromScrollView(gid)
        return true
    }

    /**
     * Used when the chip bar's delete-all is pressed, so it only empties the id list and redraws;
     * the bar handles its own chips.
     */
    internal fun clearSelection() {
        selectedGids?.clear()
        listAdapter?.notifyDataSetChanged()
    }

    internal fun removeSelectedId(item: Any?) {
        // The chip's key is turned into text and parsed back as a Long; a key that is not numeric
        // throws NumberFormatException.
        val id = "" + item
        val gid = java.lang.Long.parseLong(id)
        selectedGids?.remove(gid)
        listAdapter?.notifyDataSetChanged()
    }

    private fun addUserToScrollView(userInfo: UiSimpleUserInfo) {
        selectScrollView.addItem(userInfo.userId, userInfo.displayName)
        selectScrollView.scrollToEnd()
        updateSelectButton()
    }

    private fun addUsersToScrollView(list: List<UiSimpleUserInfo>) {
        for (userInfo in list) {
            selectScrollView.addItem(userInfo.userId, userInfo.displayName)
        }
        selectScrollView.scrollToEnd()
        updateSelectButton()
    }

    internal fun removeFromScrollView(gid: Long) {
        selectScrollView.removeItem(gid)
        updateSelectButton()
    }

    private fun updateSelectButton() {
        // The count comes from the chips, not from selectedGids. For example, with three chips the
        // button reads confirmText followed by "(3)".
        selectButton.isEnabled = selectScrollView.selectCount > 0
        selectButton.text = if (selectButton.isEnabled) confirmText + "(" + selectScrollView.selectCount + ")" else confirmText
    }

    private fun cacheDepartmentMembers(departmentNode: DepartmentNode) {
        // Only expanded departments with at least one member trigger a state update.
        if (!departmentNode.expanded) {
            return
        }
        if (departmentNode.userCount <= 0) {
            return
        }
        // Assumes the department's user list is non-null and its items implement HasUserId; the
        // cast fails otherwise.
        AppContext.instance.getModelManager().syncModel.updateStates(departmentNode.users as List<im.xinda.youdu.utils.HasUserId>)
    }

    private fun finishWithCancel() {
        if (selectMode) {
            val intent = Intent()
            // A cancel still returns the current selection, so the caller receives edits even
            // without confirming.
            intent.putExtra("SELECTED_GIDS", selectedGids)
            setResult(Activity.RESULT_CANCELED, intent)
        }
        finish()
    }

    private fun finishWithOk() {
        if (selectMode) {
            val intent = Intent()
            intent.putExtra("SELECTED_GIDS", selectedGids)
            setResult(Activity.RESULT_OK, intent)
        }
        finish()
    }


    private fun setupSelectBar() {
        updateSelectButton()
        // Tapping one chip removes that id, and the delete action clears all; both then refresh
        // the button text.
        selectScrollView.setOnRemoveAllListener(object : CustomHorizontalScrollView.OnItemActionListener {
            override fun onItemClick(item: Any?) {
                removeSelectedId(item)
                updateSelectButton()
            }

            override fun onDeleteClick() {
                clearSelection()
                updateSelectButton()
            }
        })
        selectButton.setOnClickListener(View.OnClickListener { v ->
            if (selectScrollView.selectCount == 0) {
                return@OnClickListener
            }
            finishWithOk()
        })

        // Builds chips for the ids passed in by the caller, so the bar matches the initial
        // selection.
        loadSelectedUsers()
    }

    private fun loadSelectedUsers() {
        val result = mutableListOf<UiSimpleUserInfo>()
        selectedGids!!.let {
            for (gid: Long in it) {
                // The name comes from the value getUser returns right away; the callback passed to
                // it is empty, so a later answer is ignored.
                val name = MessageUtils.getDisplayName(AppContext.instance.getModelManager().orgModel.getUser(gid, ResultCallback<UserInfo> { }))
                val userInfo = UiSimpleUserInfo()
                userInfo.userId = gid
                userInfo.displayName = name
                result.add(userInfo)
            }
        }
        addUsersToScrollView(result)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The nested selector returns its list for both OK and CANCELED; data is assumed
            // non-null in both cases.
            1 -> if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                selectedGids = data!!.getSerializableExtra("SELECTED_GIDS") as ArrayList<Long>

                if (resultCode == Activity.RESULT_CANCELED) {
                    // On cancel the chips are rebuilt from the returned list and the adapter is
                    // re-seeded, so all three copies of the selection agree again.
                    selectScrollView.reset()
                    loadSelectedUsers()

                    departmentAdapter?.setSelectionGids(selectedGids!!, fixedGids!!, maxSelect)

                } else {
                    // On OK the nested selection is final and is passed straight up to this
                    // screen's caller.
                    finishWithOk()
                }
            }
        }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sets the result and finishes, then still hands the key to the base class.
            finishWithCancel()
        }
        return super.onKeyDown(keyCode, event)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar back arrow returns the same result as the hardware back key.
            android.R.id.home -> finishWithCancel()
        }
        return super.onOptionsItemSelected(item)
    }

    @NotificationHandler(name = "kStateDeptInfoNotification")
    fun onStateNotification(stateSort: Boolean, entId: Int, deptIds: List<Long>) {
        // Department state changes only redraw the list; the arguments are not used.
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
    private fun onNewUserAvatarDownloaded(gid: String) {
        // Redraws only when the downloaded avatar's id, given as a string, matches
        // UserActivity.currentGid.
        if (UserActivity.currentGid.toString() == gid) {
            listAdapter?.notifyDataSetChanged()
        }
    }

}
