/*
 * Lists the client devices reported by the client model and lets the user mute mobile
 * notifications, open the file transfer session, or kick a device offline. setupContent asks the
 * model for the device list. onFetchClients, also driven by the FETCHACTIVECLIENTS notification,
 * passes that list to showClients, which shows a single-device panel for one entry, an
 * adapter-backed list for several, and closes the screen for none. Kicking shows a loading dialog,
 * and the outcome arrives later through kOnDeviceKickout, which removes the device from clients
 * and re-renders. The muted flag holds the settings model's message-remind value inverted and is
 * overwritten whenever kMsgRemindNotification reports back.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.tables.Session
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.ClientItem
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.ui.adapter.DeviceListAdapter
import im.xinda.youdu.ui.adapter.OnStringSelectListener
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.widget.LoadingDialog
import im.xinda.youdu.utils.CommonUiUtils
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.utils.ResultCallback

class ClientManagerActivity : BaseActivity(), View.OnClickListener {
    /**
     * Inverse of the settings model's message-remind flag; true means mobile notifications are
     * off.
     */
    private var muted = false
    private var clientAdapter: DeviceListAdapter? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var closeTV: TextView
    private lateinit var singleView: View
    private lateinit var multiView: View
    private var loadingDialog: LoadingDialog? = null
    /**
     * The list currently shown, null before the first load; onDeviceKickOut removes entries from
     * it by index.
     */
    private var clients: MutableList<ClientItem>? = null
    /**
     * Set just before finishing into the file transfer session so that finish() leaves out the
     * slide-down exit animation.
     */
    private var skipExitAnimation = false

    override fun readIntent(intent: Intent?): Boolean {
        return false
    }

    override fun getLayoutId(): Int = R.layout.activity_client_manage

    override fun configure(setting: BaseActivity.ToolbarConfig) {
        setting.visible = true
    }

    override fun findViews() {
        val window = window
        CommonUiUtils.setStatusBarColor(window, Color.WHITE)
        closeTV = findViewById(R.id.client_manage_close_text_view) as TextView
        recyclerView = findViewById(R.id.client_manage_recycler_view) as RecyclerView
        singleView = findViewById(R.id.client_manage_single_view)
        multiView = findViewById(R.id.client_manage_multi_view)
    }

    override fun setupContent() {
        // The result goes through the same path as a FETCHACTIVECLIENTS notification.
        AppContext.instance.getModelManager().clientModel.loadClients(false, object : ResultCallback<MutableList<ClientItem>> {
            override fun onResult(result: MutableList<ClientItem>) {
                onFetchClients(result)
            }
        })
        closeTV.setOnClickListener(this)
        // After this read, muted changes only through the mute toggle and kMsgRemindNotification.
        muted = !AppContext.instance.getModelManager().settingModel.isMsgRemind()
    }

    override fun playEnterAnimation() {
        overridePendingTransition(R.anim.in_from_bottom, R.anim.none_animation)
    }

    private fun showClients(clients: MutableList<ClientItem>?) {
        // An empty or null list leaves nothing to show, so the screen closes; onDeviceKickOut
        // relies on this when the last device is removed.
        if (clients == null || clients.isEmpty()) {
            finish()
            return
        }
        this.clients = clients
        // Exactly one of the two panels is visible: one entry uses the single panel, and two or
        // more use the list.
        multiView.visibility = if (clients.size > 1) View.VISIBLE else View.GONE
        singleView.visibility = if (clients.size == 1) View.VISIBLE else View.GONE
        if (clients.size == 1) {
            showSingleClient(clients[0])
        } else {
            // The adapter and layout manager are created once, and later calls swap in the new
            // list.
            if (clientAdapter == null) {
                clientAdapter = DeviceListAdapter(this, clients)
                recyclerView.layoutManager = LinearLayoutManager(this)
                recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
                recyclerView.adapter = clientAdapter
            } else {
                clientAdapter!!.setItems(clients)
                clientAdapter?.notifyDataChanged()
            }
            // The listener is replaced on each call so that it indexes the newest list; the
            // selected string is parsed as an index, so "2" kicks clients[2].
            clientAdapter!!.setListener(object : OnStringSelectListener {
                override fun onSelected(s: String) {
                    this@ClientManagerActivity.kickClient(clients[s.toInt()])
                }
            })
            // The list panel's mute and file-transfer buttons share onClick with the matching
            // buttons on the single panel.
            val openMsgNotificationView = findViewById(R.id.multi_client_mute_mobile_image_view) as ImageView
            val fileTransferView = findViewById(R.id.multi_client_file_transfer_image_view) as ImageView
            updateMuteIcons()
            openMsgNotificationView.setOnClickListener(this)
            fileTransferView.setOnClickListener(this)
        }
    }

    private val isMuted: Boolean
        get() = muted

    private fun showSingleClient(clientItem: ClientItem) {
        val deviceIconView = singleView.findViewById(R.id.single_client_icon_image_view) as ImageView
        val titleView = singleView.findViewById(R.id.single_client_title_text_view) as TextView
        val openMsgNotificationView = singleView.findViewById(R.id.single_client_mute_mobile_image_view) as ImageView
        val fileTransferView = singleView.findViewById(R.id.single_client_file_transfer_image_view) as ImageView
        val kickOutView = singleView.findViewById(R.id.single_client_kick_out_text_view) as TextView

        // Unknown client types fall back to the PC icon with a generic title.
        when (clientItem.clienType) {
            ClientItem.TYPE_MAC -> {
                deviceIconView.setImageResource(R.drawable.a12000_014)
                titleView.text = LanguageUtil.getString(R.string.mac_online)

            }
            ClientItem.TYPE_PC -> {
                deviceIconView.setImageResource(R.drawable.a12000_006)
                titleView.text = LanguageUtil.getString(R.string.windows_online)

            }
            ClientItem.TYPE_WEB -> {
                deviceIconView.setImageResource(R.drawable.a12000_007)
                titleView.text = LanguageUtil.getString(R.string.web_online)

            }
            ClientItem.TYPE_RTX -> {
                deviceIconView.setImageResource(R.drawable.a12000_013)
                titleView.text = LanguageUtil.getString(R.string.rtx_online)

            }
            else -> {
                deviceIconView.setImageResource(R.drawable.a12000_006)
                titleView.text = LanguageUtil.getString(R.string.unknown_device_online)

            }
        }
        updateMuteIcons()
        openMsgNotificationView.setOnClickListener(this)
        fileTransferView.setOnClickListener(this)
        kickOutView.setOnClickListener(this)
    }

    /**
     * The mute buttons on both panels are updated whichever panel is visible, so switching from
     * the list to the single panel after a kick shows the current state.
     */
    private fun updateMuteIcons() {
        val muteIcon = singleView.findViewById(R.id.single_client_mute_icon_image_view) as ImageView
        val openMsgNotificationView = singleView.findViewById(R.id.single_client_mute_mobile_image_view) as ImageView
        val isMuted = isMuted
        muteIcon.visibility = if (isMuted) View.VISIBLE else View.GONE
        openMsgNotificationView.setImageResource(if (isMuted) R.drawable.a12000_015 else R.drawable.a12000_016)

        val openNotifyView = findViewById(R.id.multi_client_mute_mobile_image_view) as ImageView
        openNotifyView.setImageResource(if (isMuted) R.drawable.a12000_015 else R.drawable.a12000_016)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.multi_client_file_transfer_image_view, R.id.single_client_file_transfer_image_view -> {
                openFileTransfer()
            }
            R.id.multi_client_mute_mobile_image_view, R.id.single_client_mute_mobile_image_view -> {
                // When the settings model reports the server as too old, only a toast shows and
                // muted is left unchanged.
                if (!AppContext.instance.getModelManager().settingModel.isServerVersionAtLeast300000()) {
                    this@ClientManagerActivity.showToast(LanguageUtil.getString(R.string.server_too_old_please_contact_admin_to_upgrade))
                } else {
                    // The icons flip before the model call, so the change shows at once;
                    // kMsgRemindNotification later sets muted to the value it reports.
                    muted = !muted
                    updateMuteIcons()
                    AppContext.instance.getModelManager().settingModel.setMsgRemind(!muted)
                }
            }
            // The kick-out button exists only on the single panel, which is shown only when
            // clients holds exactly one entry.
            R.id.single_client_kick_out_text_view -> kickClient(clients!![0])
            R.id.client_manage_close_text_view -> finish()
        }

    }

    private fun openFileTransfer() {
        AppContext.instance.getModelManager().sessionModel.recoverAppSession(Session.fileAssistantId, object : ResultCallback<Session> {
            override fun onResult(result: Session?) {
                if (result != null) {
                    // Set before finish() so that finish() skips the slide-down exit animation.
                    skipExitAnimation = true
                    ActivityLauncher.openAppSession(this@ClientManagerActivity, result.sessionId)
                    finish()
                } else {
                    showMessage(LanguageUtil.getString(R.string.failed_to_start_app_session), false)
                }
            }
        })
    }

    private fun kickClient(clientItem: ClientItem) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this)
        }

        // The dialog is dismissed only in onDeviceKickOut, when the model reports the kick result.
        loadingDialog!!.disableCancel()
        loadingDialog!!.show(LanguageUtil.getString(R.string.logining_out))
        AppContext.instance.getModelManager().clientModel.kickOutClient(clientItem)
    }

    @NotificationHandler(name = "kOnDeviceKickout")
    private fun onDeviceKickOut(deviceId: String?) {
        if (loadingDialog != null) {
            loadingDialog!!.dismissIfShowing()
        }

        // An empty device id signals a failed kick, so only an error message is shown.
        if (StringUtils.isEmpty(deviceId)) {
            showMessage(LanguageUtil.getString(R.string.failed_to_exit_try_again), false)
            return
        }

        if (clients != null) {
            // This is a linear search by deviceId; an id that is not in the list leaves the screen
            // as it is.
            var index = -1
            for (i in 0..clients!!.size - 1) {
                if (clients!![i].deviceId == deviceId) {
                    index = i
                    break
                }
            }
            if (index == -1) {
                return
            }

            clients!!.removeAt(index)

            // With 2 devices, kicking one leaves 1, so showClients switches to the single panel.
            // With 1 device, kicking it leaves 0 and showClients closes the screen. With 3 or
            // more, the list just drops the row.
            if (clients!!.size <= 1) {
                showClients(clients)
                return
            }
            if (clientAdapter != null) {
                clientAdapter!!.removeItem(index)
            }

        } else {
            // No list was ever loaded, so there is nothing to update and the screen closes.
            finish()
        }
    }

    @NotificationHandler(name = "FETCHACTIVECLIENTS")
    private fun onFetchClients(result: MutableList<ClientItem>) {
        // Only a change in count triggers a re-render; a list of the same length is not shown.
        if (clients != null) {
            if (result.size == clients!!.size) return
        }

        // A copy: the model drops a kicked client from its own list before the kick-out reaches
        // this screen, which then finds and removes the client itself.
        showClients(result.toMutableList())
    }

    @NotificationHandler(name = "kMsgRemindNotification")
    private fun onMsgRemindNotification(success: Boolean, msgRemind: Boolean) {
        // muted takes the reported value whether or not success is true.
        muted = !msgRemind
        updateMuteIcons()
        if (!success) {
            showMessage(LanguageUtil
                    .getString(R.string.fs_please_check_network,
                            LanguageUtil.getString(R.string.failed_to_setup)), false)
        }
    }

    override fun finish() {
        // Pairs with the slide-in-from-bottom entry animation unless skipExitAnimation is set.
        super.finish()
        if (!skipExitAnimation)
            overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom)
    }
}
