/*
 * Shows a settings screen with one switch that turns caller identification on or off, and stores
 * the choice in the app model. Turning it off is immediate. Turning it on asks for phone-call
 * permissions through PermissionUtils, then checks the draw-over-other-apps permission and, if
 * that is missing, sends the user to the system overlay settings. The result is read back either
 * in onActivityResult or in onResume, using the returnedFromSettings flag. updateSwitch keeps the
 * switch item, the stored setting and the list display in step.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.os.Build
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.item.SwitchItem
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.dialog.AlertDialogBuilder
import im.xinda.youdu.ui.dialog.OnButtonClickListener
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.navigation.PermissionUtils
import im.xinda.youdu.utils.LanguageUtil

class PhoneIdentifyActivity : BaseActivity() {

    /**
     * Holds a single group. Every handler reaches the switch as groups[0].items[0], so adding
     * items ahead of it would break those casts.
     */
    lateinit var groups: List<ItemList>
    private var adapter: ContactsAdapter? = null
    lateinit var recyclerView: RecyclerView

    var returnedFromSettings: Boolean = false
    private var pendingPermissionCheck: Boolean = false
    /**
     * Lets the anonymous callbacks and listeners below reach the activity, since inside them
     * `this` means the anonymous object.
     */
    val activity = this

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun configureToolbar(setting: BaseActivity.ToolbarConfig) {
        setting.showNavigation = true
        setting.title = LanguageUtil.getString(R.string.phone_identify)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun findViews() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun initViews() {
        // The footer view is inflated with a null parent each time the helper's getter is read.
        groups = mutableListOf(ItemList()
                .addButtonItem(LanguageUtil.getString(R.string.colleague_call_phone_identify), false)
                .setGroupHelper(object : GroupHelper() {
                    override val footerView: View?
            get() {
                        return LayoutInflater.from(activity)
                                .inflate(R.layout.layout_phone_identify_tip, null)
                    }
                }))

        adapter = ContactsAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, groupIndex: Int, childIndex: Int) {
                // The click position is ignored, so any click on the list toggles the first item.
                // Turning on is left to the permission flow, which sets the switch only after the
                // permissions succeed.
                val switchItem = groups[0].items[0] as SwitchItem
                if (switchItem.checked) {
                    (groups[0].items[0] as SwitchItem).checked = false
                    AppContext.instance.getModelManager().appModel.setPhoneIdentify(false)
                } else {
                    requestPhoneIdentifyPermission()
                }// 申请动态权限，成功后自动设为开启
            }
        })

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(this))
        recyclerView.adapter = adapter
    }

    override fun loadState() {
        // Reads the viewed flag before marking it. As a result, pendingPermissionCheck is true
        // only on the first visit to this screen, and onResume then starts the permission request
        // once by itself.
        pendingPermissionCheck = !AppContext.instance.getModelManager().appModel.hasViewedPhoneIdentify()
        AppContext.instance.getModelManager().appModel.markPhoneIdentifyViewed()
    }

    override fun onResume() {
        super.onResume()

        if (adapter != null) {
            // returnedFromSettings is set by the permission callback when the overlay settings
            // page could not be opened, or on pre-M devices. If the feature is still off but both
            // permissions now hold, it is switched on here.
            if (returnedFromSettings && !AppContext.instance.getModelManager().appModel.isPhoneIdentify()) {
                // 从系统开启悬浮设置页面返回
                val hasAlertWindow = PermissionUtils.canDrawOverlays()
                // call phone permission
                val hasCallPhone = PermissionUtils.hasPermissions(activity, PermissionUtils.PHONE_CALL_PERMISSIONS)
                if (hasAlertWindow && hasCallPhone) {
                    AppContext.instance.getModelManager().appModel.setPhoneIdentify(true)
                    showGuideDialog()
                }

            }
            // Re-syncs the switch from the stored setting on every resume. Writing the same value
            // back to the model changes nothing.
            updateSwitch(AppContext.instance.getModelManager().appModel.isPhoneIdentify())
            // The automatic request runs only while the switch is off. If it is already on, the
            // flag stays set and is checked again on later resumes.
            if (pendingPermissionCheck) {
                val switchItem = groups[0].items[0] as SwitchItem
                if (!switchItem.checked) {
                    requestPhoneIdentifyPermission()
                    pendingPermissionCheck = false
                }
            }
        }
        // Cleared on every resume, so the settings return check applies only to the first resume
        // after the flag was set.
        returnedFromSettings = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Matches the code passed to openOverlayPermission. resultCode is not used. The grant is
        // decided by querying canDrawOverlays 500 ms later on the main thread, and only the
        // overlay permission is checked on this path.
        if (requestCode == PhoneIdentifyActivity.requestCode) {
            TaskExecutors.mainThread().postDelayed(object : Task() {
                override fun run() {
                    //request result
                    val granted = PermissionUtils.canDrawOverlays()
                    if (!granted) {
                        updateSwitch(false)
                        showMessage(LanguageUtil.getString(R.string.fs2_turn_on_phone_identify_fail_tip,
                                LanguageUtil.getAppName(), LanguageUtil.getString(R.string.alert_window_permission)))
                    } else {
                        updateSwitch(true)
                        showGuideDialog()
                    }
                }
            }, 500)

        }

    }

    /**
     * Requests PHONE_CALL_PERMISSIONS under request code 9. All four callback methods below update
     * the switch, so the UI ends in a defined state on every result they handle.
     */
    private fun requestPhoneIdentifyPermission() {
        PermissionUtils.requestPermissionsInternal(object : PermissionUtils.PermissionCallback() {
            override fun onRequestResult(requestCode: Int, granted: Boolean) {
                when (requestCode) {
                    // Code 9 is the one passed with this request, and other codes are ignored. The
                    // outcome here depends on canDrawOverlays, not on the granted argument.
                    9 -> {
                        //request result
                        if (!PermissionUtils.canDrawOverlays()) {
                            updateSwitch(false)
                            val message = LanguageUtil.getString(R.string.fs_no_authorization_alert_window_permission, LanguageUtil.getAppName())
                            // From M onward, a dialog offers to open the overlay settings. Below
                            // M, only the message is shown.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                showAlertDialog(message, OnButtonClickListener { buttonName ->
                                    if (buttonName == LanguageUtil.getString(R.string.goto_setting)) {
                                        // If the settings page cannot be opened, a failure message
                                        // is posted to the main thread and returnedFromSettings is
                                        // set, so the next resume re-checks both permissions.
                                        if (!ActivityLauncher.openOverlayPermission(this@PhoneIdentifyActivity.activity, PhoneIdentifyActivity.requestCode)) {
                                            TaskExecutors.mainThread().post(object : Task() {
                                                override fun run() {
                                                    showMessage(LanguageUtil.getString(R.string.goto_alert_window_permission_activity_fail))
                                                    returnedFromSettings = true
                                                }
                                            })
                                        }
                                    }
                                }, LanguageUtil.getString(R.string.goto_setting), LanguageUtil.getString(R.string.cancel))
                            } else {
                                showMessage(message)
                                returnedFromSettings = true
                            }

                        } else {
                            (groups[0].items[0] as SwitchItem).checked = true
                            AppContext.instance.getModelManager().appModel.setPhoneIdentify(true)
                            showGuideDialog()
                        }

                    }
                }
            }

            // Used for request code 9 when the phone permission is not granted. It reports the
            // failure, naming the phone permission, and switches the feature off.
            override fun showPermissionDialog(activity: BaseActivity?, requestCode: Int,
                                              permissions: Array<String>?) {
                when (requestCode) {
                    9 -> {
                        showMessage(LanguageUtil.getString(R.string.fs2_turn_on_phone_identify_fail_tip,
                                LanguageUtil.getAppName(), LanguageUtil.getString(R.string.phone_permission)))
                        updateSwitch(false)
                    }
                }
            }

            // Behaves the same as showPermissionDialog for code 9, but applies to any request
            // code.
            override fun markDenied(requestCode: Int) {
                showMessage(LanguageUtil.getString(R.string.fs2_turn_on_phone_identify_fail_tip,
                        LanguageUtil.getAppName(), LanguageUtil.getString(R.string.phone_permission)))
                updateSwitch(false)
            }

            override fun getActivity(): BaseActivity {
                return this@PhoneIdentifyActivity.activity
            }
        }, PermissionUtils.PHONE_CALL_PERMISSIONS, 9, true)

    }

    /**
     * Sets the switch item, persists the same value to the app model, and redraws the whole list.
     */
    private fun updateSwitch(checked: Boolean) {
        (groups[0].items[0] as SwitchItem).checked = checked
        AppContext.instance.getModelManager().appModel.setPhoneIdentify(checked)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Skipped while the activity is finishing. The dialog cannot be cancelled, so the user must
     * press its single button, which opens the guide.
     */
    private fun showGuideDialog() {
        if (isFinishing) return
        val dialog = AlertDialogBuilder(this).setMessage(
                LanguageUtil.getString(R.string.fs_turn_on_phone_identify_tip, LanguageUtil.getAppName())
        ).setTitle(LanguageUtil.getString(R.string.caller_identification_is_open)).setButtons(
                LanguageUtil.getString(R.string.view_guide)).setListener(OnButtonClickListener { buttonName ->
            if (buttonName == LanguageUtil.getString(R.string.view_guide)) {
                ActivityLauncher.openPhoneIdentifyGuide(activity)
            }
        })
        dialog.setCancelable(false)
        dialog.show()
    }

    companion object {

        /**
         * Request code for the overlay settings launch. It is kept apart from code 9, which is
         * used for the phone permission request, so onActivityResult reacts only to the settings
         * page.
         */
        val requestCode = 0
    }

}
