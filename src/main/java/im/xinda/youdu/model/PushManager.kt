/*
 * Picks a vendor push service by Build.MANUFACTURER, compared case-insensitively with huawei,
 * xiaomi and meizu; any other maker gets no vendor push. initVendorPush registers with the vendor
 * service, and startVendorPush has the matching receiver upload its token. initHuaweiSdk starts
 * the Huawei agent and registers a callback with the activity tracker. Each activity the tracker
 * delivers triggers an HMS connect, and a successful connect requests a token only while
 * HuaweiBroadcastReceiver.tokenReported is false. A failed connect clears that flag, so a later
 * success asks for the token again.
 */
package im.xinda.youdu.model

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import com.huawei.android.hms.agent.HMSAgent
import com.huawei.android.hms.agent.common.handler.ConnectHandler
import com.huawei.android.hms.agent.push.handler.GetTokenHandler
import com.huawei.hms.support.api.push.TokenResult
import com.xiaomi.mipush.sdk.MiPushClient
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.broadcastreceiver.HuaweiBroadcastReceiver
import im.xinda.youdu.broadcastreceiver.MeizuBroadcastReceiver
import im.xinda.youdu.broadcastreceiver.XiaomiBroadcastReceiver
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.utils.ResultCallback

object PushManager
{
    // Takes the application context from AppContext instead of a parameter, so callers need no
    // context at hand.
    fun startVendorPush() {
        val context = AppContext.instance.getContext()

        val manufacturer = Build.MANUFACTURER
        when {
            "huawei".equals(manufacturer, true) -> {
                HuaweiBroadcastReceiver.uploadHuaweiToken(context)
            }
            "xiaomi".equals(manufacturer, true) -> {
                XiaomiBroadcastReceiver.uploadXiaomiToken(context)
            }
            "meizu".equals(manufacturer, true) -> {
                MeizuBroadcastReceiver.uploadMeizuToken(context)
            }
        }
    }

    fun initVendorPush(context: Context) {
        val manufacturer = Build.MANUFACTURER
        when {
            "huawei".equals(manufacturer, true) -> {
                HuaweiBroadcastReceiver.initPushService(context)
            }
            "xiaomi".equals(manufacturer, true) -> {
                MiPushClient.f(context)
                XiaomiBroadcastReceiver.registerMiPush(context)
            }
            "meizu".equals(manufacturer, true) -> {
                MeizuBroadcastReceiver.registerMeizuPush(context)
            }
        }
    }

    @Synchronized
    fun initHuaweiSdk(context: Context) {
        // The cast throws ClassCastException unless the context passed in is the Application
        // itself.
        HMSAgent.init(context as Application)
        AppContext.instance.getActivityTracker().addCallback(HuaweiConnector)
    }

    private object HuaweiConnector : ResultCallback<Activity> {
        override fun onResult(activity: Activity?) {
            // Runs on each activity the tracker reports, so connect can be attempted many times;
            // the handler below decides whether a token is still needed.
            HMSAgent.connect(activity, ConnectResultHandler)
        }

        private object ConnectResultHandler : ConnectHandler {
            override fun onConnect(code: Int) {
                // Code 0 means connected, and a token is fetched only if none has been reported
                // yet.
                if (code == 0) {
                    if (!HuaweiBroadcastReceiver.tokenReported) {
                        HMSAgent.Push.getToken(TokenResultLogger)
                    }
                } else {
                    HuaweiBroadcastReceiver.tokenReported = false
                    LogUtils.info("Huawei push connect failed, code:" + code)
                }
            }

            private object TokenResultLogger : GetTokenHandler {
                override fun onResult(code: Int, result: TokenResult?) {
                    // Only a null result is logged; non-null results produce no log here.
                    if (result == null) {
                        LogUtils.info("Huawei push getToken, code::$code,$result")
                    }
                }
            }
        }
    }
}
