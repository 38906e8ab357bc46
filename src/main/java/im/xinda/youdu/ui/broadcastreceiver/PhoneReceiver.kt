/*
 * Looks up a phone number among organisation users and shows or hides the identification window,
 * driven by outgoing-call broadcasts and telephony call-state changes. Any broadcast other than a
 * new outgoing call registers this instance's listener for call states. Ringing starts a lookup;
 * off-hook and other states hide the window. The companion fields are shared state:
 * isOutgoingCall, set from the broadcast, stops off-hook from hiding the window for a dialled
 * number, and isPendingLookup with lastLookupTime feed the delayed display in
 * PhoneNumberLookupCallback. Handlers run on the main thread, while the search runs on the global
 * executor.
 */
package im.xinda.youdu.ui.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.model.LoginServerSetting
import im.xinda.youdu.ui.service.IdentifyFloatWindow

class PhoneReceiver : BroadcastReceiver() {

    val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            super.onCallStateChanged(state, incomingNumber)
            LogUtils.info("onCallStateChanged, $state, ${incomingNumber?.length}")

            // State changes that arrive with a null or empty number are ignored, so they neither
            // hide the window nor reset isOutgoingCall.
            if (!StringUtils.isEmpty(incomingNumber)) {
                TaskExecutors.mainThread().execute(object : Task() {
                    override fun run() {
                        when (state) {
                            TelephonyManager.CALL_STATE_RINGING -> {
                                isOutgoingCall = false
                                // As for a dialled number: only when logged in with phone identification enabled.
                                if (LoginServerSetting.isAuthed() && AppContext.instance.modelManager.fileModel.isPhoneIdentify()) lookupPhoneNumber(incomingNumber)
                            }
                            // A dialled call also goes off-hook, and the flag keeps that call's
                            // window visible then.
                            TelephonyManager.CALL_STATE_OFFHOOK -> if (!isOutgoingCall) IdentifyFloatWindow.getInstance().hide()
                            else -> { isOutgoingCall = false; IdentifyFloatWindow.getInstance().hide() }
                        }
                    }
                })
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        LogUtils.info("onReceive, " + intent.action)

        if (Intent.ACTION_NEW_OUTGOING_CALL == intent.action) {
            val number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
            if (!StringUtils.isEmpty(number)) {
                isOutgoingCall = true
                LogUtils.info("call, " + number?.length)

                TaskExecutors.mainThread().execute(object : Task() {
                    override fun run() {

                        if (LoginServerSetting.isAuthed() && AppContext.instance.modelManager.fileModel.isPhoneIdentify()) {
                            lookupPhoneNumber(number)
                            IdentifyFloatWindow.getInstance().hide(5000)
                        }
                    }
                })
            }

        } else {
            TaskExecutors.mainThread().execute(object : Task() {
                override fun run() {
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                }
            })
        }
    }

    /**
     * Marks the lookup as pending and stamps its start time before the search is queued, so the
     * callback measures its 300 ms minimum from this point. The user search runs on the global
     * executor, and the callback posts its result back to the main thread. A null number does
     * nothing.
     */
    fun lookupPhoneNumber(number: String?) {
        if (number != null) {
            isPendingLookup = true
            lastLookupTime = System.currentTimeMillis()
            TaskExecutors.global().execute(object : Task() { override fun run() { PhoneNumberLookupCallback(number).onResult(AppContext.instance.dataManager.orgDao.searchUsersByPhone(number)) } })
        }
    }

    companion object {

        var isPendingLookup: Boolean = false
        var isIdentifyWindowShown: Boolean = false
        var isOutgoingCall: Boolean = false
        var lastLookupTime: Long = 0

    }
}
