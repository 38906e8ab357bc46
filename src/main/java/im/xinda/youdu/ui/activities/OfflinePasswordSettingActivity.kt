/*
 * Shows the offline password switch and a modify entry, with their state taken from the stored
 * offline password. loadData and the kNewOfflinePassword notification both call
 * refreshPasswordState, which reads the stored password. It checks the switch and enables the
 * modify item only when that password is non-empty. Tapping the switch with no password opens
 * password creation. With a password set, a background task queries the security API and posts the
 * result to the main thread, where showTurnOffDialog either offers to clear the password or says
 * it cannot be turned off.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.dialog.CountdownDialog
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.utils.ResultCallback

class OfflinePasswordSettingActivity : BaseActivity() {

    lateinit var recyclerView: RecyclerView
    lateinit var groups: List<ItemList>
    var adapter: ContactsAdapter? = null
        private set

    val activity: OfflinePasswordSettingActivity = this

    /**
     * This stays empty until refreshPasswordState runs, and the click handler treats empty as no
     * password set.
     */
    var offlinePassword: String = ""
        private set

    public override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    override fun setupToolbar(setting: ToolbarConfig) {
        setting.showBack = true
        setting.title = LanguageUtil.getString(R.string.safety_psw_setting)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViews() {
        recyclerView = findViewById<View>(R.id.setting_recyclerview) as RecyclerView
    }

    override fun initViews() {
        // Group 0 holds only the switch and group 1 only the modify item; refreshPasswordState and
        // the click handler rely on these positions.
        groups = listOf(
                ItemList().addButtonItem(LanguageUtil.getString(R.string.safety_psw))
                        .setTips(LanguageUtil.getString(R.string.after_setting_up_you_need_to_fill_in_psw_to_login)),
                ItemList().addTextItem(LanguageUtil.getString(R.string.modify_safety_psw)))

        adapter = ContactsAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, groupPosition: Int, childPosition: Int) {

                when (groupPosition) {
                    0 -> {
                        // The child position is ignored because group 0 contains a single switch.
                        if (StringUtils.isEmpty(offlinePassword)) {
                            ActivityLauncher.openCreatePsw(activity, 1)
                        } else {
                            // The security API is queried off the main thread, and the dialog is
                            // then shown back on the main thread.
                            TaskExecutors.global().execute(object : Task() {
                                override fun run() {
                                    val enable = AppContext.instance.getModelManager().getDataManager().securityApi.isOfflinePasswordEnabled
                                    TaskExecutors.mainThread().execute(object : Task() {
                                        override fun run() {
                                            showTurnOffDialog(enable)
                                        }
                                    })
                                }
                            })
                        }
                    }
                    1 -> ActivityLauncher.openCreatePsw(activity, 3)
                }
                adapter?.notifyDataSetChanged()
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(this))
        recyclerView.adapter = adapter
    }

    override fun loadData() {
        refreshPasswordState()
    }

    fun refreshPasswordState() {
        this.offlinePassword = AppContext.instance.getModelManager().getDataManager().storage.offlinePassword
        val enabled = !StringUtils.isEmpty(this.offlinePassword)
        groups[0].getButtonItem(0).isChecked = enabled
        // The modify item's enabled state follows the switch: both are true only when a non-empty
        // password is stored.
        groups[1].getItem(0).isEnabled = enabled
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "kNewOfflinePassword")
    private fun onNewOfflinePassword() {
        refreshPasswordState()
    }

    fun showTurnOffDialog(canDispose: Boolean) {
        val dialog = CountdownDialog(this)
        // When isOfflinePasswordEnabled returned false, confirming clears the stored password
        // through ClearCodeConfirmListener, while cancel does nothing. When it returned true, only
        // a confirm button is shown with no listener, so the password stays.
        if (!canDispose) {
            dialog.setMessage(LanguageUtil.getString(R.string.turn_off_safety_code_results_in_code_clearing))
                    .setPositiveText(LanguageUtil.getString(R.string.determine))
                    .setNegativeText(LanguageUtil.getString(R.string.cancel))
                    .setListener(ClearCodeConfirmListener())
                    .show()
        } else {
            dialog.setMessage(LanguageUtil.getString(R.string.unable_to_turn_off_due_to_safety_policy))
                    .setPositiveText(LanguageUtil.getString(R.string.determine))
                    .setListener(null)
                    .show()
        }
    }
}
