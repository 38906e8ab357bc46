/*
 * Callbacks for long and double clicks on an item view.
 */
package im.xinda.youdu.ui.adapter.base

import android.view.View

interface ItemGestureListener {

    fun onItemLongClick(view: View): Boolean

    fun onItemDoubleClick(view: View): Boolean
}
