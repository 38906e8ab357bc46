/*
 * Builds the settings screen as a grouped list whose rows open other screens or, in the last
 * group, start a logout. setupViews creates the item groups, and the click listener maps each
 * group and row index to an action, so both must keep the same order. onViewsReady and the three
 * notification handlers update the showDivider flags on particular rows. They then refresh the
 * shared adapter. Logout runs as a chain: confirm dialog, blocking loading dialog,
 * SettingsModel.logout(), then the onLogoutResult notification that opens the login screen.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.SettingsModel
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.dialog.CountdownDialog
import im.xinda.youdu.ui.dialog.OnButtonClickListener
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.widget.LoadingDialog
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.utils.ResultCallback

class SettingActivity : BaseActivity() {
    /**
     * Self reference used inside the anonymous click listener, where this would mean the listener
     * object.
     */
    var activity: SettingActivity = this
        private set

    override fun parseIntent(intent: Intent?): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }
    override fun configureTitleBar(setting: ToolbarConfig) {
        setting.showTitle = true
        setting.title = LanguageUtil.getString(R.string.setting)
        setting.navigationIcon = NavigationIcon.BACK
    }

    lateinit var recyclerView: RecyclerView
    /**
     * Four groups in fixed order: account safety, conversation plus new message alerts, five
     * general rows, and logout. The click indices and the hard-coded indices in syncSwitchState
     * and refreshPhoneIdentify depend on this order.
     */
    lateinit var groups: List<ItemList>
    var adapter: ContactsAdapter? = null

    override fun initViews() {
        recyclerView = findViewById(R.id.setting_recyclerview) as RecyclerView
    }

    override fun setupViews() {

        groups = arrayOf(
                ItemList().addTextItem(LanguageUtil.getString(R.string.account_safety)),
                ItemList().addTextItem(LanguageUtil.getString(R.string.conversation_setting)).addTextItem(LanguageUtil.getString(R.string.new_msg_notification)),
                ItemList().addTextItem(LanguageUtil.getString(R.string.language)).addTextItem(LanguageUtil.getString(R.string.server_setting))
                        .addTextItem(LanguageUtil.getString(R.string.clear_storage)).addTextItem(LanguageUtil.getAppNameWithString(LanguageUtil.getString(R.string.self_start_up_guide)))
                        .addTextItem(LanguageUtil.getString(R.string.phone_identify)),
                ItemList().addTagItem(LanguageUtil.getString(R.string.logout))
        ).filterNotNull()

        adapter = ContactsAdapter(this,groups)
        adapter?.setListener(object : OnItemClickListener {
            // group is the index in groups and position is the row inside it. For example, group
            // 2, position 3 is the self start-up guide. Indices with no branch do nothing.
            override fun onItemClick(view: View, group: Int, position: Int) {
                when (group) {
                    0 -> ActivityLauncher.openAccountSafety(activity)
                    1 -> when (position) {
                        0 -> ActivityLauncher.openSessionSetting(activity)
                        1 -> ActivityLauncher.openMessageAlertSetting(activity)
                    }
                    2 -> when (position) {
                        0 -> ActivityLauncher.openLanguageSelect(activity)
                        1 -> ActivityLauncher.openServerSetting(activity)
                        2 -> ActivityLauncher.openFileCacheClear(activity)
                        3 -> ActivityLauncher.openSelfStartGuide(activity)
                        4 -> ActivityLauncher.openPhoneIdentify(activity)
                    }
                    3 -> showLogoutDialog()
                }
            }
        })

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(this))
        recyclerView.adapter = adapter
    }

    /**
     * Both calls read groups, which is lateinit, so setupViews must already have run or the access
     * throws.
     */
    override fun onViewsReady() {
        syncSwitchState()
        refreshPhoneIdentify()
    }

    /**
     * Asks the device model whether it has pending entries and shows or hides the divider on the
     * single account safety row accordingly. The result is applied through a task posted to the
     * main thread, since adapter notifications must run on the UI thread.
     */
    private fun syncSwitchState() {
        AppContext.instance.getModelManager().deviceModel.hasPendingEntries(ResultCallback<Boolean> { result ->

            TaskExecutors.mainThread().execute(object : Task() {
                override fun run() {
                    val item = groups[0].getItem(0)
                    item.showDivider = result
                    adapter?.notifyDataSetChanged()
                }
            })
        })
    }

    /**
     * Row groups[2].items[4] is the phone identify row. Its divider is shown only while
     * appModel.isPhoneIdentify() returns false.
     */
    private fun refreshPhoneIdentify() {
        groups[2].items[4].showDivider = !AppContext.instance.getModelManager().appModel.isPhoneIdentify()
        adapter?.notifyDataSetChanged()
    }

    private fun showLogoutDialog() {
        val dialog = CountdownDialog(YouduApp.getCurrentActivity())
        dialog.setText(LanguageUtil.getString(R.string.logout_prompt))
                .setPositiveText(LanguageUtil.getString(R.string.determine))
                .setNegativeText(LanguageUtil.getString(R.string.cancel))
                .setHighlightColor(ContextCompat.getColor(this, R.color.red))
                .setHighlightPositive(true)
                .setListener(object : OnButtonClickListener {
                    // Button names are compared with the localized texts passed above. Only the
                    // confirm text starts logout, and any other button just closes the dialog.
                    override fun onClick(buttonName: String) {
                        dialog.dismiss()
                        if (buttonName == LanguageUtil.getString(R.string.determine)) {
                            LogUtils.info("confirm logout")
                            doLogout()
                        }
                    }
                })
                .show()
    }

    /**
     * Created on first logout and reused afterwards. It is also the sign in onLogout that this
     * screen started the logout.
     */
    private var progressDialog: LoadingDialog? = null

    private fun doLogout() {
        if (progressDialog == null) {
            progressDialog = LoadingDialog(this)
            // Cancel is disabled so the user cannot dismiss the wait while logout is running.
            progressDialog!!.disableCancel()
        }
        progressDialog!!.show(LanguageUtil.getString(R.string.logining_out))
        // The outcome does not come back here but through the onLogoutResult notification handled
        // below.
        SettingsModel.getInstance().logout()
    }

    /**
     * Navigates to the login screen only if this activity showed the progress dialog. result is
     * not examined, so any outcome leads to the login screen.
     */
    @NotificationHandler(name = "onLogoutResult") private fun onLogout(result: Int) {
        if (progressDialog != null) {
            progressDialog!!.dismissIfShowing()
            ActivityLauncher.openLoginAsLogout(this)
        }
    }

    /**
     * Device list state may have changed, so the account safety divider is queried again.
     */
    @NotificationHandler(name = "setHasEnterDeviceList") internal fun onSetHasEnterDeviceList() {
        syncSwitchState()
    }

    @NotificationHandler(name = "VIEW_PHONE_IDENTIFY_NOTIFICATION") internal fun onViewPhoneIdentify() {
        refreshPhoneIdentify()
    }
}
