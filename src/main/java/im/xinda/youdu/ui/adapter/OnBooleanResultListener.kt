/*
 * Callback that receives a single success flag for an operation.
 */
package im.xinda.youdu.ui.adapter

interface OnBooleanResultListener {

    fun onResult(success: Boolean)
}
