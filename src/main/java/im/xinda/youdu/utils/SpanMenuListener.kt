/*
 * Carries out the item chosen in a span's ListDialog on content: dial, send SMS, copy, email, or
 * open a second menu to insert or edit a contact. Every click clears ChatAdapter2.menuShowing
 * first, so the next span tap is accepted. The params array supplies an optional user name and
 * user id for inserting a contact.
 */
package im.xinda.youdu.utils

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.adapter.ChatAdapter2
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.navigation.ActivityLauncher

internal class SpanMenuListener(
    private val menu: ListDialog,
    private val content: String,
    private val context: Context,
    private val params: Array<out String>
) : ListDialog.ItemClickListener {
    override fun onItemClick(item: String?) {
        ChatAdapter2.menuShowing = false
        // The "/out_side" item returns before the menu is dismissed or any action runs.
        if (item == "/out_side") {
            return
        }

        menu.dismiss()
        // Items are matched by their labels against the LoginUser constants that SpanStyleShower
        // put in the list.
        if (item == LoginUser.CALL) {
            val uri = Uri.parse("tel:" + content)
            val intent = Intent(Intent.ACTION_DIAL, uri)
            // ACTION_DIAL only fills in the dialer, so no call is placed. Unlike SMS and email, it
            // is started directly rather than through startActivityOrToast.
            context.startActivity(intent)
        } else if (item == LoginUser.SMS) {
            val uri = Uri.parse("smsto:" + content)
            val sms = Intent(Intent.ACTION_SENDTO, uri)
            ActivityLauncher.startActivityOrToast(
                context,
                sms,
                ResourceUtils.getString(R.string.no_sms_app)
            )
        } else if (item == LoginUser.COPY) {
            val cmb: ClipboardManager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cmb.setText(content)
            (context as BaseActivity).showToast(
                ResourceUtils.getString(R.string.copy_successfully),
                true
            )
        } else if (item == LoginUser.EMAIL) {
            val uri = Uri.parse("mailto:" + content)
            val email = Intent(Intent.ACTION_SENDTO, uri)
            ActivityLauncher.startActivityOrToast(
                context,
                email,
                ResourceUtils.getString(R.string.no_email_app)
            )
        } else if (item == LoginUser.MORE) {
            val menuMore: MutableList<String> = ArrayList()
            menuMore.add(LoginUser.INSERT_CONTACT)
            menuMore.add(LoginUser.EDIT_CONTACT)
            val menuInsert = ListDialog(context, menuMore)
            menuInsert.setItemClickListener(object : ListDialog.ItemClickListener {
                override fun onItemClick(item: String?) {
                    if (item == "/out_side") {
                        return
                    }

                    menu.dismiss()
                    var userName: String? = null
                    // A missing entry stays null. For example, a single param gives a user name
                    // with no user id.
                    if (params.size != 0) {
                        userName = params.get(0)
                    }
                    var userId: String? = null
                    if (params.size > 1) {
                        userId = params.get(1)
                    }
                    if (item == LoginUser.INSERT_CONTACT) {
                        ActivityLauncher.insertContact(context, userId, userName, content)
                    } else if (item == LoginUser.EDIT_CONTACT) {
                        // Editing passes only content; name and id are not used.
                        ActivityLauncher.editContact(context, null, null, content)
                    }
                }
            })
            menuInsert.show()
        }
    }
}
