package im.xinda.youdu.utils

import android.content.Context
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.ui.adapter.ChatAdapter2
import im.xinda.youdu.ui.navigation.ActivityLauncher

object SpanStyleShower {
    fun showSpan(
        context: Context,
        type: Int,
        flag: Boolean,
        content: String,
        isVerify: Boolean,
        vararg params: String
    ) {
        val listBase: MutableList<String> = ArrayList<String>()
        when (type) {
            1 -> {
                ChatAdapter2.menuShowing = false
                if ("youdu://open_mobile" == content) {
                    CommonUiUtils.showContactDialog(context)
                    return
                }
                ChatAdapter2.selectionLocked = true
                ActivityLauncher.openAccountChat(
                    context,
                    AppCommonUtils.ensureHttpScheme(content),
                    isVerify
                )
                return
            }

            2 -> {
                listBase.add(LoginUser.COPY)
                listBase.add(LoginUser.CALL)
                listBase.add(LoginUser.MORE)
            }

            3 -> {
                listBase.add(LoginUser.COPY)
                listBase.add(LoginUser.CALL)
                listBase.add(LoginUser.SMS)
                listBase.add(LoginUser.MORE)
            }

            4 -> {
                listBase.add(LoginUser.COPY)
                listBase.add(LoginUser.EMAIL)
            }

            else -> {
                // An unknown type is logged and still falls through to showSpanMenu with an empty
                // item list.
                LogUtils.error("can't found span style error")
            }
        }
        CommonUiUtils.showSpanMenu(context, flag, content, listBase, *params)
    }
}
