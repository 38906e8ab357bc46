/*
 * Called when a refresh starts; it receives the callback through which to report completion.
 */
package im.xinda.youdu.ui.widget

interface OnRefreshBeginListener {
    fun onRefreshBegin(refreshDoneCallback: RefreshCallback)
}
