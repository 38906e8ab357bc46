/*
 * Dialog button listener that resets the stored session background through the session store when
 * the pressed button's label equals the localized confirm string.
 */
package im.xinda.youdu.ui.activities

import im.xinda.youdu.fjnx.R
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.ui.dialog.OnButtonClickListener
import im.xinda.youdu.utils.LanguageUtil

class ConfirmClickListener : OnButtonClickListener {

    override fun onClick(buttonName: String) {
        if (LanguageUtil.getString(R.string.confirm) == buttonName) {
            AppContext.instance.getModelManager().sessionStore.resetBackground()
        }
    }
}
