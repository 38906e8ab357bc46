/*
 * Shows one person's profile: a list of switch rows and text rows built from settings, plus
 * buttons to start a chat or a voice or video call. initViews builds the row groups and their
 * click handler. loadData asks the models for the user's detail and avatar, and the answers come
 * back through NotificationHandler methods. The main one is onUserDetail, which fills phone,
 * landline, email, departments and custom fields into the last group and redraws the adapter. The
 * message and call buttons request a session and wait for CREATE_SINGLE_SESSION_SUCCESS, with
 * showProgress and hideProgress around that wait. The frequent-contact and online-notice switches
 * write to the models, and the result handlers restore them from model state when a change fails.
 */
package im.xinda.youdu.ui.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONArray

import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.tables.EntityInfo
import im.xinda.youdu.datastructure.tables.Session
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.graphics.ImageUtils
import im.xinda.youdu.item.CustomAttrsInfo
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.notification.NotificationCenter
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.utils.DeviceUtils
import im.xinda.youdu.model.LoginServerSetting
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.model.SettingsModel
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.holder.ProfileCardHolder
import im.xinda.youdu.ui.adapter.item.DepartmentItem
import im.xinda.youdu.ui.adapter.item.LoginItem
import im.xinda.youdu.ui.adapter.item.SwitchItem
import im.xinda.youdu.ui.adapter.item.TextItem
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.dialog.OnButtonClickListener
import im.xinda.youdu.ui.dialog.TextDialog
import im.xinda.youdu.ui.fragment.HeadPreviewFragment
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.navigation.PermissionUtils
import im.xinda.youdu.ui.navigation.ShortcutHelper
import im.xinda.youdu.ui.widget.SwitchView
import im.xinda.youdu.ui.widget.YDRecyclerView
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.AvatarUtils
import im.xinda.youdu.utils.CommonUiUtils
import im.xinda.youdu.utils.ResourceUtils
import im.xinda.youdu.utils.ResultCallback
import im.xinda.youdu.utils.TextFormatter

/**
 * groups holds either [switch group, info group] or just [info group]. The single-group form is
 * used when viewing yourself, a user of another enterprise, or a deleted user. The info group is
 * therefore always groups[groups.size - 1]. The freq and online result handlers check groups.size
 * >= 2 before touching the switches.
 */
class UserActivity :BaseActivity(), View.OnClickListener {
    /**
     * Menu labels are read from string resources into static fields. init runs reset once, the
     * first time the companion is used, and reset can be called again to reload every label.
     */
    companion object TagHolder{
        lateinit var tagEmail: String
        lateinit var tagCopy: String
        lateinit var tagSend: String
        lateinit var tagCall: String
        lateinit var tagSave: String

        private lateinit var createContactTag: String
        private lateinit var addContactTag: String

        /**
         * Set in loadData and never cleared in onDestroy, so it keeps the gid of the last profile
         * that loaded data.
         */
        @JvmField var currentGid : Long = 0

        // OrgTreeFragment asks for the gid whose card is showing.
        fun getCurrentGid(): Long = currentGid

        init {
            reset()
        }

        fun reset() {
            tagEmail = ResourceUtils.getString(R.string.send_email)
            tagCopy = ResourceUtils.getString(R.string.copy)
            tagSend = ResourceUtils.getString(R.string.send_msgs)
            tagCall = ResourceUtils.getString(R.string.call)
            tagSave = ResourceUtils.getString(R.string.save_contact)

            createContactTag = ResourceUtils.getString(R.string.create_new_contact)
            addContactTag = ResourceUtils.getString(R.string.add_to_contact)
        }
    }

    /**
     * Read from the "gid" extra in parseIntent; a missing extra leaves it 0.
     */
    var gid: Long = 0
        private set
    private var deptId: Long = 0
    /**
     * When true, tapping a department returns it as the activity result instead of opening a new
     * preview, and a successful session start always closes the activity stack.
     */
    var fromPreview = false
        private set
    var adapter: ContactsAdapter? = null
        private set
    /**
     * Lets anonymous listener objects below pass the activity where a bare this would mean the
     * listener itself.
     */
    val self = this
    private var headPreviewFragment: HeadPreviewFragment? = null
    /**
     * True when the shown gid equals the logged-in gid. It hides the call button, drops the switch
     * group and turns the message button into the file-transfer entry.
     */
    private var isSelf = false
    /**
     * Set to false by the message button and to true by a call choice. After the session answer it
     * decides which progress bar hideProgress hides, and whether a chat or a meeting is opened.
     */
    private var videoCall = false
    /**
     * Set by the permission request code: 7 (audio and camera) makes it true, 5 (audio only) makes
     * it false. It is then passed to openDoubleMeeting.
     */
    var fromCall = false
    /**
     * Custom attribute definitions from settings. Their order matches the custom rows that start
     * at customStartIndex, and their keys are matched against the server's fields in
     * applyCustomFields.
     */
    private var customFields: List<CustomAttrsInfo>? = null

