/*
 * Shows a dialog that offers phone-identification settings or closing. Before dismissing, it
 * reports the choice to the listener as one of the two companion constants. Cancelling is disabled
 * for back presses and outside touches, so the setting text and the close icon are the only ways
 * to close it. The positive and negative text setters have no effect.
 */
package im.xinda.youdu.ui.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import im.xinda.youdu.fjnx.R

class PhoneIdentifyDialog(context: Context) : BaseDialog(context), View.OnClickListener {

    init {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    private var settingView: TextView? = null
    private var closeView: ImageView? = null

    /**
     * The listener is called before dismiss, so it still runs while the dialog is showing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.dialog_phone_identify_setting_textview -> {
                listener?.onClick(CHOICE_PHONE_IDENTIFY_SETTING)
                dismiss()
            }
            R.id.dialog_phone_identify_close_imageview -> {
                listener?.onClick(CHOICE_PHONE_IDENTIFY_CANCEL)
                dismiss()
            }
        }
    }

    override fun createContentView(): View {
        val view = View.inflate(context, R.layout.dialog_phone_identify, null)
        settingView = view.findViewById(R.id.dialog_phone_identify_setting_textview)
        closeView = view.findViewById(R.id.dialog_phone_identify_close_imageview)
        settingView!!.setOnClickListener(this)
        closeView!!.setOnClickListener(this)

        return view
    }

    override fun setPositiveText(positiveText: String?): BaseDialog {
        return this
    }

    override fun setNegativeText(negativeText: String?): BaseDialog {
        return this
    }

    companion object {

        /**
         * These are the names passed to OnButtonClickListener.onClick, and listeners compare
         * against them to tell the two choices apart.
         */
        const val CHOICE_PHONE_IDENTIFY_SETTING = "PhoneIdentifySetting"
        const val CHOICE_PHONE_IDENTIFY_CANCEL = "PhoneIdentifyCancel"
    }

}
