/*
 * Runs the action for a tapped link span and is also usable as a (View) -> Unit. Types 1 and 5
 * first hide the soft keyboard and wait 85 ms on the main thread. Type 5 then clears
 * ChatAdapter2.menuShowing and opens the vote whose id is content, which must parse as a Long.
 * Every other type goes to SafeSpanStyleShower with the heading on and flag passed as isVerify.
 */
package im.xinda.youdu.utils

import android.content.Context
import android.view.View
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.adapter.ChatAdapter2
import im.xinda.youdu.ui.navigation.ActivityLauncher

internal class SpanClickAction(
    private val type: Int,
    private val context: Context,
    private val sessionId: String?,
    private val content: String,
    private val flag: Boolean
) : (View) -> Unit {
    fun onWidgetClick(widget: View) {
        if (type == 1 || type == 5) {
            AppCommonUtils.hideSoftInput(context, widget)
            TaskExecutors.mainThread().postDelayed(object : Task() {
                override fun run() {
                    if (type == 5) {
                        ChatAdapter2.menuShowing = false
                        ActivityLauncher.openVote(context as BaseActivity, sessionId, content.toLong())
                    } else {
                        SafeSpanStyleShower.showSpanSafely(context, type, true, content, flag)
                    }
                }
            }, 85)
        } else {
            SafeSpanStyleShower.showSpanSafely(context, type, true, content, flag)
        }
    }

    override fun invoke(widget: View) {
        onWidgetClick(widget)
    }
}