    private lateinit var frameLayout: FrameLayout
    private lateinit var bottomLl: LinearLayout
    private lateinit var messageRl: RelativeLayout
    private var videoRl: RelativeLayout? = null
    private lateinit var videoProgressBar: ProgressBar
    private lateinit var chatProgressBar: ProgressBar
    private lateinit var messageTV: TextView

    private var customStartIndex = 0 // custom fields section start position
    /**
     * Each holds the row index in the info group, or -1 when the setting hides that row, so
     * onUserDetail and the click handler skip it.
     */
    private var emailIndex = 0
    private var landlineIndex = 0

    lateinit var recyclerView: YDRecyclerView
    lateinit var groups: MutableList<ItemList>
    lateinit var headViewHolder: ProfileCardHolder


    override fun parseIntent(intent: Intent): Boolean {
        gid = intent.getLongExtra("gid", 0)
        deptId = intent.getLongExtra("deptId", 0)
        fromPreview = intent.getBooleanExtra("fromPreview", false)
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_user
    }

    override fun configureSetting(setting: BaseActivity.ToolbarConfig) {
        setting.showBack = true
        setting.title = ResourceUtils.getString(R.string.profile)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    /**
     * updateWaterMark must come after recyclerView is assigned, because it reads that lateinit
     * field.
     */
    override fun bindViews() {
        recyclerView = findViewById(R.id.user_recyclerview)
        updateWaterMark()
        frameLayout = findViewById(R.id.user_fragment_fl)
        videoRl = findViewById(R.id.video_rl)
        messageRl = findViewById(R.id.message_rl)
        videoProgressBar = findViewById(R.id.video_progressBar)
        chatProgressBar = findViewById(R.id.user_progressBar)
        bottomLl = findViewById(R.id.bottom_ll)
        messageTV = findViewById(R.id.message_ll_textview)
    }

    override fun initViews() {
        isSelf = gid == SettingsModel.getGid()
        var headViewBackground = ContextCompat.getColor(this, R.color.logo_blue)

        // The header holder is created once here and rebound each time the group helper asks for
        // its header view.
        headViewHolder = ProfileCardHolder.factory.create(self)
        headViewHolder.setClickListener { v -> showHeadPreview(v) }

        val infoGroup = ItemList()
        val phoneItem = TextItem.TextItemBuilder(ResourceUtils.getString(R.string.mobile_phone))
                .setRight(false)
                .setTextColor(headViewBackground)
                .setHintColor(R.drawable.a12300_044)
                .setHintText(ResourceUtils.getString(R.string.not_filled))
                .setHighlighted(false)
                .build()
        // The phone row is always index 0 of the info group. Both the click handler and
        // onUserDetail rely on that position.
        val info = infoGroup.addItem(phoneItem)

        if (isLandlineHidden()) {
            landlineIndex = -1
        } else {
            // With both rows shown, phone is 0, landline 1 and email 2. With the landline hidden,
            // email takes index 1.
            landlineIndex = info.count
            val landline = TextItem.TextItemBuilder(ResourceUtils.getString(R.string.landline))
                    .setRight(false)
                    .setTextColor(headViewBackground)
                    .setHintColor(R.drawable.a12300_045)
                    .setHintText(ResourceUtils.getString(R.string.not_filled))
                    .setHighlighted(false)
                    .build()
            info.addItem(landline)
        }

        if (isEmailHidden()) {
            emailIndex = -1
        } else {
            emailIndex = info.count
            val email = TextItem.TextItemBuilder(ResourceUtils.getString(R.string.email))
                    .setRight(false)
                    .setTextColor(headViewBackground)
                    .setHintColor(R.drawable.a12300_046)
                    .setHintText(ResourceUtils.getString(R.string.not_filled))
                    .setHighlighted(false)
                    .build()
            info.addItem(email)
        }

        // Custom rows start right after the fixed rows. Both shown gives 3; one hidden gives 2;
        // both hidden gives 1.
        customStartIndex = info.count
        customFields = AppContext.instance.getModelManager().settingModel.getCustomAttrs()
        val num = customFields?.size ?: 0
        for (i in 0 until num) {
            // A definition with a null name gives an empty title; applyCustomFields later sets the
            // title from the server's "name" when the key matches.
            var key = customFields?.get(i)?.name ?: ""
            val customItem = TextItem.TextItemBuilder(key)
                    .setRight(false)
                    .setTextColor(Color.BLACK)
                    .setHintColor(Color.WHITE)
                    .setHintText(ResourceUtils.getString(R.string.not_filled))
                    .setHighlighted(false)
                    .build()
            info.addItem(customItem)
        }

        // Switch order matters: index 0 is frequent contacts and index 1 is online notice. The
        // click handler and the result handlers address them by these positions.
        val headGroup = ItemList()
        headGroup.addItem(
                SwitchItem.SwitchItemBuilder(ResourceUtils.getString(R.string.common_contacts))
                        .setChecked(MessageUtils.isBlockedById(gid))
                        .setHighlighted(false)
                        .build()
        ).addItem(
                SwitchItem.SwitchItemBuilder(ResourceUtils.getString(R.string.online_notice))
                        .setChecked(AppContext.instance.getModelManager().onlineModel.isUserOnline(gid))
                        .setHighlighted(false)
                        .build()
        )
        groups = mutableListOf(headGroup, info)
        // After the switch group is removed, groups holds only the info group, and setupHeadGroup
        // attaches the profile header to it.
        if (isSelf || UserInfo.isOtherEnt(gid)) {
            // 隐藏音视频通话入口 以及 去除常联系人功能
            videoRl!!.visibility = View.GONE
            groups.removeAt(0)
        }
        // This check is separate from the one above, so the call button is hidden whenever
        // audio/video display is off, even for an ordinary colleague.
        if (!AppContext.instance.getModelManager().settingModel.isAudioVideoShowEnabled()) {
            videoRl!!.visibility = View.GONE
        }
        // Must run after groups has its final shape, because it puts the header on whatever group
        // is now first.
        setupHeadGroup()

        messageTV.text = if (!isSelf) ResourceUtils.getString(R.string.send_message) else ResourceUtils.getString(R.string.file_transfer)

        adapter = ContactsAdapter(this, groups)
        adapter!!.backgroundColor = ContextCompat.getColor(this, R.color.app_background)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, tag: Int, index: Int) {
                // callback of the group views
                if (tag == groups.size - 1) {
                    // normal infos or departments
                    if (index < customStartIndex || groups[tag].getItem(index) !is DepartmentItem) {
                        val itemList = ArrayList<String>()
                        val text = groups[tag].getTextItem(index).getText().toString()
                        if (index == 0) {
                            //手机
                            if (!AppCommonUtils.isDigitsOnly(text)){
                                return
                            }
                            if (text.length > 0) {
                                itemList.add(tagCopy)
                                itemList.add(tagCall)
                                if (TextFormatter.isPhoneNumber(text)){
                                    itemList.add(tagSend)
                                }
                                itemList.add(tagSave)
                            }
                        } else if (index == landlineIndex) {
                            //座机
                            if (AppCommonUtils.isAllAsterisks(text)){
                                return
                            }
                            if (text.length > 0) {
                                itemList.add(tagCopy)
                                itemList.add(tagCall)
                                if (TextFormatter.isPhoneNumber(text) ){
                                    itemList.add(tagSend)
                                }
                                itemList.add(tagSave)
                            }
                        } else if (index == emailIndex) {
                            //email
                            if (!text.contains("@")){
                                return
                            }
                            if (text.length > 0) {
                                itemList.add(tagCopy)
                                itemList.add(tagEmail)
                            }
                        } else {
                            // Custom fields offer only copy, and only when they have text.
                            if (text.length > 0)
                                itemList.add(tagCopy)
                        }

                        // Empty text leaves itemList empty, so no menu is shown. The first
                        // argument says whether more than one action is listed.
                        if (itemList.size > 0) {
                            val tailor = AppContext.instance.getModelManager().orgModel.getEnterpriseName()
                            val name = MessageUtils.getUserName(gid)

                            CommonUiUtils.showSpanMenu(self, itemList.size > 1, text, itemList, name, tailor)

                        }
                    } else
                    // departments
                        (groups[tag].getItem(index) as DepartmentItem).apply {
                            // A preview caller gets the department back as RESULT_OK with entId
                            // and deptId. Otherwise a new department preview is opened.
                            if (fromPreview) {
                                val intent = Intent()
                                intent.putExtra("entId", entId)
                                intent.putExtra("deptId", deptId)
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            } else {
                                ActivityLauncher.openDeptPreview(self, entId, deptId)
                            }
                        }
                } else {
                    // only the first group holds the switch items
                    val deptViewIndex = 0
                    if (tag == deptViewIndex) {
                        when (index) {
                            // 常联系人
                            0 -> {
                                // The view's new state is copied into the item so that later
                                // rebinds keep it. On a failed change, the freq result handlers
                                // reset it from model state.
                                val isChecked = (view as SwitchView).isChecked
                                groups[tag].getButtonItem(index).setChecked(isChecked)
                                if (isChecked) {
                                    AppContext.instance.getModelManager().appModel.addFreqUser(gid)
                                } else {
                                    AppContext.instance.getModelManager().appModel.removeFreqUser(gid)
                                }
                            }
                            // 上线提醒
                            1 -> {
                                // Same pattern for online notice. A failed change is reported
                                // through onUserOnlineListChanged, which resets the switch.
                                val checked = (view as SwitchView).isChecked
                                groups[tag].getButtonItem(index).setChecked(checked)
                                if (checked) {
                                    AppContext.instance.getModelManager().onlineModel.setUserOnline(gid)
                                } else {
                                    AppContext.instance.getModelManager().onlineModel.setUserOffline(gid)
                                }
                            }
                        }
                    }
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(this))
        recyclerView.adapter = adapter
        // Both bottom buttons route to onClick, where the view id picks between call options and
        // starting a chat.
        messageRl.isClickable = true
        messageRl.setOnClickListener(this)
        videoRl!!.isClickable = true
        videoRl!!.setOnClickListener(this)
    }

    @NotificationHandler(name = "NOTIFICATION_VOIP_SHOW_PREFERENCE")
    fun onVoipShowConfigChanged() {
        // Re-evaluated from the setting on each preference change, so the call button can reappear
        // or hide while the profile is open.
        videoRl?.visibility = if (!AppContext.instance.getModelManager().settingModel.isAudioVideoShowEnabled()) View.GONE else View.VISIBLE
    }

    /**
     * Both calls are asynchronous. Detail arrives in onUserDetail and the avatar in
     * onNewUserAvatarDownloaded. currentGid is published here for other screens to read.
     */
    override fun loadData() {
        AppContext.instance.getModelManager().orgModel.refreshUserDetail(gid)
        AppContext.instance.getModelManager().avatarModel.downloadImage("$gid", true)
        currentGid = gid
    }

    private fun refreshDepartments() {
        // Department rows live at the end of the info group, after the custom rows.
        val departments = groups[groups.size - 1]
        val entries = AppContext.instance.getModelManager().orgModel.getUserDeptItems(gid)
        // Old department rows are removed only when new entries exist, so an empty result leaves
        // the previous rows in place. The loop runs backwards so a removal never shifts an index
        // it has not visited yet.
        if (entries.size > 0) {
            for (i in departments.count - 1 downTo 0) {
                if (i < departments.count && departments.getItem(i) is DepartmentItem) {
                    departments.removeItem(i)
                }
            }
        }

        val ignoreDept: Boolean = isDepartmentVisible()

        // Entries are appended in model order, and only the first one gets the true flag (depIndex
        // == 0).
        for ((depIndex, entry) in entries.withIndex()) {
            departments.addItem(DepartmentItem.create(entry.entId, entry.deptId,entry.deptPath,
                    if (!ignoreDept) entry.position else "",
                    entry.isPathFound, depIndex == 0, false, false))
        }
    }

    /**
     * Fills custom rows from the server's key/name/value objects. A null array leaves the rows
     * unchanged.
     */
    private fun applyCustomFields(customFields: JSONArray?) {
        if (customFields == null) {
            return
        }
        val customGroup = groups[groups.size - 1]
        var index = customStartIndex
        val count = customGroup.count
        // Walks from customStartIndex up to the first department row or the end. With custom
        // definitions [a, b], it visits customStartIndex and customStartIndex + 1.
        while (index < count && customGroup.getItem(index) !is DepartmentItem) {
            // Reads the key from the settings list held in the customFields field, not from the
            // parameter of the same name. Row n is matched to definition n.
            val customKey = getCustomFieldValue(index - customStartIndex)
            var flag = false // set once a field with the same key is found
            for (k in 0 until customFields.size) {
                // The first server entry whose "key" equals the definition key supplies both the
                // row title and its value.
                if (customKey == customFields.getJSONObject(k).getString("key")) {
                    (customGroup.getItem(index) as TextItem).setTitle(customFields.getJSONObject(k).getString("name"))
                    (customGroup.getItem(index) as TextItem).setText(customFields.getJSONObject(k).getString("value"))
                    flag = true
                    break
                }
            }
            // A definition with no matching server entry gets empty text, so the row shows its
            // not-filled hint. For example, if the server sends only key b, row a is cleared.
            if (!flag) {
                (customGroup.getItem(index) as TextItem).setText("")
            }
            index++
        }
    }

    /**
     * The profile header is attached to groups[0], whichever group that is. The header getter
     * rebinds a fresh LoginItem for this gid every time it is read.
     */
    private fun setupHeadGroup() {
        val headGroup = groups[0]
        val groupHelper = object : GroupHelper() {
            override val headerView: View?
            get() {
                val item = LoginItem(gid, false, false)
                item.visible = false
                headViewHolder.bind(item)
                return headViewHolder.rootView
            }
        }
        headGroup.setGroupHelper(groupHelper)
        headGroup.setTopHeight(0)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.video_rl -> {
                showCallOptions()
            }
            R.id.message_rl -> {
                // The progress bar is shown and both buttons disabled before the request.
                // videoCall = false makes the success handler open a chat.
                showProgress( false)
                videoCall = false
                if (gid != SettingsModel.getGid()) {
                    AppContext.instance.getModelManager().sessionModel.createSingleSession(gid)
                } else {
                    // Your own profile opens the file-assistant session instead. This callback
                    // calls the success handler directly, and a null session counts as failure.
                    AppContext.instance.getModelManager().sessionModel.recoverAppSession(Session.fileAssistantId, object : ResultCallback<Session> {
                        override fun onResult(r: Session?) {
                            onCreateSingleSessionSuccess(r != null, r)
                        }
                    })
                }
            }
        }
    }

