/*
 * Callback that receives one selected string, which may be null.
 */
package im.xinda.youdu.ui.adapter

interface OnStringResultListener {

    fun onValueSelected(value: String?)

}
