/*
 * Lets the user turn two switches on and off for the contact given by the "gid" extra: the first
 * adds or removes them as a common contact, and the second turns online notices for them on or
 * off. setupContent reads each switch's starting state from a model. Each toggle updates the
 * switch's item and calls the matching model method. The annotated handlers then react to result
 * notifications for the same gid, showing a toast on failure and setting the switch back from
 * model state. groups and adapter are created in setupContent, so the handlers rely on it having
 * run first.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.widget.SwitchView
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.app.AppContext

class UserSettingActivity : BaseActivity() {
    /**
     * Lets the handlers compare an incoming gid with this screen's gid even where a parameter of
     * the same name shadows the property.
     */
    private val self: UserSettingActivity = this

    lateinit var recyclerView : RecyclerView
    /**
     * Index 0 holds the common-contact switch and index 1 the online-notice switch, each as button
     * item 0 of its group.
     */
    lateinit var groups : List<ItemList>

    var adapter: ContactsAdapter? = null
        private set

    var gid: Long = 0
        private set

    override fun parseIntent(intent: Intent): Boolean {
        gid = intent.getLongExtra("gid", 0)

        // Returns true when the extra is missing (default 0) or is 0.
        return gid == 0L
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun configureToolbar(setting: ToolbarConfig) {
        setting.visible = true
        setting.title = LanguageUtil.getString(R.string.setting)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun initViews() {
        recyclerView = findViewById(R.id.setting_recyclerview)
    }

    override fun setupContent() {
        // The first switch starts from MessageUtils.isBlockedById(gid), and the second starts from
        // whether the online model reports the user as online.
        groups = listOf(
            ItemList().addButtonItem(LanguageUtil.getString(R.string.common_contacts), R.drawable.a12300_047, MessageUtils.isBlockedById(gid)).setTips(LanguageUtil.getString(R.string.set_common_contact_tip)),
            ItemList().addButtonItem(LanguageUtil.getString(R.string.online_notice), R.drawable.a12300_048, AppContext.instance.getModelManager().onlineModel.isUserOnline(gid)).setTips(LanguageUtil.getString(R.string.set_online_notice_tip))
        )

        adapter = ContactsAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(sender: View, groupIndex: Int, index: Int) {
                when(groupIndex) {
                    0 -> {
                        // Reads the switch state after the toggle and stores it in the item, so
                        // the list shows the new state when it rebinds.
                        val needFreq = (sender as SwitchView).isChecked
                        groups[groupIndex].getButtonItem(index).setChecked(needFreq)

                        if (needFreq) {
                            AppContext.instance.getModelManager().appModel.addFreqUser(gid)
                        } else {
                            AppContext.instance.getModelManager().appModel.removeFreqUser(gid)
                        }
                    }
                    1 -> {
                        val add = (sender as SwitchView).isChecked
                        groups[groupIndex].getButtonItem(index).setChecked(add)

                        // The model answers through a "kUserOnlineListChanged" notification,
                        // handled in onUserOnlineListChanged.
                        if (add) {
                            AppContext.instance.getModelManager().onlineModel.setUserOnline(gid)
                        } else {
                            AppContext.instance.getModelManager().onlineModel.setUserOffline(gid)
                        }
                    }
                }
            }
        })

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration((DividerItemDecoration(this@UserSettingActivity)))
        recyclerView.adapter = adapter
    }

    override fun applyEnterAnimation() {
    }

    /**
     * This handler ignores results whose gid differs from this screen's gid; a matching result
     * triggers the refresh and toast.
     */
    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    fun addFreqUserCallback(gid: Long, result: Boolean) {
        if (gid != self.gid) return
        if (!result) {
            showToast(LanguageUtil.getString(R.string.fs_please_check_network, LanguageUtil.getString(R.string.failed_to_add_common_contact)), false)
        }

        // After 100 ms, success redraws from the stored item state, while failure reads the state
        // again from MessageUtils so the switch returns to the model's value.
        TaskExecutors.mainThread().postDelayed(object : Task() {

            override fun run() {
                if (result) {
                    adapter?.notifyDataChanged()
                } else {
                    refreshCommonContacts()
                }
            }

        }, 100)
    }

    /**
     * Mirrors addFreqUserCallback for removal: other gids are ignored, a failure shows a toast,
     * and a delayed task either redraws the list or resets the switch.
     */
    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    fun removeFreqUserCallback(gid: Long, result: Boolean) {
        if (gid != self.gid) return
        if (!result) {
            showToast(LanguageUtil.getString(R.string.fs_please_check_network, LanguageUtil.getString(R.string.failed_to_del_common_contact)), false)
        }

        TaskExecutors.mainThread().postDelayed(object : Task() {

            override fun run() {
                if (result) {
                    adapter?.notifyDataChanged()
                } else {
                    refreshCommonContacts()
                }
            }

        }, 100)
    }

    @NotificationHandler(name = "kUserOnlineListChanged")
    private fun onUserOnlineListChanged(uid: Long, result: Boolean) {
        // Acts only on a failed change for this screen's gid; successful changes need no
        // correction.
        if (gid == uid && !result) {
            val has = AppContext.instance.getModelManager().onlineModel.isUserOnline(uid)
            // Resets the switch to the state the model now reports, undoing the user's toggle.
            groups[1].getButtonItem(0).setChecked(has)
            adapter?.notifyDataChanged()

            // The message is chosen from the current state. If the user is not online now, adding
            // the notice failed; if they still are, cancelling it failed.
            showToast(LanguageUtil.getString(R.string.fs_please_check_network, if(!has) {
                LanguageUtil.getString(R.string.failed_to_add_online_notice)
            } else {
                LanguageUtil.getString(R.string.failed_to_cancel_online_notice)
            }), false)
        }
    }

    private fun refreshCommonContacts() {
        // Reads the first switch's state again from the same source setupContent used, then
        // redraws the list.
        groups[0].getButtonItem(0).setChecked(MessageUtils.isBlockedById(gid))
        adapter?.notifyDataChanged()
    }

    @NotificationHandler(name = "BaseActivity.CLOSE_ACTIVITY")
    private fun onClose(tag: String) {
        // Closes only when the broadcast tag matches this activity's tag, so other open screens
        // are left alone.
        if (tag == self.getActivityTag()) finish()
    }
}
