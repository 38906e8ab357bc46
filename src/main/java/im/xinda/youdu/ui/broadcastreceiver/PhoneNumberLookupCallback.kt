package im.xinda.youdu.ui.broadcastreceiver

import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.ui.service.IdentifyFloatWindow
import im.xinda.youdu.utils.ResultCallback

/**
 * Shows a match no sooner than 300 ms after the lookup started. A result after 120 ms waits 180
 * ms; one after 400 ms waits 0.
 * No match (a null list) goes to the window too, which logs the miss.
 */
internal class PhoneNumberLookupCallback internal constructor(private val number: String) : ResultCallback<List<UserInfo>> {

    override fun onResult(users: List<UserInfo>?) {
        if (PhoneReceiver.isPendingLookup) {
            TaskExecutors.mainThread().postDelayed(object : Task() {
                override fun run() {
                    // Checked again after the delay, since the flag may have changed meanwhile.
                    if (PhoneReceiver.isPendingLookup) {
                        IdentifyFloatWindow.getInstance().onPhoneMatch(number, users)
                    }
                }
            }, Math.max(300 - (System.currentTimeMillis() - PhoneReceiver.lastLookupTime), 0L))
        }
    }
}
