/*
 * Shows the settings and member list for one chat session, and applies the changes the user makes
 * there. loadSessionFromIntent loads the session and its switch states, and initViews builds the
 * grouped rows in settingItems and attaches one click listener. That listener picks an action from
 * the group index and the row tag. loadData gathers the members on a background task and posts
 * them to updateMembers on the main thread, which sorts them, rebuilds the rows and sets the
 * toolbar title. Pickers launched with request codes report back through onActivityResult. Methods
 * marked NotificationHandler reload sessionInfo and rebuild or refresh the rows when the session
 * changes elsewhere.
 */
package im.xinda.youdu.ui.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Pair
import android.view.View

import com.alibaba.fastjson.JSONArray

import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.tables.Session
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.NotificationItem
import im.xinda.youdu.item.SessionOrderItem
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.notification.NotificationCenter
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.model.SettingsModel
import im.xinda.youdu.service.MessageSyncDelegate
import im.xinda.youdu.ui.adapter.ChatDetailAdapter
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.item.AnnouncementItem
import im.xinda.youdu.ui.adapter.item.SwitchItem
import im.xinda.youdu.ui.adapter.item.TextItem
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.dialog.InputDialog
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.dialog.OnButtonClickListener
import im.xinda.youdu.ui.dialog.TextDialog
import im.xinda.youdu.ui.fragment.NotifyMode
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.widget.LoadingDialog
import im.xinda.youdu.ui.widget.SwitchView
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.ResourceUtils
import im.xinda.youdu.utils.ResultCallback
import im.xinda.youdu.utils.EmojiTable

import java.util.Collections

/**
 * Subclass of BaseActivity. initViews reads both recyclerView and sessionInfo, so findViews and a
 * successful loadSessionFromIntent must run before it.
 */
class ChatDetailActivity : BaseActivity() {

    /**
     * Set from settingModel.isInSilentHours(). refreshTitleBar combines it with isMuted to pick
     * the title icon.
     */
    private var isEncrypted = false
    /**
     * Initialised from MessageUtils.isSessionMuted. It drives the common_groups switch, changes
     * when the switch is toggled, and is re-read by onRemoveSessionResult when a request fails.
     */
    private var isCommonGroup = false
    /**
     * Initialised from settingModel.isSessionSilent. The mute switch sets it before the server
     * replies, and the setSessionSilent callback rolls it back if the request fails.
     */
    private var isMuted = false
    /**
     * Initialised from appModel.isSticky. The sticky switch changes it locally and then passes it
     * to setSticky.
     */
    private var isSticky = false
    /**
     * Read from hasFlag2 in initSessionFlags. isEditable uses it to let non-owners of an org group
     * edit.
     */
    private var isAdminOnly = false
    /**
     * Read from hasFlag4. It is one of the two conditions that add the exit_group row.
     */
    private var isAnnouncementOpen = false
    /**
     * Read from hasFlag1. It makes the group name row clickable even when isOwner is false.
     */
    private var isOwnerFlag = false

    /**
     * True only in an org group whose initiator equals the current gid. It decides between
     * transfer and exit, and whether an empty announcement can be edited.
     */
    private var isOwner = false

    /**
     * Starts true, so the first buildSettingItems call in initViews shows group_management.
     * loadMembers later sets it to whether the initiator was among the listed members, and
     * onSessionAdminChanged forces it back to true.
     */
    private var isManager = true

    /**
     * Stays empty until updateMembers fills it. refreshTitleBar adds the mute or silent-hours icon
     * on top of it.
     */
    private var title = ""

    /**
     * Read in loadMembers. When true, member positions are blanked, and onUserDetail does not
     * write them back.
     */
    private var isDisplayPositionHidden = false

    /**
     * Holds the group name input dialog so onPause can dismiss it.
     */
    private var dialog: InputDialog? = null
    /**
     * Created on first use and then shared by the transfer, apply-admin, exit and remove-member
     * flows. Each flow shows it before its request and dismisses it in the callback.
     */
    var progressDialog: LoadingDialog? = null
        private set

    lateinit var recyclerView: RecyclerView

    /**
     * Assigned only when the intent carries a session that exists. Handlers replace it with a
     * fresh copy from sessionModel, and onDestroy checks isInitialized before reading it.
     */
    lateinit var sessionInfo: Session

    var settingAdapter: ContactsAdapter? = null
        private set
    var memberAdapter: ChatDetailAdapter? = null
        private set
    /**
     * Groups in display order: settings, then an announcement group for org groups only,
     * search/background, members, clear history, and an exit group only when that row is added.
     * The click listener, onSessionTitleChanged and onAnnouncementUpdated all index into this
     * order.
     */
    var settingItems: MutableList<ItemList> = ArrayList()
        private set
    /**
     * Explicit reference to this activity, passed as the context to launchers and dialogs inside
     * anonymous objects.
     */
    var activity: ChatDetailActivity = this
        private set

