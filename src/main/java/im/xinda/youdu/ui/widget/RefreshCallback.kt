/*
 * Reports the end of a refresh and whether it succeeded, so the pull header can show the result.
 */
package im.xinda.youdu.ui.widget

interface RefreshCallback {
    fun onRefreshDone(success: Boolean)
}
