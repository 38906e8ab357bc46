/*
 * Models a button row with a tag, text colour, background drawable id and clickability, all fixed
 * at construction.
 */
package im.xinda.youdu.ui.adapter.item

import android.view.View
import im.xinda.youdu.ui.adapter.base.Item

class ButtonItem(tag: String, val textColor: Int, val backgrounDrawableId: Int, clickable: Boolean = true) : Item(tag, clickable) {
	val clickListener: View.OnClickListener? = null
}