    /**
     * Returns true when the intent has no sessionId or no usable session is found. Returns false
     * only after every switch flag has been loaded.
     */
    override fun loadSessionFromIntent(intent: Intent?): Boolean {
        val sessionId = intent?.getStringExtra("sessionId") ?: ""

        if (sessionId.isEmpty()) {
            return true
        }

        // A missing session becomes a new Session(), so the sessionId check below makes the
        // decision in that case too.
        sessionInfo = AppContext.instance.getModelManager().sessionModel.getSession(sessionId) ?: Session()

        if (sessionInfo.sessionId.isEmpty()) {
            return true
        }

        // These flags are read once here. After this, only the switch handlers and the
        // notification handlers change them.
        isEncrypted = AppContext.instance.getModelManager().settingModel.isInSilentHours()

        this@ChatDetailActivity.isCommonGroup = MessageUtils.isSessionMuted(this@ChatDetailActivity.sessionInfo)

        this@ChatDetailActivity.isMuted = AppContext.instance.getModelManager().settingModel.isSessionSilent(sessionId)

        this@ChatDetailActivity.isSticky = AppContext.instance.getModelManager().appModel.isSticky(sessionId)
        return false
    }

    override fun getLayoutId(): Int = R.layout.activity_setting

    override fun configureToolbar(setting: ToolbarConfig) {
        setting.showToolbar = true
        setting.title = ResourceUtils.getString(R.string.group_detail)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViews() {
        // recyclerView is lateinit, so initViews depends on this assignment having run first.
        this.recyclerView = findViewById(R.id.setting_recyclerview) as RecyclerView
    }

    /**
     * Flags must be computed before buildSettingItems because they decide which rows exist and
     * whether they are clickable. settingAdapter is still null at that point, so the refresh
     * inside buildSettingItems is skipped.
     */
    override fun initViews() {
        initSessionFlags()
        buildSettingItems()

        // Starts with no members. updateMembers fills it once loadMembers finishes.
        this.memberAdapter = ChatDetailAdapter(this, null)
        this.settingAdapter = ContactsAdapter(this, this.settingItems)
        // Group 0 rows are identified by comparing their tag with localized label strings, so the
        // tag must equal the label passed to addButtonItem, addTextItem or TextItem.Builder.
        this.settingAdapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, groupIndex: Int, itemIndex: Int) {
                if (groupIndex == 0) {
                    val title = this@ChatDetailActivity.settingItems[groupIndex].getItem(itemIndex).tag
                    val toggle: Boolean
                    if (title == ResourceUtils.getString(R.string.group_name)) {
                        showGroupNameDialog(this@ChatDetailActivity.sessionInfo.title)
                    } else if (title == ResourceUtils.getString(R.string.common_groups)) {
                        // Copies the switch's new state into the SwitchItem so that later
                        // refreshes show the same state. A failed request is handled by
                        // onRemoveSessionResult when the matching result notification arrives.
                        toggle = (view as SwitchView).isChecked()
                        this@ChatDetailActivity.settingItems[groupIndex].getButtonItem(itemIndex).isChecked = toggle
                        this@ChatDetailActivity.isCommonGroup = toggle
                        if (toggle) {
                            AppContext.instance.getModelManager().appModel.addFreqSession(this@ChatDetailActivity.sessionInfo.sessionId)
                        } else {
                            AppContext.instance.getModelManager().appModel.removeFreqSession(this@ChatDetailActivity.sessionInfo.sessionId)
                        }
                    } else if (title == ResourceUtils.getString(R.string.msg_mute)) {
                        // enable/disable notification
                        toggle = (view as SwitchView).isChecked()
                        this@ChatDetailActivity.settingItems[groupIndex].getButtonItem(itemIndex).isChecked = toggle
                        this@ChatDetailActivity.isMuted = toggle
                        // Refreshes the title before the server replies, so the mute icon changes
                        // at once.
                        refreshTitleBar()

                        // The group and item indices are captured so the callback can update the
                        // same row later.
                        val g = groupIndex
                        val i = itemIndex
                        AppContext.instance.getModelManager().settingModel.setSessionSilent(this@ChatDetailActivity.sessionInfo.sessionId,
                                this@ChatDetailActivity.isMuted,
                                object : ResultCallback<Pair<Boolean, Boolean>> {
                                    // result.first is success and result.second is the state that
                                    // was requested. For example, turning mute on fails with
                                    // (false, true): the message uses
                                    // fail_to_turn_on_mute_notificaiton, isMuted becomes false,
                                    // and the switch is unchecked again.
                                    override fun onResult(result: Pair<Boolean, Boolean>) {
                                        if (!result.first) {
                                            this@ChatDetailActivity.showWithText(
                                                    ResourceUtils.getString(R.string.fs_please_check_network,
                                                            if (result.second!!)
                                                                ResourceUtils.getString(R.string.fail_to_turn_on_mute_notificaiton)
                                                            else
                                                                ResourceUtils.getString(R.string.fail_to_turn_off_mute_notification)),
                                                    false)
                                            this@ChatDetailActivity.isMuted = !result.second!!

                                            this@ChatDetailActivity.settingItems[g].getButtonItem(i).isChecked = this@ChatDetailActivity.isMuted

                                            val adapter = settingAdapter
                                            adapter?.refresh()

                                            refreshTitleBar()
                                        }
                                    }
                                })
                    } else if (title == ResourceUtils.getString(R.string.sticky_session)) {
                        // set session sticky
                        toggle = (view as SwitchView).isChecked()
                        // Sticky is saved with no result callback here, so the local flag and
                        // switch are not rolled back on failure.
                        this@ChatDetailActivity.settingItems[groupIndex].getButtonItem(itemIndex).isChecked = toggle
                        this@ChatDetailActivity.isSticky = toggle
                        AppContext.instance.getModelManager().appModel.setSticky(this@ChatDetailActivity.sessionInfo.sessionId,
                                this@ChatDetailActivity.isSticky, NotifyMode.maxUpdateTime)
                    } else if (title == ResourceUtils.getString(R.string.group_management)) {
                        ActivityLauncher.openGroupManagement(this@ChatDetailActivity.activity, this@ChatDetailActivity.sessionInfo.sessionId)
                    } else if (title == ResourceUtils.getString(R.string.apply_to_be_an_admin)) {
                        // Only the determine button starts applyAdmin; cancel does nothing.
                        showConfirmDialog(ResourceUtils.getString(R.string.confirm_to_be_an_admin),
                                object : OnButtonClickListener {
                                    override fun onClick(buttonName: String) {
                                        if (buttonName == ResourceUtils.getString(R.string.determine)) {
                                            this@ChatDetailActivity.applyAdmin()
                                        }
                                    }
                                },
                                ResourceUtils.getString(R.string.determine),
                                ResourceUtils.getString(R.string.cancel))
                    }
                } else {
                    // In org groups, group 1 is the announcement group. Handling it here and
                    // returning keeps it out of the shifted position mapping below.
                    if (this@ChatDetailActivity.sessionInfo.isOrgGroup && groupIndex == 1) {
                        val announcementItem = this@ChatDetailActivity.settingItems[groupIndex].getItem(itemIndex) as AnnouncementItem
                        val content = announcementItem.content
                        // Three outcomes: an existing announcement opens the viewer, an empty one
                        // shows a tip to non-owners, and an empty one opens the editor for the
                        // owner.
                        if (content != null && content.isNotEmpty()) {
                            ActivityLauncher.openAnnouncement(this@ChatDetailActivity.activity, this@ChatDetailActivity.sessionInfo.sessionId, this@ChatDetailActivity.isOwner)
                        } else if (!this@ChatDetailActivity.isOwner) {
                            showToast(ResourceUtils.getString(R.string.edit_announcement_but_not_admin_tip))
                        } else {
                            ActivityLauncher.editAnnouncement(this@ChatDetailActivity.activity, this@ChatDetailActivity.sessionInfo.sessionId, announcementItem.title, announcementItem.content)
                        }
                        return
                    }

                    // the announcement group shifts the following groups by one
                    val position = if (this@ChatDetailActivity.sessionInfo.isOrgGroup)
                        groupIndex - 1
                    else
                        groupIndex
                    // Positions after the shift: 1 is search/background, 2 is the member group
                    // (its own adapter handles its clicks, so it falls to else), 3 is clear
                    // history and 4 is exit or transfer. For example, in an org group, group 2
                    // becomes position 1.
                    when (position) {
                        1 -> {
                            // Search is launched with request code 4100. onActivityResult treats
                            // an OK result for 4100 like code 1 and closes this screen with key
                            // "user".
                            if (itemIndex == 0)
                            // search
                                ActivityLauncher.searchSessionContent(this@ChatDetailActivity.activity, this@ChatDetailActivity.sessionInfo.sessionId, 4100)
                            else if (itemIndex == 1)
                            // background
                                ActivityLauncher.openSessionBackground(this@ChatDetailActivity.activity, this@ChatDetailActivity.sessionInfo.sessionId)
                        }
                        3 -> {
                            // A one-entry list dialog that confirms clearing local history. The
                            // result is reported through onDeleteMessageInfo.
                            val items = ArrayList<String>()
                            items.add(ResourceUtils.getString(R.string.clear_all_msgs_in_session_locally))
                            val dialog = ListDialog(this@ChatDetailActivity.activity, items)
                            dialog.setItemClickListener(object : ListDialog.ItemClickListener {
                                override fun onItemClick(item: String) {
                                    // An item equal to "/out_side" is ignored and the dialog stays
                                    // open. Any other item dismisses it, and only the clear entry
                                    // clears the conversation.
                                    if (item != "/out_side") {
                                        dialog.dismiss()
                                        if (ResourceUtils.getString(R.string.clear_all_msgs_in_session_locally) == item) {
                                            AppContext.instance.getModelManager().messageModel.clearConversation(this@ChatDetailActivity.sessionInfo.sessionId)
                                        }
                                    }
                                }
                            })
                            dialog.show()
                        }
                        // Position 4 exists only when buildSettingItems added the exit row. The
                        // owner is offered transfer, and everyone else is offered leaving the
                        // group.
                        4 -> {
                            if (this@ChatDetailActivity.isOwner) {
                                showConfirmDialog(ResourceUtils.getString(R.string.transfer_prompt), object :
                                        OnButtonClickListener {
                                    override fun onClick(buttonName: String) {
                                        if (ResourceUtils.getString(R.string.transfer) == buttonName) {
                                            // The member picked here returns in onActivityResult
                                            // under request code 4101, which asks for confirmation
                                            // before transferGroup.
                                            ActivityLauncher.selectSessionMember(this@ChatDetailActivity.activity,
                                                    this@ChatDetailActivity.sessionInfo.sessionId,
                                                    ResourceUtils.getString(R.string.transfer_this_group),
                                                    false, 4101)
                                        }
                                    }
                                },
                                        ResourceUtils.getString(R.string.transfer), ResourceUtils.getString(R.string.cancel))
                            } else {
                                showConfirmDialog(ResourceUtils.getString(R.string.exit_session_prompt), object :
                                        OnButtonClickListener {
                                    override fun onClick(buttonName: String) {
                                        if (ResourceUtils.getString(R.string.determine) == buttonName) {
                                            exitGroup()
                                        }
                                    }
                                }, ResourceUtils.getString(R.string.determine), ResourceUtils.getString(R.string.cancel))
                            }
                        }
                        else -> {

                        }
                    }
                }
            }
        })
        this.recyclerView.layoutManager = LinearLayoutManager(this)
        // Fixed size is allowed because every group renders inside this single adapter, with the
        // member list supplied through GroupHelper.
        this.recyclerView.setHasFixedSize(true)
        this.recyclerView.addItemDecoration(DividerItemDecoration(this))
        this.recyclerView.adapter = this.settingAdapter
    }

    override fun loadData() {
        // Members are loaded asynchronously. updateMembers then rebuilds the rows and the title.
        loadMembers()
    }

    override fun onPause() {
        super.onPause()
        // Dismisses the group name input dialog when the activity pauses.
        if (dialog != null && dialog!!.isShowing) {
            dialog?.dismissIfShowing()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancelled before the isInitialized check, so pending state queries are dropped even when
        // no session was loaded.
        AppContext.instance.getModelManager().userStateModel.cancelUserStatesQuery(tag)
        // sessionInfo is unset when loadSessionFromIntent returned early.
        if (!this::sessionInfo.isInitialized) return

        // Requests a fresh image for the group id, or for the peer's id in a non-org session. An
        // otherUserId of 0 skips the download.
        if (this.sessionInfo.isOrgGroup) {
            AppContext.instance.getModelManager().imageRepository.downloadImage(this.sessionInfo.sessionId, true)
        } else {
            val otherUserId = this.sessionInfo.otherUserId
            if (otherUserId != 0L) {
                AppContext.instance.getModelManager().imageRepository.downloadImage(otherUserId.toString(), true)
            }
        }
    }

    /**
     * Must be re-run whenever sessionInfo is replaced, because every flag here is derived from it.
     */
    private fun initSessionFlags() {
        this.isOwnerFlag = this.sessionInfo.hasFlag1()
        this.isAdminOnly = this.sessionInfo.hasFlag2()
        this.isAnnouncementOpen = this.sessionInfo.hasFlag4()

        val gid = SettingsModel.getGid()
        // For example, a current gid of 42 and an org group initiator of 42 give true. Non-org
        // sessions always give false.
        this.isOwner = if (this.sessionInfo.isOrgGroup) {
            gid == this.sessionInfo.initiator
        } else {
            false
        }
    }

    /**
     * Clears and rebuilds every group. It runs from initViews, from updateMembers and from the
     * admin and rights handlers, and the group order it produces must match the indexes used in
     * the click listener and the handlers.
     */
    private fun buildSettingItems() {
        this.settingItems.clear()

        // 群设置
        this.settingItems.add(if (this.sessionInfo.isOrgGroup) {
            // The name row shows undefined when the title is null or empty, and it is clickable
            // only for the owner or when flag 1 is set.
            ItemList().addItem(TextItem.Builder(ResourceUtils.getString(R.string.group_name))
                    .setText(if (this.sessionInfo.title != null && !this.sessionInfo.title.isEmpty())
                        this.sessionInfo.title
                    else
                        ResourceUtils.getString(R.string.undefined))
                    .setClickable(this.isOwnerFlag || this.isOwner)
                    .build())
                    .addButtonItem(ResourceUtils.getString(R.string.common_groups), this.isCommonGroup)
                    .addButtonItem(ResourceUtils.getString(R.string.msg_mute), this.isMuted)
                    .addButtonItem(ResourceUtils.getString(R.string.sticky_session), this.isSticky)
                    .addTextItem(
                            if (isManager)
                                ResourceUtils.getString(R.string.group_management)
                            else
                                ResourceUtils.getString(R.string.apply_to_be_an_admin))
        } else {
            // Non-org sessions get only the mute and sticky switches. The click listener still
            // finds them because it matches by tag, not by position.
            ItemList().addButtonItem(ResourceUtils.getString(R.string.msg_mute), this.isMuted)
                    .addButtonItem(ResourceUtils.getString(R.string.sticky_session), this.isSticky)
        })

        if (this.sessionInfo.isOrgGroup) {
            // An empty placeholder; the fetchAnnouncement result below fills in its title and
            // content.
            this.settingItems.add(ItemList().addItem(AnnouncementItem.create(null, null)))
        }

        this.settingItems.add(ItemList().addItem(TextItem.Builder(ResourceUtils.getString(R.string.search_session_content)).build())
                .addItem(TextItem.Builder(ResourceUtils.getString(R.string.current_session_background)).build()))
        // The member group has no items of its own. The getter returns memberAdapter at read time,
        // so the group always uses the current adapter.
        this.settingItems.add(ItemList().setGroupHelper(object : GroupHelper() {
            override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
            get() {
                return this@ChatDetailActivity.memberAdapter
            }
        }))

        this.settingItems.add(ItemList().addItem(TextItem.Builder(ResourceUtils.getString(R.string.clear_history)).setTextColor(-1).build()))

        // The exit row exists only for org groups where the user is owner or flag 4 is set.
        if (this.sessionInfo.isOrgGroup && (this.isOwner || this.isAnnouncementOpen)) {
            this.settingItems.add(ItemList().addItem(TextItem.Builder(ResourceUtils.getString(R.string.exit_group)).setTextColor(-1).build()))
        }

        // Null on the first call from initViews, because settingAdapter is created after this
        // method runs.
        if (this.settingAdapter != null) {
            this.settingAdapter!!.refresh()
        }

        if (this.sessionInfo.isOrgGroup) {
            // The fetched announcement goes through the same handler as
            // ANNOUNCEMENT_UPDATE_NOTIFICATION; a null item sets both fields to null.
            AppContext.instance.getModelManager().appModel.fetchAnnouncement(this.sessionInfo.sessionId, true, object : ResultCallback<NotificationItem> {
                override fun onResult(item: NotificationItem?) {
                    onAnnouncementUpdated(this@ChatDetailActivity.sessionInfo.sessionId, item?.title, item?.content)
                }
            })
        }
    }

    /**
     * Reads the gid and the position setting on the calling thread, builds the member items on the
     * global executor, then posts them to updateMembers on the main thread.
     */
    private fun loadMembers() {
        val gid = SettingsModel.getGid()
        this.isDisplayPositionHidden = AppContext.instance.getModelManager().settingModel.isPositionHidden()

        TaskExecutors.global().execute(object : Task() {
            override fun run() {
                val uiPeopleInfos = ArrayList<SessionOrderItem>()
                // Builds a new list from memberIds so removing duplicates does not change the
                // session's own list.
                val memberIds = ArrayList<Long>(this@ChatDetailActivity.sessionInfo.memberIds)
                AppCommonUtils.removeDuplicates(memberIds)
                var isManager = false
                for (userInfo in AppContext.instance.getModelManager().orgModel.getUsers(memberIds!!)) {
                    // && binds tighter than ||, so a user is skipped when it is the current user
                    // in a non-org session, or when it is deleted. A single chat therefore lists
                    // only the peer, while an org group keeps the current user.
                    if (userInfo.gid == gid && !this@ChatDetailActivity.sessionInfo.isOrgGroup || userInfo.isDeleted) continue

                    val item = MessageUtils.buildUserItem(userInfo)
                    if (this@ChatDetailActivity.isDisplayPositionHidden) {
                        // When positions are hidden, the title is blanked before sortName is
                        // derived from it.
                        item.title = ""
                    }
                    item.sortName = AppCommonUtils.toPinyinUppercase(item.title)

                    // Only the initiator of an org group is pinned, and finding it sets the local
                    // manager flag.
                    if (userInfo.gid == this@ChatDetailActivity.sessionInfo.initiator && this@ChatDetailActivity.sessionInfo.isOrgGroup) {
                        item.pinned = true
                        isManager = true
                    } else {
                        item.pinned = false
                    }
                    uiPeopleInfos.add(item)
                }
                // Assigned before the main-thread post, so buildSettingItems inside updateMembers
                // reads the new value.
                this@ChatDetailActivity.isManager = isManager

                TaskExecutors.mainThread().execute(object : Task() {
                    override fun run() {
                        updateMembers(uiPeopleInfos)
                    }
                })
                // enqueueClear runs for every deduplicated member id, including users skipped
                // above.
                for (memberId in memberIds!!) {
                    MessageSyncDelegate.getInstance().enqueueClear(this@ChatDetailActivity.activity, memberId.toString())
                }
            }
        })
    }

    fun updateMembers(uiPeopleInfos: ArrayList<SessionOrderItem>) {
        // Sorted with SessionOrderItem's own ordering before the adapter receives the list.
        Collections.sort<SessionOrderItem>(uiPeopleInfos)
        this.memberAdapter?.setMembers(uiPeopleInfos)
        buildSettingItems()

        // For example, five listed members in an org group give group_detail followed by "(5)".
        // Deleted users and the excluded self do not count.
        this.title = if (this.sessionInfo.isOrgGroup)
            ResourceUtils.getString(R.string.group_detail) + "(" + uiPeopleInfos.size + ")"
        else
            ResourceUtils.getString(R.string.conversation_detail)

        // member.time holds each member's gid here, the same field findMemberById compares
        // against.
        val times = ArrayList<Long>()
        for (member in uiPeopleInfos) {
            times.add(member.time)
        }

        // Queries are keyed by tag so onDestroy can cancel them. The callback ignores the result
        // value, re-sorts the adapter's members and refreshes the rows.
        AppContext.instance.getModelManager().userStateModel.queryUserStates(tag, times, object : ResultCallback<Boolean> {
            override fun onResult(result: Boolean?) {
                val members = this@ChatDetailActivity.memberAdapter?.members
                if (members != null) {
                    Collections.sort<SessionOrderItem>(members)
                    val adapter = settingAdapter
                    adapter?.refresh();
                }
            }
        })

        refreshTitleBar()
    }

    /**
     * Four cases: both flags use the combined icon, one flag uses its own icon, and neither flag
     * uses the plain title. The title is left alone when there is no action bar.
     */
    private fun refreshTitleBar() {
        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            val title: CharSequence
            if (this.isEncrypted && this.isMuted) {
                title = EmojiTable.withDndAndMuteIcon(this.title)
            } else if (this.isEncrypted) {
                title = EmojiTable.withDndIcon(this.title)
            } else if (this.isMuted) {
                title = EmojiTable.withMuteIcon(this.title)
            } else {
                title = this.title
            }
            supportActionBar.title = title
        }
    }

    /**
     * Single chats are always editable. Org groups are editable for the owner or when the
     * admin-only flag is set, and any other session is not.
     */
    fun isEditable(): Boolean {
        if (this.sessionInfo.isSingleChat) {
            return true
        } else if (!this.sessionInfo.isOrgGroup || !this.isOwner && !this.isAdminOnly) {
            return false
        }
        return true
    }

    fun isGroupOwner(): Boolean {
        return this.isOwner
    }

    fun openMemberSelector() {
        // The current members are passed as the range. Selected gids return under request code
        // 4099.
        val selectRange = ArrayList<Long>(this.sessionInfo.memberIds)
        ActivityLauncher.selectContacts(this.activity, selectRange, 4099)
    }

    fun openRemoveMemberDialog() {
        // Selected members return under request code 4102 as the "select" extra.
        ActivityLauncher.selectSessionMembers(this.activity, this.sessionInfo.sessionId, ResourceUtils.getString(R.string.remove_member), ResourceUtils.getString(R.string.remove), false, 4102)
    }

    /**
     * Flips the member adapter between normal and editing mode, then refreshes so the member group
     * redraws.
     */
    fun toggleMemberSelection() {
        if (this.memberAdapter != null) {
            this.memberAdapter!!.isEditing = !this.memberAdapter!!.isEditing
            val adapter = settingAdapter
            adapter?.refresh();
        }
    }

    /**
     * Blank input gives a toast and no request. A failed rename shows the returned message, while
     * a successful rename is reflected by onSessionTitleChanged.
     */
    fun showGroupNameDialog(groupName: String?) {
        this.dialog = InputDialog(this.activity).withHeading(ResourceUtils.getString(R.string.group_name))
        if (this.dialog != null) {
            this.dialog!!.setCallback(object : InputDialog.Callback2 {
                override fun onConfirm(okText: String) {
                    val name = okText
                    if (name.isNotEmpty()) {
                        AppContext.instance.getModelManager().sessionModel.renameSession(this@ChatDetailActivity.sessionInfo.sessionId, name, object : ResultCallback<Pair<Boolean, String>> {
                            override fun onResult(result: Pair<Boolean, String>) {
                                if (!result.first) {
                                    this@ChatDetailActivity.showAlert(ResourceUtils.getString(R.string.modify_group_name), result.second)
                                }
                            }
                        })
                    } else {
                        this@ChatDetailActivity.showWithText(ResourceUtils.getString(R.string.group_name_cannot_be_blank), false)
                    }
                }

                override fun onCancel() {}
            })?.setHint(groupName)?.show()
        }
    }

    /**
     * gid comes from the member chosen under request code 4101. Only a failure shows an alert,
     * with result.second as its text.
     */
    fun transferGroup(gid: Long) {
        if (this.progressDialog == null) {
            this.progressDialog = LoadingDialog(this)
        }
        this.progressDialog!!.show(ResourceUtils.getString(R.string.group_being_transfered))
        AppContext.instance.getModelManager().sessionModel.transferSession(this.sessionInfo.sessionId, gid, object : ResultCallback<Pair<Boolean, String>> {
            override fun onResult(result: Pair<Boolean, String>) {
                if (this@ChatDetailActivity.progressDialog != null) {
                    this@ChatDetailActivity.progressDialog!!.dismissIfShowing()
                }
                if (!result.first) {
                    this@ChatDetailActivity.showAlert(ResourceUtils.getString(R.string.transfer_this_group), result.second)
                }
            }
        })
    }

    /**
     * Uses the same transferSession call as transferGroup, with the current user's gid as the
     * target.
     */
    fun applyAdmin() {
        if (this.progressDialog == null) {
            this.progressDialog = LoadingDialog(this)
        }
        this.progressDialog!!.show(ResourceUtils.getString(R.string.applying))
        AppContext.instance.getModelManager().sessionModel.transferSession(this.sessionInfo.sessionId, SettingsModel.getGid(), object : ResultCallback<Pair<Boolean, String>> {
            override fun onResult(result: Pair<Boolean, String>) {
                if (this@ChatDetailActivity.progressDialog != null) {
                    this@ChatDetailActivity.progressDialog!!.dismissIfShowing()
                }
                if (!result.first) {
                    this@ChatDetailActivity.showAlert(ResourceUtils.getString(R.string.apply_to_be_an_admin), result.second)
                }
            }
        })
    }

    /**
     * A result.first of 0 counts as success. The code then posts CLOSE_ACTIVITY with
     * ChatActivity2's simple class name and finishes; any other value shows result.second.
     */
    fun exitGroup() {
        if (this.progressDialog == null) {
            this.progressDialog = LoadingDialog(this.activity)
        }
        this.progressDialog!!.show(ResourceUtils.getString(R.string.exiting))
        AppContext.instance.getModelManager().sessionModel.quitSession(this.sessionInfo.sessionId, object : ResultCallback<Pair<Int, String>> {
            override fun onResult(result: Pair<Int, String>) {
                if (this@ChatDetailActivity.progressDialog != null) {
                    this@ChatDetailActivity.progressDialog!!.dismissIfShowing()
                }
                if (result.first != null && result.first == 0) {
                    NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", MessageUtils.getSimpleClassName(ChatActivity2::class.java))
                    this@ChatDetailActivity.finish()
                } else {
                    this@ChatDetailActivity.showAlert(ResourceUtils.getString(R.string.exit_group), result.second)
                }
            }
        })
    }


    @SuppressLint("ResourceType")
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            var gidList: ArrayList<Long>?
            when (requestCode) {
                // Returns OK with key "user" to the caller and closes without an animation.
                1, 4100 -> {
                    val intent = Intent()
                    intent.putExtra("key", "user")
                    this@ChatDetailActivity.setResult(Activity.RESULT_OK, intent)
                    this@ChatDetailActivity.finish()
                    this@ChatDetailActivity.overridePendingTransition(0, 0)
                }
                // A non-org session creates a new session from the current members plus the
                // selection, and onCreateMultiSessionSuccess picks up the result. An org group
                // gets the selection added directly.
                4099 -> if (data != null) {
                    gidList = data.getSerializableExtra("SELECTED_GIDS") as ArrayList<Long>
                    if (!gidList.isEmpty()) {
                        if (!this@ChatDetailActivity.sessionInfo.isOrgGroup) {
                            // For example, members [1, 2] and a selection of [3] give
                            // createSession([1, 2, 3]). Duplicates are not removed at this point.
                            val newList = ArrayList<Long>(this@ChatDetailActivity.sessionInfo.memberIds)
                            newList.addAll(gidList)
                            AppContext.instance.getModelManager().sessionModel.createSession(newList)
                        } else {
                            AppContext.instance.getModelManager().sessionModel.addSessionMembers(this@ChatDetailActivity.sessionInfo.sessionId, gidList, object : ResultCallback<Pair<Boolean, String>> {
                                override fun onResult(result: Pair<Boolean, String>) {
                                    if (!result.first) {
                                        this@ChatDetailActivity.showAlert(ResourceUtils.getString(R.string.add_member), result.second)
                                    }
                                }
                            })
                        }
                    }
                }
                4101 -> if (data != null) {
                    // A missing gid extra defaults to 0, and the name is shown inside the
                    // confirmation text.
                    val gid = data.getLongExtra("gid", 0)
                    val name = data.getStringExtra("name")
                    val dialog = TextDialog(this@ChatDetailActivity.activity)
                            .setText(ResourceUtils.getString(R.string.fs_transfer_confirm_prompt, name))
                            .setHeading(ResourceUtils.getString(R.string.transfer_this_group))
                            .setPositiveText(ResourceUtils.getString(R.string.determine))
                            .setNegativeText(ResourceUtils.getString(R.string.cancel))
                            .setListener(object : OnButtonClickListener {
                                override fun onClick(buttonName: String) {
                                    if (buttonName == ResourceUtils.getString(R.string.determine)) {
                                        this@ChatDetailActivity.transferGroup(gid)
                                    }
                                }
                            })
                    // Not cancelable, so the user must press one of the two buttons.
                    dialog.setCancelable(false)
                    dialog.show()
                }
                4102 -> if (data != null) {
                    if (this@ChatDetailActivity.progressDialog == null) {
                        this@ChatDetailActivity.progressDialog = LoadingDialog(this@ChatDetailActivity.activity)
                    }
                    // Shown before the request and dismissed in its callback, whatever the
                    // outcome.
                    this@ChatDetailActivity.progressDialog!!.show(ResourceUtils.getString(R.string.removing_member))

                    gidList = data.getSerializableExtra("select") as ArrayList<Long>
                    AppContext.instance.getModelManager().sessionModel.removeSessionMembers(this@ChatDetailActivity.sessionInfo.sessionId, gidList!!, object : ResultCallback<Pair<Boolean, String>> {
                        override fun onResult(result: Pair<Boolean, String>) {
                            this@ChatDetailActivity.progressDialog?.dismissIfShowing()
                            if (!result.first) {
                                this@ChatDetailActivity.showAlert(ResourceUtils.getString(R.string.remove_member), result.second)
                            }
                        }
                    })
                }
            }
        }
    }

    @NotificationHandler(name = "BaseActivity.CLOSE_ACTIVITY")
    private fun onClose(tag: String) {
        if (tag == this.tag) {
            finish()
        }
    }

    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    fun onCreateMultiSessionSuccess(error: Int, newSession: Session?) {
        if (error == 0 && newSession != null) {
            val intent = Intent()
            intent.putExtra("key", "create")
            intent.putExtra("sessionId", newSession.sessionId)
            this@ChatDetailActivity.setResult(Activity.RESULT_OK, intent)
            this@ChatDetailActivity.sessionInfo = newSession
            initSessionFlags()
            loadMembers()
        } else {
            showWithText(AppCommonUtils.getGroupCreateErrorMessage(error), false)
        }
    }

    @NotificationHandler(name = "kSessionTitleChange")
    fun onSessionTitleChanged(sessionId: String, newTitle: String) {
        // Only org groups have a name row. getTextItem(0) on group 0 is that row, because
        // buildSettingItems adds it first.
        if (sessionId == this.sessionInfo.sessionId) {
            if (this.sessionInfo.isOrgGroup) {
                this.sessionInfo = AppContext.instance.getModelManager().sessionModel.getSession(sessionId)
                this.settingItems[0].getTextItem(0).setText(this.sessionInfo.title)
                val adapter = settingAdapter
                adapter?.refresh();
            }
        }
    }

    @NotificationHandler(name = "kSessionMemberChange")
    private fun onSessionMemberChanged(sessionId: String) {
        if (this.sessionInfo.sessionId == sessionId) {
            this.sessionInfo = AppContext.instance.getModelManager().sessionModel.getSession(sessionId)
            initSessionFlags()
            loadMembers()
        }
    }

    @NotificationHandler(name = "kSessionRightChange")
    private fun onSessionRightChanged(sessionId: String) {
        if (this.sessionInfo.sessionId == sessionId) {
            this.sessionInfo = AppContext.instance.getModelManager().sessionModel.getSession(sessionId)
            initSessionFlags()
            buildSettingItems()
            val adapter = settingAdapter
            adapter?.refresh();
        }
    }

    @NotificationHandler(name = "kSessionAdminChange")
    private fun onSessionAdminChanged(sessionId: String) {
        if (this.sessionInfo.sessionId == sessionId) {
            this.sessionInfo = AppContext.instance.getModelManager().sessionModel.getSession(sessionId)

            val members = this.memberAdapter?.members!!

            this.isManager = true

            for (member in members) {
                member.pinned = member.time == this.sessionInfo.initiator && this.sessionInfo.isOrgGroup
            }

            Collections.sort<SessionOrderItem>(members)

            initSessionFlags()
            buildSettingItems()
        }
    }

    @NotificationHandler(name = "DELETE_MESSAGE")
    private fun onDeleteMessageInfo(result: Boolean, sessionId: String) {
        if (this.sessionInfo.sessionId == sessionId) {
            showWithText(ResourceUtils.getString(if (result)
                R.string.msgs_in_this_session_has_been_moved_locally
            else
                R.string.no_msgs_to_remove_in_this_sesison), true)
        }
    }

    @NotificationHandler(name = "ADD_FREQ_SESSION_RESULT")
    private fun onAddSessionResult(sessionId: String, result: Boolean) {
        onRemoveSessionResult(sessionId, result)
    }

    @NotificationHandler(name = "REMOVE_FREQ_SESSION_RESULT")
    private fun onRemoveSessionResult(sessionId: String, result: Boolean) {
        // Acts only on a failure for this session. The state is re-read, and if the switch was
        // turned on and the add failed, isCommonGroup reads false, failed_to_add_common_group is
        // shown and the switch is unchecked.
        if (sessionId == this.sessionInfo.sessionId && !result) {
            this.isCommonGroup = MessageUtils.isSessionMuted(this.sessionInfo)
            showWithText(ResourceUtils.getString(R.string.fs_please_check_network,
                    if (!this.isCommonGroup)
                        ResourceUtils.getString(R.string.failed_to_add_common_group)
                    else
                        ResourceUtils.getString(R.string.failed_to_remove_common_group)),
                    false)
            val item = this.settingItems[0].findItem(ResourceUtils.getString(R.string.common_groups))
            if (item != null) {
                (item as SwitchItem).isChecked = this.isCommonGroup
                val adapter = settingAdapter
                adapter?.refresh();
            }
        }
    }

    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    internal fun onAddFreqUsers(gid: Long, result: Boolean) {
        if (result) {
            val adapter = settingAdapter
            adapter?.refresh();
        }
    }

    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    internal fun onRemoveFreqUsers(gid: Long, result: Boolean) {
        if (result) {
            val adapter = settingAdapter
            adapter?.refresh();
        }
    }

    /**
     * Linear search comparing each member's time field with the gid; returns null when there are
     * no members or no match.
     */
    private fun findMemberById(gid: Long): SessionOrderItem? {
        val members = this.memberAdapter?.members
        if (members != null) {
            for (member in members) {
                if (member.time == gid) {
                    return member
                }
            }
        }
        return null
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(gid: String) {
        // A non-numeric gid throws during parsing and is only logged.
        try {
            val member = findMemberById(java.lang.Long.parseLong(gid))
            if (member != null) {
                val adapter = settingAdapter
                adapter?.refresh();
            }
        } catch (e: Exception) {
            LogUtils.debug(e.toString())
        }

    }

    @NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
    internal fun onUserDetail(userInfo: UserInfo, customFields: JSONArray?) {
        // update member name immediately
        val peer = findMemberById(userInfo.gid)
        if (peer != null) {
            peer.sessionId = MessageUtils.getUserName(userInfo.gid)
            if (!this.isDisplayPositionHidden) {
                peer.title = userInfo.displayPosition
            }
            val adapter = settingAdapter
            adapter?.refresh();
        }
    }

    @NotificationHandler(name = "kExitSession")
    private fun onExitSession(sessionId: String) {
        // Closes the screen when this session is exited elsewhere.
        if (this.sessionInfo.sessionId == sessionId) {
            finish()
        }
    }

    @NotificationHandler(name = "ANNOUNCEMENT_UPDATE_NOTIFICATION")
    private fun onAnnouncementUpdated(sessionId: String, title: String?, content: String?) {
        if (this.sessionInfo.sessionId == sessionId && this.settingAdapter != null) {
            val item = this.settingItems[1].getItem(0) as AnnouncementItem
            item.title = title
            item.content = content
            val adapter = settingAdapter
            adapter?.refresh();
        }
    }

    @NotificationHandler(name = "kSessionBackgroundChanged")
    private fun setBackground(sessionId: String?) {
        // A background change for this session closes the screen; a null id is ignored.
        if (sessionId != null && sessionId == this.sessionInfo.sessionId) {
            finish()
        }
    }

    companion object
}
