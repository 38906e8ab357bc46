/*
 * Callback that dialogs use to report a click as a button name string.
 */
package im.xinda.youdu.ui.dialog

fun interface OnButtonClickListener {
    fun onClick(buttonName: String)
}