    private fun showHeadPreview(view: View) {
        // The fragment is first looked up by tag, so one already held by the fragment manager is
        // reused. A new one is added to the frame only when none exists.
        if (headPreviewFragment == null) {
            headPreviewFragment = supportFragmentManager.findFragmentByTag("UserActivity-HeadPreviewFragment") as HeadPreviewFragment?
            if (headPreviewFragment == null) {
                headPreviewFragment = HeadPreviewFragment()
                self.supportFragmentManager.beginTransaction().add(R.id.user_fragment_fl, headPreviewFragment!!, "UserActivity-HeadPreviewFragment")
                        .commit()
            }
        }

        if (headPreviewFragment != null) {
            headPreviewFragment?.isOpened
            headPreviewFragment?.setGid(gid)

            val loc = IntArray(2)
            view.getLocationOnScreen(loc)
            val left = loc[0]
            // The screen position is shifted up by the status bar height. A view at screen y 300
            // with a 60 px status bar gives top 240.
            val top = loc[1] - AppCommonUtils.getStatusBarHeight(self)
            val right = left + view.width
            val bottom = top + view.height
            val cropped = Rect(left, top, right, bottom)

            // The preview opens from the avatar's rectangle and expands over the whole fragment
            // frame.
            val initWidth = frameLayout.width
            val initHeight = frameLayout.height
            val area = Rect(0, 0, initWidth, initHeight)

            headPreviewFragment?.open(cropped, area)
        }
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(gid: String) {
        // The notification carries the gid as a string, so the long gid is formatted for the
        // comparison.
        if (gid == "${this.gid}") {
            adapter?.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "FREQ_DATA_READY")
    fun stateCallback() {
        // Re-reads the frequent-contact state from MessageUtils and redraws, undoing any switch
        // state the user set locally. This line assumes the switch group is present.
        groups[0].getButtonItem(0).setChecked(MessageUtils.isBlockedById(gid))
        adapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the user-state query that onUserDetail starts under the same activity tag.
        AppContext.instance.getModelManager().userStateModel.cancelUserStatesQuery(getActivityTag())
    }

    @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
    @SuppressLint("ResourceType")
    private fun onCreateSingleSessionSuccess(success: Boolean, session: Session?) {
        // Uses the videoCall flag set before the request to hide the same bar that showProgress
        // showed.
        hideProgress(videoCall)

        if (success && session != null) {
            // If a department preview is active and this screen was not opened from a preview,
            // only the result is set and the stack stays open.
            if (fromPreview || !DeptPreviewActivity.active) {
                // Asks chat, chat-detail, department and user screens to close by class simple
                // name. This includes UserActivity, whose onClose compares the tag with
                // getActivityTag.
                NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY",MessageUtils.getSimpleClassName(ChatActivity2::class.java))
                NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY",MessageUtils.getSimpleClassName(ChatDetailActivity::class.java))
                NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY",MessageUtils.getSimpleClassName(DeptActivity::class.java))
                NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY",MessageUtils.getSimpleClassName(DeptPreviewActivity::class.java))
                NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY",MessageUtils.getSimpleClassName(UserActivity::class.java))
                if (!videoCall) {
                    ActivityLauncher.gotoSession(self, session.sessionId)
                } else {
                    val info = AppContext.instance.getModelManager().agoraModel.getMember(Session.buildSessionId(gid, SettingsModel.getGid()))
                    // When a meeting exists for this pair, is not consistent and excludes the
                    // current user, -1 is passed in place of the user's gid.
                    val isAlone = info != null && !info.isConsistent() && info.isExcluded(LoginServerSetting.getGid())

                    ActivityLauncher.openDoubleMeeting(self, session.sessionId, if (isAlone) -1 else LoginServerSetting.getGid(), fromCall)
                }
                setResult(Activity.RESULT_OK)
                // Drops the exit animation so the screen opened just before finishing is not
                // covered by it.
                this.window.setWindowAnimations(R.anim.none_animation)
                this.finish()
                return
            } else setResult(Activity.RESULT_OK)

        } else showHint(ResourceUtils.getString(R.string.failed_to_start_up_conversation), false)
    }

    private fun showProgress(videoProgress: Boolean ) {
        if (videoProgress) {
            videoProgressBar.visibility = View.VISIBLE
        } else {
            chatProgressBar.visibility = View.VISIBLE
        }
        // Both buttons stay unclickable until hideProgress, so a second tap cannot fire a second
        // session request.
        messageRl.isClickable = false
        videoRl!!.isClickable = false
    }

    private fun hideProgress(videoProgress: Boolean) {
        if (videoProgress) {
            videoProgressBar.visibility = View.INVISIBLE
        } else {
            chatProgressBar.visibility = View.INVISIBLE
        }
        messageRl.isClickable = true
        videoRl!!.isClickable = true
    }

    @NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
    internal fun onUserDetail(userInfo: UserInfo, customFields: JSONArray?) {
        // The notification is broadcast for any user, so detail for another gid is ignored.
        if (userInfo.gid != gid) return
        // For a deleted user, the bottom buttons disappear and the switch group is removed. The
        // header then moves to the info group through setupHeadGroup.
        if (userInfo.isDeleted) {
            // 如果该用户被删除后
            bottomLl.visibility = View.GONE
            // 删除头布局
            if (groups.size >= 2) {
                groups.removeAt(0)
                setupHeadGroup()
            }
        }
        val infoIndex = groups.size - 1
        // A null field is written as empty text, which shows the not-filled hint.
        groups[infoIndex].getTextItem(0).setText(userInfo.mobile ?: "")
        if (landlineIndex != -1) {
            groups[infoIndex].getTextItem(landlineIndex).setText(userInfo.phone ?: "")
        }
        if (emailIndex != -1) {
            groups[infoIndex].getTextItem(emailIndex).setText(userInfo.email ?: "")
        }
        // applyCustomFields stops at the first department row, so it works whether departments are
        // refreshed before or after it. One notify then redraws both changes.
        refreshDepartments()
        applyCustomFields(customFields)
        adapter?.notifyDataSetChanged()

        if (userInfo.isOtherEnt){
            // For another enterprise's user, the entity is loaded too, and the list is redrawn
            // when it arrives.
            AppContext.instance.getModelManager().orgModel.loadEntity(userInfo.entId,true,object :ResultCallback<EntityInfo>{
                override fun onResult(r: EntityInfo?) {
                    adapter?.notifyDataSetChanged()
                }
            })
        }

        val gids = ArrayList<Long>()
        gids.add(gid)
        // The query is keyed by the activity tag, which lets onDestroy cancel it. Any answer only
        // triggers a redraw.
        AppContext.instance.getModelManager().userStateModel.queryUserStates(getActivityTag(), gids, object : ResultCallback<Boolean> {
            override fun onResult(r: Boolean?) {
                adapter?.notifyDataSetChanged()
            }
        })

    }

    private fun showCallOptions() {
        // The call dialog is built only when VoIP is reported configured, meaning the callback
        // returns exactly true.
        CommonUiUtils.checkVoipConfigured(self, object : ResultCallback<Boolean> {
            override fun onResult(ret: Boolean?) {
                if (ret == true) {
                    val optionList = ArrayList<String>().apply {
                        add(ResourceUtils.getString(R.string.voice_call))
                        add(ResourceUtils.getString(R.string.video_call))
                    }
                    val callDialog = ListDialog(self, optionList)
                    callDialog.setItemClickListener(object : ListDialog.ItemClickListener {
                        override fun onItemClick(item: String) {
                            if (item == "/out_side") return
                            callDialog.dismiss()
                            // Marks this attempt as a call so the session answer opens a meeting
                            // instead of a chat.
                            videoCall = true
                            val permissionCallback = object : PermissionUtils.PermissionCallback() {
                                override fun onRequestResult(requestCode: Int, granted: Boolean) {
                                    when (requestCode) {
                                        5 -> fromCall = false
                                        7 -> fromCall = true
                                    }
                                    val info = AppContext.instance.getModelManager().agoraModel.getMember(Session.buildSessionId(gid, SettingsModel.getGid()))
                                    // A session is created directly when no meeting exists, when
                                    // it is consistent, or when it does not exclude the current
                                    // user.
                                    if (info == null || info.isConsistent() || !info.isExcluded(LoginServerSetting.getGid())) {
                                        showProgress(true)
                                        AppContext.instance.getModelManager().sessionModel.createSingleSession(gid)
                                    } else {
                                        // If the excluded member's extra field does not match this
                                        // device's stored id, an alert is shown and nothing is
                                        // created. If it matches, the user is asked to confirm
                                        // rejoining before a session is created.
                                        if (DeviceUtils.getStoredDeviceId(self) != info.extra) {
                                            showAlert(ResourceUtils.getString(R.string.calling_on_other_device))
                                        } else {
                                            TextDialog(self)
                                                    .setText(ResourceUtils.getString(R.string.video_calling))
                                                    .setPositiveText(ResourceUtils.getString(R.string.enter))
                                                    .setNegativeText(ResourceUtils.getString(R.string.cancel))
                                                    .setListener(object : OnButtonClickListener {
                                                        override fun onClick(buttonName: String) {
                                                            if (buttonName == ResourceUtils.getString(R.string.enter)) {
                                                                showProgress(true)
                                                                AppContext.instance.getModelManager().sessionModel.createSingleSession(gid)
                                                            }
                                                        }
                                                    })
                                                    .show()
                                        }
                                    }
                                }

                                override fun getActivity(): BaseActivity {
                                    return self
                                }
                            }
                            // The choice is identified by its label. Video asks for audio and
                            // camera with code 7; voice asks for audio only with code 5.
                            if (optionList[1] == item) {
                                PermissionUtils.requestPermissions(permissionCallback, PermissionUtils.AUDIO_CAMERA_PERMISSIONS, 7)
                            } else if (optionList[0] == item) {
                                PermissionUtils.requestPermissions(permissionCallback, PermissionUtils.AUDIO_PERMISSIONS, 5)
                            }
                        }
                    })
                    callDialog.show()
                }
            }
        })

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes an open avatar preview first, and only a second back reaches the normal
            // handling.
            if (headPreviewFragment?.isOpened == true) {
                headPreviewFragment?.close(false)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    fun addFreqUserCallback(gid: Long, add: Boolean) {
        // Acts only for this profile when the switch group exists. A failed add shows a network
        // hint. After 100 ms, success only redraws, while failure calls stateCallback to reset the
        // switch from model state.
        if (this.gid == gid) {
            if (groups.size >= 2) {
                if (!add) {
                    showHint(ResourceUtils.getString(R.string.fs_please_check_network,ResourceUtils.getString(R.string.failed_to_add_common_contact)), false)
                }
                // 延迟送0.1秒刷新标志等待数据ready
                TaskExecutors.mainThread().postDelayed(object : Task() {
                    override fun run() {
                        if (add) {
                            adapter?.notifyDataSetChanged()
                        } else {
                            stateCallback()
                        }
                    }
                }, 100)
            }
        }
    }

    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    fun removeFreqUserCallback(gid: Long, remove: Boolean) {
        // Mirror of the add handler. A failed removal shows a hint, and stateCallback then
        // restores the switch from model state.
        if (this.gid == gid) {
            if (groups.size >= 2) {
                if (!remove) {
                    showHint(ResourceUtils.getString(R.string.fs_please_check_network,ResourceUtils.getString(R.string.failed_to_del_common_contact)), false)
                }
                // 延迟送0.1秒刷新标志等待数据ready
                TaskExecutors.mainThread().postDelayed(object : Task() {
                    override fun run() {
                        if (remove) {
                            adapter?.notifyDataSetChanged()
                        } else {
                            stateCallback()
                        }
                    }
                }, 100)
            }
        }
    }

    @NotificationHandler(name = "kUserOnlineListChanged")
    private fun onUserOnlineListChanged(gid: Long, online: Boolean) {
        // Only the online == false report is handled. The switch is reset from the model, and an
        // unchecked result yields the failed-to-add message while a checked result yields the
        // failed-to-cancel message.
        if (this.gid == gid && !online) {
            if (groups.size >= 2) {
                // 上线提醒
                val checked = AppContext.instance.getModelManager().onlineModel.isUserOnline(gid)
                groups[0].getButtonItem(1).setChecked(checked)
                adapter?.notifyDataSetChanged()
                showHint(ResourceUtils.getString(R.string.fs_please_check_network,if (!checked) ResourceUtils.getString(R.string.failed_to_add_online_notice) else ResourceUtils.getString(R.string.failed_to_cancel_online_notice)), false)
            }
        }
    }

    @NotificationHandler(name = "BaseActivity.CLOSE_ACTIVITY")
    private fun onClose(tag: String) {
        // Matches the tag against this activity's tag; notifications for other screens are
        // ignored.
        if (tag == getActivityTag()) {
            finish()
        }
    }

    /**
     * Returns the key of the settings definition at the given position, or "" when the list is
     * null or the key is null.
     */
    private fun getCustomFieldValue(index: Int): String {
        customFields?.let {
            val field = it[index]
            field.key?.let { key ->
                return key
            }
        }
        return ""
    }

    /**
     * A null config counts as shown, so the row is hidden only when the config explicitly says
     * hide.
     */
    private fun isLandlineHidden(): Boolean {
        val setting = AppContext.instance.getModelManager().settingModel.getPhoneModifyConfig()
        return setting?.isHide() ?: false
    }

    private fun isEmailHidden(): Boolean {
        val setting = AppContext.instance.getModelManager().settingModel.getEmailModifyConfig()
        return setting?.isHide() ?: false
    }

    private fun isDepartmentVisible(): Boolean {
      return  !AppContext.instance.getModelManager().settingModel.isPositionHidden()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.system_more -> {
                val optionList = ArrayList<String>().apply {
                    add(ResourceUtils.getString(R.string.add_to_desktop))
                }
                val dialog = ListDialog(self, optionList)
                dialog.setItemClickListener(object : ListDialog.ItemClickListener {
                    override fun onItemClick(item: String) {
                        if (ResourceUtils.getString(R.string.add_to_desktop) == item) {
                            // The avatar is decoded off the main thread. The default avatar is
                            // used when no downloaded image loads.
                            TaskExecutors.global().execute(object : Task() {
                                override fun run() {
                                    var bitmap = ImageUtils.loadHeadBitmap(AppContext.instance.getModelManager().avatarModel.getImagePath("$gid", false), true)
                                    if (bitmap == null) {
                                        bitmap = (AvatarUtils.getDefaultAvatar(gid) as BitmapDrawable).bitmap
                                    }
                                    // The corner radius is half the bitmap width; for example, a
                                    // 96 px avatar gets a 48 px radius.
                                    val missCorners = ImageUtils.roundCorners(bitmap, bitmap.width / 2.0f)
                                    TaskExecutors.mainThread().execute(object : Task() {
                                        override fun run() {
                                            // The shortcut is pinned back on the main thread, and
                                            // only if the activity has not started finishing
                                            // meanwhile.
                                            if (!isFinishing) {
                                                val orgType = AppContext.instance.getModelManager().accountInfo.buin
                                                ShortcutHelper.pinUserShortcut(self, orgType, gid, MessageUtils.getUserName(gid), missCorners) }
                                        }
                                    })
                                }
                            })
                        }
                    }
                })
                dialog.show()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // ShortcutManager exists from N_MR1. Any exception inside the check is swallowed, leaving
        // the menu without the add-to-desktop item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                val loginGid = SettingsModel.getGid()
                val manager = getSystemService(ShortcutManager::class.java)
                // getMethod throws instead of returning null when the method is absent, so a
                // platform without isRequestPinShortcutSupported lands in the catch. Your own
                // profile never gets the menu.
                if (manager != null && manager.javaClass.getMethod("isRequestPinShortcutSupported") != null
                        && loginGid != gid ){
                    // bottomLl is hidden for deleted users, so their profiles offer no desktop
                    // shortcut.
                    if ( bottomLl.visibility == View.VISIBLE && manager.isRequestPinShortcutSupported) {
                        menuInflater.inflate(R.menu.menu_more, menu)
                    }
                }
            } catch (e: Exception) {
                //ignore
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    @NotificationHandler(name = "NOTIFICATION_WATER_MARK_PREFERENCE")
    private fun updateWaterMark() {
        // Runs at bind time and again on each watermark preference change. A null text is passed
        // when the setting is off.
        val markText = if (AppContext.instance.getModelManager().settings.isWaterMarkShowEnabled()) CommonUiUtils.accountInfo else null
        recyclerView.setWaterMarkTextAndBackground(markText, Color.WHITE)
    }
}
