/*
 * Shows the account and security screen. It has a read-only group with the buin, display name and
 * phone, a row for changing the password, and a group for the device list and offline password.
 * initData fetches the current user's record and builds the lateinit groups. refreshData and the
 * notification handlers later address those groups by fixed positions, so they must not run before
 * initData. They change row text and flags in place and then redraw through notifyDataSetChanged
 * on the shared adapter.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.model.SettingsModel
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.item.TextItem
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.utils.ResultCallback

class AccountSafetyActivity : BaseActivity() {
    val self = this

    lateinit var recyclerView: RecyclerView
    var adapter: ContactsAdapter? = null
        private set

    /**
     * Positions are 0 for account info, 1 for the password change, and 2 for devices followed by
     * the offline password. The click handler and refresh methods address rows by these numbers.
     */
    lateinit var groups: List<ItemList>

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun getLayoutId(): Int = R.layout.activity_setting

    override fun setupSettings(setting: ToolbarConfig) {
        setting.enabled = true
        setting.title = LanguageUtil.getString(R.string.account_safety)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun initViews() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun initData() {
        // The returned value fills the rows right away; the callback passed here is empty, so
        // anything delivered to it is dropped.
        val userInfo = AppContext.instance.getModelManager().orgModel.getUser(SettingsModel.getGid(), object : ResultCallback<UserInfo> {
            override fun onResult(t: UserInfo?) {

            }

        })
        groups = arrayListOf(
                ItemList()
                        .addItem(TextItem.TextItemBuilder(LanguageUtil.getString(R.string.buin_str))
                                .setText(AppContext.instance.getModelManager().accountModel.getBuin().toString())
                                .setClickable(false)
                                .build())
                        .addItem(TextItem.TextItemBuilder(LanguageUtil.getString(R.string.account))
                                .setText(MessageUtils.getDisplayName(userInfo))
                                .setClickable(false)
                                .build())
                        .addItem(TextItem.TextItemBuilder(LanguageUtil.getString(R.string.phone_num))
                                .setText(if (userInfo.mobile != null) userInfo.mobile else "")
                                .setClickable(false)
                                .build())
                ,
                ItemList()
                        .addTextItem(LanguageUtil.getString(R.string.modify_psw))
                ,
                ItemList()
                        .addTextItem(LanguageUtil.getString(R.string.devices_list))
                        .addTextItem(LanguageUtil.getString(R.string.safety_psw_setting))
        )


        adapter = ContactsAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, group: Int, index: Int) {
                // Group 0 has no branch, so taps on the read-only account rows do nothing.
                when (group) {
                    1 -> {
                        val item = AppContext.instance.getModelManager().settingModel.getModifyPasswordConfig()
                        // A null config counts as no restriction and opens the password screen. A
                        // config with isEnable false shows its tip instead, or the default
                        // no-permission text when the tip is empty.
                        if (null != item && !item.isEnable) {
                            showTip(if (StringUtils.isEmpty(item.tip)) LanguageUtil.getString(R.string.no_permission_to_modify_psw) else item.tip, false)
                        } else {
                            ActivityLauncher.openModifyPassword(self)
                        }
                    }

                    2 -> when (index) {
                        0 -> ActivityLauncher.openDevices(self)
                        1 -> ActivityLauncher.openOfflinePasswordSetting(self)
                    }
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(this))
        recyclerView.adapter = adapter

    }

    /**
     * Runs the same update paths that the two notifications trigger, so the divider state and the
     * offline-password text are current after a refresh.
     */
    override fun refreshData() {
        refreshSafetySwitch()
        onNewOfflinePassword()


    }

    @NotificationHandler(name = "setHasEnterDeviceList")
    internal fun onSetHasEnterDeviceList() {
        refreshSafetySwitch()
    }

    @NotificationHandler(name = "kNewOfflinePassword")
    private fun onNewOfflinePassword() {
        val psw = AppContext.instance.getModelManager().getDataManager().storage.offlinePassword
        // Group 2, row 1 shows the not-set-up text when no offline password is stored, and an
        // empty string otherwise.
        groups[2].getTextItem(1).setText(if (StringUtils.isEmpty(psw)) LanguageUtil.getString(R.string.not_setup) else "")
        adapter?.notifyDataSetChanged()
    }

    private fun refreshSafetySwitch() {
        // The pending-entries answer only controls showDivider on the devices row at group 2,
        // index 0.
        AppContext.instance.getModelManager().clientModel.hasPendingEntries(object : ResultCallback<Boolean> {
            override fun onResult(result: Boolean) {
                // Update the list on the main thread
                TaskExecutors.mainThread().execute(object : Task() {
                    override fun run() {
                        groups[2].getItem(0).showDivider = result
                        adapter?.notifyDataSetChanged()
                    }
                })
            }

        })
    }
}
