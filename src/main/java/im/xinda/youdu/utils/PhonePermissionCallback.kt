/*
 * On the next activity YouduApp delivers, tells the user that caller identification was switched
 * off for lack of the permissions named in message. The dialog is made non-cancelable, and
 * goto_setting opens the phone identify screen through the stored context. The callback removes
 * itself after showing, so the dialog appears once.
 */
package im.xinda.youdu.utils

import android.app.Activity
import android.content.Context
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.dialog.AlertDialogBuilder
import im.xinda.youdu.ui.dialog.OnButtonClickListener
import im.xinda.youdu.ui.navigation.ActivityLauncher

internal class PhonePermissionCallback(private val message: String?, private val context: Context) :
    ResultCallback<Activity> {
    override fun onResult(activity: Activity) {
        val dialog = AlertDialogBuilder(activity)
            .setContent(
                ResourceUtils.getString(
                    R.string.fs2_on_resume_phone_identify_fail_tip,
                    ResourceUtils.getAppName(),
                    message
                )
            )
            .setNegativeText(ResourceUtils.getString(R.string.caller_identification_is_close))
            .setPositiveText(ResourceUtils.getString(R.string.goto_setting)).setListener(object : OnButtonClickListener {
                override fun onClick(buttonName: String) {
                    // The button is recognized by its label text.
                    if (buttonName == ResourceUtils.getString(R.string.goto_setting)) {
                        ActivityLauncher.openPhoneIdentify(context)
                    }
                }
            })
        dialog.setCancelable(false)
        dialog.show()

        YouduApp.removeCallback(this)
    }
}
