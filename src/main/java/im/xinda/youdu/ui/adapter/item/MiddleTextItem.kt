/*
 * Models a MiddleText-typed row that carries only its tag and is always built clickable.
 */
package im.xinda.youdu.ui.adapter.item

import im.xinda.youdu.ui.adapter.base.Item

class MiddleTextItem(tag: String) : Item(tag, true) {
	init {
		type = Type.MiddleText
	}
}
