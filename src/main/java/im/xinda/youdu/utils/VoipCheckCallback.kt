/*
 * Forwards the app id verification result to the caller's callback. On failure, it first shows the
 * fs_voip_app_id_invalid toast, formatted with 101, if the context is a BaseActivity that isn't
 * finishing.
 */
package im.xinda.youdu.utils

import android.content.Context
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.activities.BaseActivity

internal class VoipCheckCallback(private val context: Context, private val callback: ResultCallback<Boolean>) :
    ResultCallback<Boolean> {
    override fun onResult(b: Boolean) {
        if (!b && context is BaseActivity &&
            !(context as BaseActivity).isFinishing()
        ) {
            (context as BaseActivity)
                .showToast(
                    ResourceUtils.getString(
                        R.string.fs_voip_app_id_invalid,
                        101
                    )
                )
        }

        callback.onResult(b)
    }
}
