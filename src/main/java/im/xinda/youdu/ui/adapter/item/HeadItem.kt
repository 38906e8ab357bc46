/*
 * Models a Head-typed row for group gid, with a tag and clickability chosen by the caller.
 */
package im.xinda.youdu.ui.adapter.item

import im.xinda.youdu.ui.adapter.base.Item

class HeadItem(tag: String, val gid: Long, clickable: Boolean = true) : Item(tag, clickable) {
	init {
		type = Type.Head
	}
}
