/*
 * Click callback with the view, its position and its group index.
 */
package im.xinda.youdu.ui.adapter.base

import android.view.View

interface OnItemClickListener {
    fun onItemClick(view: View,pos:Int,group:Int)
}
