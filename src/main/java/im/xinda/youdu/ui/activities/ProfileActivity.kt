/*
 * Shows the signed-in user's profile as one RecyclerView group and routes taps on its rows to edit
 * screens, or to a hint when settings forbid the edit. loadData builds the rows: avatar, name,
 * gender and mobile, then optional landline and email, then one row per custom attribute;
 * department rows are appended later. It also records the row indices that the click listener and
 * the fill methods share. The rows show only labels until onUserDetail receives a UserInfo for
 * SettingsModel.getGid(). That handler fills the texts, rebuilds the department rows, copies
 * custom values and refreshes the adapter. The avatar row either opens a preview fragment over
 * profile_fl or starts a camera or album flow.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

import com.alibaba.fastjson.JSONArray

import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.item.CommonConfig
import im.xinda.youdu.item.CustomAttrsInfo
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.model.SettingsModel
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.item.DepartmentItem
import im.xinda.youdu.ui.adapter.item.TextItem
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.fragment.HeadPreviewFragment
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.navigation.PermissionUtils
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.utils.ResultCallback

class ProfileActivity : BaseActivity() {

    /**
     * Read in loadConfig; a non-empty tip replaces the built-in hint for every field whose edit is
     * disabled.
     */
    var profileConfig: CommonConfig? = null
        private set
    /**
     * Custom attribute definitions from settings; their order fixes the order of the custom rows,
     * so row j maps to entry j - customFieldStart.
     */
    private var customFields: List<CustomAttrsInfo>? = null

    /**
     * Holds exactly one group, so groups[0] and groups[groups.size - 1] name the same list: fixed
     * rows, custom rows, then department rows.
     */
    lateinit var groups: List<ItemList>
    lateinit var profile: UserInfo

    lateinit var recyclerView: RecyclerView
    private var adapter: ContactsAdapter? = null

    /**
     * Row indices set in loadData; phoneIndex and emailIndex are -1 when that row is hidden, and
     * no row index is -1.
     */
    private var customFieldStart: Int = 0
    private var emailIndex: Int = 0
    private var phoneIndex: Int = 0

    /**
     * Gives anonymous listeners a way to reach the activity, since inside them `this` is the
     * listener object.
     */
    private val self = this

    val activity: ProfileActivity
        get() = self

    private lateinit var frameLayout: FrameLayout
    private var headPreviewFragment: HeadPreviewFragment? = null

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_profile
    }

    override fun configureToolbar(setting: BaseActivity.ToolbarConfig) {
        setting.hasToolbar = true
        setting.title = LanguageUtil.getString(R.string.profile)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun findViews() {
        recyclerView = findViewById(R.id.profile_recyclerview) as RecyclerView
        frameLayout = findViewById(R.id.profile_fl) as FrameLayout
    }

    /**
     * Needs recyclerView, which findViews assigns, so findViews has to run before this. Example
     * indices: if both optional rows show, phoneIndex = 4, emailIndex = 5 and customFieldStart =
     * 6; if only the landline row is hidden, emailIndex = 4 and customFieldStart = 5.
     */
    override fun loadData() {
        customFields = AppContext.instance.getModelManager().settingModel.getCustomAttrs()

        val customGroup = ItemList()

        customGroup.addHeadItem(SettingsModel.getGid())
                .addTextItem(LanguageUtil.getString(R.string.name_str))
                .addTextItem(LanguageUtil.getString(R.string.gender))
                .addTextItem(LanguageUtil.getString(R.string.mobile_phone))

        // The index is read from count before the row is added, so it equals the position of that
        // new row.
        if (isPhoneHidden()) {
            phoneIndex = -1
        } else {
            phoneIndex = customGroup.count
            customGroup.addTextItem(LanguageUtil.getString(R.string.landline))
        }

        if (isEmailHidden()) {
            emailIndex = -1
        } else {
            emailIndex = customGroup.count
            customGroup.addTextItem(LanguageUtil.getString(R.string.email))
        }

        // Every row from here up to the first DepartmentItem is a custom field row.
        customFieldStart = customGroup.count

        // A null list adds no custom rows, and a null name yields a blank label.
        customFields?.let {
            for (i in it.indices) {
                customGroup.addTextItem(it[i].name ?: "")
            }
        }

        groups = listOf(customGroup)
        adapter = ContactsAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, i: Int, j: Int) {
                // The name, gender, mobile, landline and email rows read profile, which is set
                // only once the user-detail notification arrives; taps before that are ignored.
                if (j in 1 until customFieldStart && !::profile.isInitialized) return
                when {
                    j == 0 -> if (view.id == R.id.list_group_item_headview) {
                        showFragment(view)
                    } else {
                        showAvatarOptions()
                    }
                    j == 1 -> {
                        // A null config is treated as editable; only an explicit isEnable of false
                        // blocks the edit and shows a hint.
                        val nameConfig = AppContext.instance.getModelManager().settingModel.getNameModifyConfig()
                        if (nameConfig != null && !nameConfig.isEnable) {
                            showHint(if (StringUtils.isEmpty(profileConfig?.tip))
                                LanguageUtil.getString(R.string.banned_on_name_modification)
                            else
                                profileConfig?.tip)
                        } else {
                            // The second argument identifies the field to the modify screen: 0
                            // name, 1 mobile, 2 landline, 3 email.
                            ActivityLauncher.openSingleModify(self, 0, profile.chsName)
                        }
                    }
                    j == 2 -> {
                        val genderConfig = AppContext.instance.getModelManager().settingModel.getSexModifyConfig()
                        if (genderConfig != null && !genderConfig.isEnable) {
                            showHint(if (StringUtils.isEmpty(profileConfig?.tip))
                                LanguageUtil.getString(R.string.banned_on_gender_modification)
                            else
                                profileConfig?.tip)
                        } else {
                            val genders = ArrayList<String>()
                            genders.add(LanguageUtil.getString(R.string.male))
                            genders.add(LanguageUtil.getString(R.string.female))
                            // The list order is male then female, matching onUserDetail, where
                            // gender 0 displays as male and any other value as female.
                            ActivityLauncher.openRadioListNoResult(self,
                                    LanguageUtil.getString(R.string.gender), genders, profile.gender, 1)
                        }
                    }
                    j == 3 -> {
                        val mobileConfig = AppContext.instance.getModelManager().settingModel.getMobileModifyConfig()
                        if (mobileConfig != null && !mobileConfig.isEnable) {
                            showHint(if (StringUtils.isEmpty(profileConfig?.tip))
                                LanguageUtil.getString(R.string.banned_on_mobile_phone_modification)
                            else
                                profileConfig?.tip)
                        } else {
                            ActivityLauncher.openSingleModify(self, 1, profile.mobile)
                        }
                    }
                    // These two branches are matched after the fixed rows, so a hidden row's -1
                    // index never matches a tap.
                    j == phoneIndex -> {
                        val phoneConfig = AppContext.instance.getModelManager().settingModel.getPhoneModifyConfig()
                        if (phoneConfig != null && !phoneConfig.isEnable) {
                            showHint(if (StringUtils.isEmpty(profileConfig?.tip))
                                LanguageUtil.getString(R.string.banned_on_landline_modification)
                            else
                                profileConfig?.tip)
                        } else {
                            ActivityLauncher.openSingleModify(self, 2, profile.phone)
                        }
                    }
                    j == emailIndex -> {
                        val emailConfig = AppContext.instance.getModelManager().settingModel.getEmailModifyConfig()
                        if (emailConfig != null && !emailConfig.isEnable) {
                            showHint(if (StringUtils.isEmpty(profileConfig?.tip))
                                LanguageUtil.getString(R.string.banned_on_email_modification)
                            else
                                profileConfig?.tip)
                        } else {
                            ActivityLauncher.openSingleModify(self, 3, profile.email)
                        }
                    }
                    else -> {
                        // Reached for any row past the fixed and optional rows; j - customFieldStart
                        // is an index into customFields unless the row is a department row after
                        // them. The rows were built from the same list in loadData.
                        val customConfig = customFields?.getOrNull(j - customFieldStart) ?: return
                        if (!customConfig.on) {
                            showHint(LanguageUtil.getString(R.string.fs_banned_on_modification, customConfig.name))
                        } else {
                            ActivityLauncher.openSingleModifyWithKey(self, customConfig.key, customConfig.name,
                                    groups[0].getTextItem(j).text.toString())
                        }
                    }
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        // setHasFixedSize only tells RecyclerView that item changes leave its own size unchanged;
        // it does not fix the item count.
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(this))
        recyclerView.adapter = adapter
    }

    /**
     * Requests fresh detail for the current user; onUserDetail fills the rows when a UserInfo for
     * that gid arrives.
     */
    override fun loadConfig() {
        AppContext.instance.getModelManager().orgModel.refreshUserDetail(SettingsModel.getGid())
        profileConfig = AppContext.instance.getModelManager().settingModel.getModifyProfileConfig()
    }

    /**
     * Replaces the department rows at the end of the single group with the current user's
     * departments from orgModel.
     */
    private fun fillDepartments() {
        val departmentGroup = groups[groups.size - 1]
        val uiUserDepartmentInfos = AppContext.instance.getModelManager().orgModel.getUserDeptItems(SettingsModel.getGid())

        // Old department rows are removed only when the new list is non-empty; with an empty list,
        // rows already shown stay and none are added.
        if (uiUserDepartmentInfos.size > 0) {
            // Walking from the end keeps the unvisited lower indices valid while rows are removed.
            for (i in departmentGroup.count - 1 downTo 0) {
                if (i < departmentGroup.count && departmentGroup.getItem(i) is DepartmentItem) {
                    departmentGroup.removeItem(i)
                }
            }
        }

        // When positions are hidden, each department row gets an empty position string; the sixth
        // argument is true only for the first department.
        val depHidden = isDepartmentHidden()
        for (i in uiUserDepartmentInfos.indices) {
            departmentGroup.addItem(DepartmentItem.create(
                    uiUserDepartmentInfos[i].entId, uiUserDepartmentInfos[i].deptId,
                    uiUserDepartmentInfos[i].deptPath, if (depHidden) "" else uiUserDepartmentInfos[i].position,
                    false, i == 0, false))
        }
    }

    /**
     * The parameter shadows the customFields field: rows are keyed by the field's CustomAttrsInfo
     * list, while values come from this JSON array. A null array leaves every row unchanged.
     */
    private fun fillCustomFields(customFields: JSONArray?) {
        if (customFields != null) {
            val departmentGroup = groups[groups.size - 1]

            // Department rows follow the custom rows, so the first DepartmentItem ends the scan.
            for (i in customFieldStart until departmentGroup.count) {

                if (departmentGroup.getItem(i) is DepartmentItem) {
                    break
                }

                // Matches on the attribute's key and then takes "name" as the row tag and "value"
                // as its text. For example, key "dept_code" copies the "value" of the JSON object
                // whose "key" is "dept_code".
                val name = getCustomFieldName(i - customFieldStart)
                var mathed = false
                for (j in customFields.indices) {
                    if (name == customFields.getJSONObject(j).getString("key")) {
                        (departmentGroup.getItem(i) as TextItem)
                                .tag = customFields.getJSONObject(j).getString("name")
                        (departmentGroup.getItem(i) as TextItem)
                                .text = customFields.getJSONObject(j).getString("value")
                        mathed = true
                        break
                    }
                }

                // A row with no matching JSON entry is blanked, so a value removed on the server
                // does not linger.
                if (!mathed) {
                    (departmentGroup.getItem(i) as TextItem).text = ""
                }
            }
        }
    }

    /**
     * Reuses a fragment already registered under the tag, for example after the activity is
     * recreated, before creating and adding a new one to profile_fl.
     */
    fun showFragment(v: View) {
        if (headPreviewFragment == null) {
            headPreviewFragment = supportFragmentManager.findFragmentByTag("ProfileActivity-HeadPreviewFragment") as HeadPreviewFragment?

            if (headPreviewFragment == null) {
                headPreviewFragment = HeadPreviewFragment()
                self.supportFragmentManager.beginTransaction()
                        .add(R.id.profile_fl, headPreviewFragment!!, "ProfileActivity-HeadPreviewFragment")
                        .commit()
            }
        }

        if (headPreviewFragment != null) {
            headPreviewFragment!!.isOpened

            if (headPreviewFragment != null) {
                headPreviewFragment!!.setGid(SettingsModel.getGid())
            }

            val viewLocation = IntArray(2)
            v.getLocationOnScreen(viewLocation)
            val l = viewLocation[0]
            // The start rect is shifted up by the status bar height, which moves it from screen
            // coordinates into window content coordinates. Example: a 120x120 view at screen (40,
            // 300) with a 72 px status bar gives Rect(40, 228, 160, 348).
            val t = viewLocation[1] - AppCommonUtils.getStatusBarHeight(this)
            val r = l + v.width
            val b = t + v.height

            val startRect = Rect(l, t, r, b)
            val layoutRect = Rect(0, 0, frameLayout.width, frameLayout.height)

            if (headPreviewFragment != null) {
                headPreviewFragment!!.open(startRect, layoutRect)
            }
        }
    }

    /**
     * Offers two choices: taking a photo (0) or picking from the album (1). The avatar service
     * check comes after the choice, so a disabled service shows a hint only once the user has
     * picked.
     */
    fun showAvatarOptions() {

        val options = ArrayList<String>()
        options.add(LanguageUtil.getString(R.string.take_pic))
        options.add(LanguageUtil.getString(R.string.select_from_album))

        val dialog = ListDialog(self, options)
        dialog.setItemClickListener(object : ListDialog.ItemClickListener {
            override fun onItemClick(intent: String) {
                // This value returns before dismiss, so the dialog stays open.
                if (intent == "/out_side") {
                    return
                }

                dialog.dismiss()
                // Stays -1 if the tapped text matches neither option, and handleHeadAction does
                // nothing for -1.
                var what = -1

                if (intent == options[0]) {
                    what = 0
                } else if (intent == options[1]) {
                    what = 1
                }

                val finalWhat = what
                // Until the ISAVATARSERVICEAVAILABLE notification has set the cached flag,
                // availability is fetched asynchronously, and the action runs in the callback.
                if (!isAvatarSwitchReady) {
                    AppContext.instance.getModelManager().avatarModel.checkAvatarServiceAvailable(object : ResultCallback<Boolean> {
                        override fun onResult(value: Boolean?) {
                            handleHeadAction(value!!, finalWhat)
                        }
                    })
                } else {
                    handleHeadAction(isAvatarSwitch, finalWhat)

                }
            }
        })
        dialog.show()

    }

    private fun handleHeadAction(isAvatarSwitch: Boolean, what: Int) {
        if (!isAvatarSwitch) {
            showHint(LanguageUtil.getString(R.string.banned_on_head_modification))
        } else {
            when (what) {
                // Requests camera permissions with request code 3; the camera opens only when the
                // result reports code 3, and every other result is ignored.
                0 -> PermissionUtils.requestPermissionsInternal(object : PermissionUtils.PermissionCallback() {
                    override fun getActivity(): BaseActivity {
                        return this@ProfileActivity.activity
                    }

                    override fun onRequestResult(resultCode: Int, obtain: Boolean) {
                        when (resultCode) {
                            3 -> ActivityLauncher.openAvatarCamera(this@ProfileActivity.activity)
                        }
                    }
                }, PermissionUtils.CAMERA_PERMISSIONS, 3, true)
                // Album request code 2 is the code that onActivityResult handles to start avatar
                // editing.
                1 -> {
                    val single = true
                    val mode = 1
                    val requestCode = 2
                    val isShowTimer = false
                    ActivityLauncher.openAlbumWithText(self, single, mode, isShowTimer,
                            LanguageUtil.getString(R.string.determine), requestCode)
                }
            }
        }
    }

    /**
     * Refreshes the whole list for any downloaded avatar, without checking whether gid is the
     * current user's.
     */
    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    internal fun onAvatarChangeed(gid: String) {
        adapter?.notifyDataSetChanged()
    }

    /**
     * The cache counts only once isAvatarSwitchReady is true, so the default of true for
     * isAvatarSwitch is never used on its own.
     */
    private var isAvatarSwitchReady = false
    private var isAvatarSwitch = true


    @NotificationHandler(name = "ISAVATARSERVICEAVAILABLE")
    internal fun onAvatarSwitch(isAvatarSwitch: Boolean) {
        this.isAvatarSwitchReady = true
        this.isAvatarSwitch = isAvatarSwitch
    }

    @NotificationHandler(name = "NOTIFICATION_USER_DETAIL")
    internal fun onUserDetail(userInfo: UserInfo, customFields: JSONArray?) {
        // Detail for other users is ignored. Assigning profile here is what makes the click guard
        // let taps on the name through email rows proceed.
        if (userInfo.gid == SettingsModel.getGid()) {
            profile = userInfo
            (groups[0].getTextItem(1)).setText(profile.chsName)
            (groups[0].getTextItem(2)).setText(LanguageUtil.getString(if (profile.gender == 0)
                R.string.male
            else
                R.string.female))
            (groups[0].getTextItem(3)).setText(profile.mobile)
            // Hidden rows have no index and are skipped.
            if (phoneIndex != -1)
                (groups[0].getTextItem(phoneIndex)).setText(profile.phone)
            if (emailIndex != -1)
                (groups[0].getTextItem(emailIndex)).setText(profile.email)

            // Departments are rebuilt first; fillCustomFields stops at the first DepartmentItem,
            // so the appended department rows are never treated as custom rows.
            fillDepartments()
            fillCustomFields(customFields)

            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Returns the key of the i-th custom attribute, or an empty string when there is no attribute
     * list. Offsets line up because the rows were built from this same list.
     */
    private fun getCustomFieldName(i: Int): String {
        return customFields?.get(i)?.key ?: ""
    }

    /**
     * A null config counts as visible, like isEmailHidden, so the row is added.
     */
    private fun isPhoneHidden(): Boolean {
        val phoneConfig = AppContext.instance.getModelManager().settingModel.getPhoneModifyConfig()
        return if (phoneConfig != null && phoneConfig.isHide) {
            true
        } else {
            false
        }
    }

    private fun isEmailHidden(): Boolean {
        val emailConfig = AppContext.instance.getModelManager().settingModel.getEmailModifyConfig()
        return emailConfig?.isHide ?: false
    }

    private fun isDepartmentHidden(): Boolean {
        return AppContext.instance.getModelManager().settingModel.isPositionHidden()
    }

    /**
     * While the head preview is open, Back closes the preview and the activity stays.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_BACK
                        && headPreviewFragment != null && headPreviewFragment!!.isOpened)) {
            headPreviewFragment!!.close(false)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Request code 2 is the album picker from handleHeadAction; the first picked file path is
     * passed on to the avatar edit screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            2 -> {
                if (Activity.RESULT_OK == resultCode) {
                    // "size" defaults to 0 when the extra is missing, which skips avatar editing.
                    val filesCount = data?.getIntExtra("size", 0)
                    if (filesCount != 0) {
                        val file0 = data?.getStringExtra("path0")
                        ActivityLauncher.openAvatarEdit(self, file0)
                    }
                }
            }
            else -> {
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
