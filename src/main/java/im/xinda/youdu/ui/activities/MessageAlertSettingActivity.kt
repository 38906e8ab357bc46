/*
 * Shows four notification switches in two groups and keeps each switch, a local flag and the
 * setting model in step. initViews reads the flags from the setting model. The click listener then
 * maps group and child positions onto the setter methods, and each setter updates its flag, checks
 * the switch item and writes the value back. The show-content and silent-mode setters also accept
 * an explicit value. That lets the notification handlers restore a switch, redraw the list and
 * show a hint when a change is reported as failed.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.item.SwitchItem
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.utils.LanguageUtil

class MessageAlertSettingActivity : BaseActivity() {

    lateinit var recyclerView: RecyclerView

    /**
     * These cached copies of the model settings must match the switch items, because the toggles
     * derive each new value from the flag and not from the item.
     */
    private var showContentOn: Boolean = false
    private var soundOn: Boolean = false
    private var vibrationOn: Boolean = false
    private var soundOrVibrationFlag: Boolean = false
    lateinit var groups: List<ItemList>
    private var adapter: ContactsAdapter? = null

    private val activity: MessageAlertSettingActivity = this

    public override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_setting
    }

    override fun setupToolbar(setting: ToolbarConfig) {
        setting.showBack = true
        setting.title = LanguageUtil.getString(R.string.new_msg_notification)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun findViews() {
        recyclerView = findViewById<View>(R.id.setting_recyclerview) as RecyclerView
    }

    override fun initViews() {
        showContentOn = AppContext.instance.getModelManager().settingModel.isShowContentEnabled()
        soundOn = AppContext.instance.getModelManager().settingModel.isSoundEnabled()
        vibrationOn = AppContext.instance.getModelManager().settingModel.isVibrationEnabled()
        // The silent-mode flag comes from isSilentModeEnabled and backs the only switch in the
        // second group.
        soundOrVibrationFlag = AppContext.instance.getModelManager().settingModel.isSilentModeEnabled()

        // Group order and item order fix the positions used by both the click listener and the
        // notification handlers; for example, groups[0] item 2 is the content display switch.
        // Reordering items here breaks both.
        this.groups = listOf(
                ItemList().addButtonItem(LanguageUtil.getString(R.string.sound), soundOn)
                        .addButtonItem(LanguageUtil.getString(R.string.vibration), vibrationOn)
                        .addButtonItem(LanguageUtil.getString(R.string.system_notification_content_display), showContentOn),
                ItemList().addButtonItem(LanguageUtil.getString(R.string.silent_mode), soundOrVibrationFlag)
                        .setTips(LanguageUtil.getString(R.string.when_silent_mode_on_no_sound_or_vibration_notificaiton)))

        this.adapter = ContactsAdapter(this, groups)
        this.adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, groupPosition: Int, childPosition: Int) {
                val item = groups[groupPosition].getButtonItem(childPosition);
                // Positions not listed below return without touching any flag, item or setting.
                when (groupPosition) {
                    0 -> when (childPosition) {
                        0 -> toggleSound(item)
                        1 -> toggleVibration(item)
                        2 -> setShowContentEnabled(item)
                        else -> return
                    }
                    1 -> setSilentMode(item)
                    else -> return
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(this))
        recyclerView.adapter = adapter
    }

    override fun loadData() {
    }

    // Puts the switch back to the given state and reports the failed change
    @NotificationHandler(name = "kGlobalShowContent")
    private fun onGlobalShowContent(preference: Boolean) {
        // For example, preference true means turning the switch off failed, so the switch goes
        // back on and the turn-off failure text is shown. The restored value is also written to
        // the setting model again.
        setShowContentEnabled(groups[0].getButtonItem(2), preference)
        adapter?.notifyDataSetChanged()
        showHint(LanguageUtil.getString(R.string.fs_please_check_network, if (preference) LanguageUtil.getString(R.string.failed_to_turn_off_notification) else LanguageUtil.getString(R.string.failed_to_turn_on_notificaiton)), false)
    }

    // Puts the switch back to the given state and reports the failed change
    @NotificationHandler(name = "kGlobalSlient")
    private fun onGlobalSlient(preference: Boolean) {
        // This works like the content handler but for silent mode: the restored value goes back to
        // the model, and the hint names the direction that failed.
        setSilentMode(groups[1].getButtonItem(0), preference)
        adapter?.notifyDataSetChanged()
        showHint(LanguageUtil.getString(R.string.fs_please_check_network, if (preference) LanguageUtil.getString(R.string.failed_to_turn_off_silent_mode) else LanguageUtil.getString(R.string.failed_to_turn_on_silent_mode)), false)

    }

    fun toggleSound(item: SwitchItem) {
        // The new value is the negated flag, so the switch and the model stay in sync only while
        // nothing else changes the item's checked state.
        soundOn = !soundOn
        item.isChecked = soundOn
        AppContext.instance.getModelManager().settingModel.setSoundEnabled(soundOn)
    }

    fun toggleVibration(item: SwitchItem) {
        vibrationOn = !vibrationOn
        item.isChecked = vibrationOn
        AppContext.instance.getModelManager().settingModel.setVibrationEnabled(vibrationOn)
    }

    /**
     * A click passes only the item, so the default flips the current flag; handlers pass the value
     * to restore instead.
     */
    fun setShowContentEnabled(item: SwitchItem, enabled: Boolean = !showContentOn) {
        showContentOn = enabled
        item.isChecked = showContentOn
        AppContext.instance.getModelManager().settingModel.setShowContentEnabled(showContentOn)
    }

    fun setSilentMode(item: SwitchItem, soundOrVibration: Boolean = !soundOrVibrationFlag) {
        soundOrVibrationFlag = soundOrVibration
        item.isChecked = soundOrVibrationFlag
        AppContext.instance.getModelManager().settingModel.setSilentModeEnabled(soundOrVibrationFlag)
    }
}
