/*
 * Shows a span's action at once on a running activity. If the activity is finishing, it instead
 * queues a DelayedSpanStyleShow with YouduApp so the action runs on an activity delivered later.
 * context must be a BaseActivity, or the cast throws.
 */
package im.xinda.youdu.utils

import android.content.Context
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.app.YouduApp

object SafeSpanStyleShower {
    fun showSpanSafely(
        context: Context,
        type: Int,
        flag: Boolean,
        content: String,
        isVerify: Boolean,
        vararg parms: String
    ) {
        if ((context as BaseActivity).isFinishing()) {
            YouduApp.addCallback(
                DelayedSpanStyleShow(
                    type,
                    flag,
                    content,
                    isVerify,
                    parms
                )
            )
        } else {
            SpanStyleShower.showSpan(context, type, flag, content, isVerify, *parms)
        }
    }
}
