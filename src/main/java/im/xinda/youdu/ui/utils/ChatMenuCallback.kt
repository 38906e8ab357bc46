/*
 * Reacts to the result of a permission request raised from the chat screen by choosing an action
 * from the request code. Code 3 starts a camera photo and code 8 opens the map location for the
 * current session. Codes 5 and 7 depend on the enabled flag, which setEnabled must set before the
 * result arrives: they switch ChatActivity2 voice input, or code 7 opens video capture.
 */
package im.xinda.youdu.ui.utils

import android.content.Context
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.activities.ChatActivity2
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.navigation.PermissionUtils
import im.xinda.youdu.ui.service.NotificationService

class ChatMenuCallback(private val context: Context) : PermissionUtils.PermissionCallback() {

    private var enabled = false

    override fun getActivity(): BaseActivity = YouduApp.getCurrentActivity() as BaseActivity

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun onRequestResult(requestCode: Int, granted: Boolean) {
        when (requestCode) {
            3 -> {
                // The timestamped name goes into the shared ChatActivity2.photoFileName before the
                // camera is launched. For example, at 1700 ms it becomes IMG_1700.jpg.
                ChatActivity2.photoFileName = "IMG_" + System.currentTimeMillis() + ".jpg"
                ActivityLauncher.takePhoto(context, ChatActivity2.photoFileName, 1)
            }
            5 ->
                if (enabled) {
                    (context as ChatActivity2).setVoiceInput(false)
                }
            7 ->
                if (enabled) {
                    (context as ChatActivity2).setVoiceInput(true)
                } else {
                    ActivityLauncher.openVideoCapture(context, 16)
                }
            8 -> ActivityLauncher.openMapLocation(context, NotificationService.currentSessionId)

        }

    }
}
