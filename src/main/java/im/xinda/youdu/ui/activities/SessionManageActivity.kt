/*
 * Shows the management screen for one group session: three permission switches, and a section for
 * handing the group to another member or dismissing it. handleIntent loads the session from the id
 * in the launching intent. initData builds both item lists and the click handler, then
 * loadSessionPermissions copies the session's flags into the switch fields and items. Every switch
 * tap and every transfer or dismiss request goes to the session model with a callback. The screen
 * closes on a successful transfer or on a kExitSession notification for this session.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.tables.Session
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.SettingsModel
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.item.TextItem
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.dialog.OnButtonClickListener
import im.xinda.youdu.ui.dialog.TextDialog
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.widget.LoadingDialog
import im.xinda.youdu.utils.ResourceUtils
import im.xinda.youdu.utils.ResultCallback

class SessionManageActivity : BaseActivity() {

    /**
     * Outer-activity reference for the anonymous listeners and callbacks, where this would mean
     * the listener object.
     */
    val self: SessionManageActivity = this

    lateinit var recyclerView: RecyclerView
    private var groupAdapter: ContactsAdapter? = null
    /**
     * Section 0 holds the three permission switches in the order title, invitation, leaving;
     * section 1 holds transfer, then dismiss. Click handling and refreshPermissionItems both index
     * by these positions, so reordering items means changing both.
     */
    lateinit var groups: List<ItemList>
    lateinit var sessionInfo: Session
    lateinit var sessionId: String
    /**
     * Created on the first transfer or dismiss and reused by both; each result callback hides it
     * again.
     */
    var loadingDialog: LoadingDialog? = null
        private set
    /**
     * True when the current user's gid equals the session initiator; decides whether the items are
     * enabled and whether the footer tip appears.
     */
    var isOwner: Boolean = false
        private set
    /**
     * Local copies of the session permissions; each is flipped before an update request and
     * reloaded from sessionInfo if that request fails.
     */
    var allowTitleModification: Boolean = false
    var allowMemberInvitation: Boolean = false
    var allowMemberLeaving: Boolean = false

    private var isPrivate: Boolean = false

    /**
     * Reads the session id from the activity's own intent and looks the session up in the model;
     * returns false for org groups and true otherwise. initData reads sessionId and sessionInfo,
     * so it relies on this having run first.
     */
    override fun handleIntent(intent: Intent): Boolean {
        sessionId = getIntent().getStringExtra("sessionId")
        val sessionModel = AppContext.instance.getModelManager().sessionModel
        sessionInfo = sessionModel.getSession(sessionId)

        return !sessionInfo.isOrgGroup()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun applyOptions(setting: BaseActivity.ToolbarConfig) {
        setting.showToolbar = true
        setting.title = ResourceUtils.getString(R.string.group_management)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun initViews() {

        recyclerView = findViewById(R.id.setting_recyclerview) as RecyclerView
    }

    override fun initData() {
        val gid = SettingsModel.getGid()
        isOwner = gid == sessionInfo.getInitiator()

        val permissionList = ItemList()
                .addButtonItem(ResourceUtils.getString(R.string.allow_title_modification))
                .addButtonItem(ResourceUtils.getString(R.string.allow_member_invitation))
                .addButtonItem(ResourceUtils.getString(R.string.allow_member_leaving))

        // Second section: transfer at position 0, and dismiss at position 1, which is built with a
        // white hint colour.
        val dismissGroupList = ItemList().addTextItem(ResourceUtils.getString(R.string.transfer_this_group)).
                addItem(TextItem.TextItemBuilder(ResourceUtils.getString(R.string.dismiss_group)).setHintColor(Color.WHITE).build()).setGroupHelper(object : GroupHelper() {
            override val footerView: View?
                get() {
                    // Owners get no footer; everyone else sees a tip text below this section.
                    if (isOwner) {
                        return null
                    }

                    val tips = LayoutInflater.from(self).inflate(R.layout.middle_text_tips, null) as TextView
                    tips.text = ResourceUtils.getString(R.string.session_manage_tip)
                    return tips
                }
        })
        groups = listOf(permissionList, dismissGroupList)

        groupAdapter = ContactsAdapter(this, groups)
        groupAdapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(v: View, section: Int, position: Int) {

                // Sections and positions match the order in which the items were added above.
                when (section) {

                    0 -> {
                        when (position) {
                            0 -> {
                                // Each switch flips its own field first and then sends all three
                                // values, so the request always carries the full set; e.g. turning
                                // invitation on while title is on and leaving is off sends (true,
                                // true, false).
                                allowTitleModification = !allowTitleModification
                                updatePermissions(allowTitleModification, allowMemberInvitation, allowMemberLeaving)
                            }
                            1 -> {
                                allowMemberInvitation = !allowMemberInvitation
                                updatePermissions(allowTitleModification, allowMemberInvitation, allowMemberLeaving)
                            }
                            2 -> {
                                allowMemberLeaving = !allowMemberLeaving
                                updatePermissions(allowTitleModification, allowMemberInvitation, allowMemberLeaving)
                            }
                        }
                    }

                    1 -> {
                        when (position) {
                            // Opens the member picker with requestCode; the chosen member comes
                            // back through onActivityResult.
                            0 -> ActivityLauncher.openSessionMemberSelector(self, sessionId, ResourceUtils.getString(R.string.transfer_this_group), false, requestCode)
                            1 -> showConfirm(ResourceUtils.getString(R.string.dismiss_session_prompt)
                                    , object : OnButtonClickListener {
                                override fun onClick(buttonName: String) {
                                    // Only the button whose label matches the determine string
                                    // dismisses the group; cancel does nothing.
                                    if (ResourceUtils.getString(R.string.determine) == buttonName) {
                                        dismissGroup()
                                    }
                                }
                            }, ResourceUtils.getString(R.string.determine), ResourceUtils.getString(R.string.cancel))
                        }
                    }
                }
            }
        })

        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(this))
        recyclerView.setAdapter(groupAdapter)

        // Runs after the adapter is attached, so refreshPermissionItems can notify it.
        loadSessionPermissions()
    }

    override fun loadData() {

    }

    /**
     * Copies the session's flag checks into the switch fields and pushes them to the items. Also
     * used to roll back after a failed update, since sessionInfo is replaced only on success.
     */
    private fun loadSessionPermissions() {
        allowTitleModification = sessionInfo.hasFlag1()
        allowMemberInvitation = sessionInfo.hasFlag2()
        allowMemberLeaving = sessionInfo.hasFlag4()

        isPrivate = sessionInfo.isGroup()

        refreshPermissionItems()
    }

    /**
     * Sets each switch from its field, enables all five items only for the owner, then redraws the
     * list.
     */
    private fun refreshPermissionItems() {
        groups[0].getButtonItem(0).setChecked(allowTitleModification)
        groups[0].getButtonItem(0).setEnabled(isOwner)
        groups[0].getButtonItem(1).setChecked(allowMemberInvitation)
        groups[0].getButtonItem(1).setEnabled(isOwner)
        groups[0].getButtonItem(2).setChecked(allowMemberLeaving)
        groups[0].getButtonItem(2).setEnabled(isOwner)
        groups[1].getItem(0).setEnabled(isOwner)
        groups[1].getItem(1).setEnabled(isOwner)
        groupAdapter?.notifyDataSetChanged()
    }

    /**
     * Handles only a successful pick for requestCode that carries data; gid falls back to 0 if the
     * extra is missing. A non-cancelable dialog names the chosen member and transfers only on
     * determine.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && requestCode == SessionManageActivity.requestCode && data != null) {
            val gid = data.getLongExtra("gid", 0)
            val name = data.getStringExtra("name")

            val dialog = TextDialog(this@SessionManageActivity)
                    .setText(ResourceUtils.getString(R.string.fs_transfer_confirm_prompt, name))
                    .setHeading(ResourceUtils.getString(R.string.transfer_this_group))
                    .setPositiveText(ResourceUtils.getString(R.string.determine))
                    .setNegativeText(ResourceUtils.getString(R.string.cancel))
                    .setListener(object : OnButtonClickListener {
                        override fun onClick(buttonName: String) {
                            if (buttonName == ResourceUtils.getString(R.string.determine)) {
                                transferGroup(gid)
                            }
                        }
                    })
            dialog.setCancelable(false)
            dialog.show()

        }
    }

    /**
     * Combines the three values into one flags value with Session.buildFlags and sends it through
     * updateSessionRight for this session. On success sessionInfo is reloaded, so later rollbacks use
     * the new flags. On failure the error is shown and loadSessionPermissions restores the fields
     * and switches from the unchanged sessionInfo.
     */
    fun updatePermissions(titleMod: Boolean, memberInvitation: Boolean, memberLeaving: Boolean) {
        val flags = Session.buildFlags(titleMod, memberInvitation, memberLeaving)
        val sessionModel = AppContext.instance.getModelManager().sessionModel
        sessionModel.updateSessionRight(sessionId, flags, object : ResultCallback<Pair<Boolean, String>> {
            override fun onResult(pair: Pair<Boolean, String>) {
                if (pair.first) {
                    sessionInfo = AppContext.instance.getModelManager().sessionModel.getSession(sessionId)
                } else {
                    showFailedMessage(ResourceUtils.getString(R.string.modify_permission), pair.second)
                    loadSessionPermissions()
                }
            }
        })
    }

    /**
     * Shows the shared loading dialog, then asks the model to hand the session to gid via
     * transferSession. The dialog is hidden whatever the outcome. Success closes the screen; failure
     * shows the returned message and keeps the screen open.
     */
    fun transferGroup(gid: Long) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(self)
        }

        loadingDialog!!.show(ResourceUtils.getString(R.string.group_being_transfered))

        val sessionModel = AppContext.instance.getModelManager().sessionModel
        sessionModel.transferSession(sessionId, gid, object : ResultCallback<Pair<Boolean, String>> {
            override fun onResult(result: Pair<Boolean, String>) {
                if (loadingDialog != null) {
                    loadingDialog!!.dismissIfShowing()
                }

                if (result.first) {
                    finish()
                } else {
                    showFailedMessage(ResourceUtils.getString(R.string.transfer_this_group), result.second)
                }
            }
        })
    }

    /**
     * Shows the loading dialog and asks the model to dismiss this session. A first value of 0
     * means success and leaves the screen open; any other value shows the returned message.
     * Closing after a dismissal is left to onExitSession.
     */
    fun dismissGroup() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(self)
        }

        loadingDialog!!.show(ResourceUtils.getString(R.string.dismissing_group))

        val sessionModel = AppContext.instance.getModelManager().sessionModel
        sessionModel.dismissSession(sessionId, object : ResultCallback<Pair<Int, String>> {
            override fun onResult(result: Pair<Int, String>) {
                if (loadingDialog != null) {
                    loadingDialog!!.dismissIfShowing()
                }

                if (result.first != 0) {
                    showFailedMessage(ResourceUtils.getString(R.string.dismiss_group), result.second)
                }
            }
        })
    }

    /**
     * Registered for kExitSession notifications. Closes the screen only when the exited session is
     * the one managed here, comparing against sessionInfo's id rather than the sessionId field.
     */
    @NotificationHandler(name = "kExitSession")
    private fun onExitSession(sessionId: String) {
        if (this.sessionInfo.getSessionId() == sessionId) {
            finish()
        }
    }

    companion object {

        // Request code used when picking the member to transfer the group to
        val requestCode = 1
    }
}
