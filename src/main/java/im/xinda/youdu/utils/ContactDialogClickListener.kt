/*
 * Handles the buttons of the dialog opened by CommonUiUtils.showContactDialog. On confirm it
 * formats each non-empty field the user filled in (getQq, mobile, email) as its own line. It sends
 * the result as one text message to the assistant session, and any other button does nothing.
 */
package im.xinda.youdu.utils

import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.ui.dialog.ContactDialog
import im.xinda.youdu.ui.dialog.OnButtonClickListener

internal class ContactDialogClickListener(private val dialog: ContactDialog) : OnButtonClickListener {
    override fun onClick(buttonName: String) {
        val determine: String? = ResourceUtils.getString(R.string.determine)
        // Buttons are told apart by label, so this must be the same localized determine string the
        // dialog shows.
        if (buttonName == determine) {
            val builder = StringBuilder()
            if (!StringUtils.isEmpty(dialog.getQq())) {
                builder.append(ResourceUtils.getString(R.string.fs_qq_number, dialog.getQq()))
            }
            if (!StringUtils.isEmpty(dialog.getMobile())) {
                // A newline is added only between lines, so a message with only mobile and email
                // is two lines with no leading break.
                if (builder.length > 0) builder.append('\n')
                builder.append(ResourceUtils.getString(R.string.fs_phone_num_is, dialog.getMobile()))
            }
            if (!StringUtils.isEmpty(dialog.getEmail())) {
                if (builder.length > 0) builder.append('\n')
                builder.append(
                    ResourceUtils.getString(
                        R.string.fs_email_address,
                        dialog.getEmail()
                    )
                )
            }
            if (builder.length > 0) {
                // The contact details go to the assistant session, where the request was made.
                val models = AppContext.instance.getModelManager()
                models.messageSender.sendText(models.assistantModel.sessionId, builder.toString())
            }
        }
    }
}
