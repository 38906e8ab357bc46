/*
 * Lets a caller replace the default check on whether a downward pull may start a refresh.
 */
package im.xinda.youdu.ui.widget

interface OnCheckCanPullDownListener {
    fun canPullDown(): Boolean
}
