/*
 * Clears the stored offline password only when the clicked dialog button's label equals the
 * localized confirm text; any other button does nothing.
 */
package im.xinda.youdu.ui.activities

import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.dialog.OnButtonClickListener
import im.xinda.youdu.utils.LanguageUtil

class ClearCodeConfirmListener : OnButtonClickListener {
    override fun onClick(buttonName: String) {
        if (LanguageUtil.getString(R.string.determine) == buttonName) {
            AppContext.instance.getModelManager().getDataManager().storage.clearOfflinePassword()
        }
    }
}
