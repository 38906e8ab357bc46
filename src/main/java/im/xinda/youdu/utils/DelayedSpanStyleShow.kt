/*
 * When YouduApp delivers an activity, shows the deferred span action on it, then unregisters
 * itself so it runs only once.
 */
package im.xinda.youdu.utils

import android.app.Activity
import im.xinda.youdu.ui.app.YouduApp

internal class DelayedSpanStyleShow(
    private val type: Int, private val flag: Boolean, private val content: String,
    private val isVerify: Boolean, private val parms: Array<out String>
) : ResultCallback<Activity> {
    override fun onResult(activity: Activity) {
        SpanStyleShower.showSpan(activity, type, flag, content, isVerify, *parms)
        YouduApp.removeCallback(this)
    }
}
