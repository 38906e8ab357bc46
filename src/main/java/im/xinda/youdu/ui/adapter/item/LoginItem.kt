/*
 * Models a Login-typed row for gid with a connect flag, false by default.
 */
package im.xinda.youdu.ui.adapter.item

import im.xinda.youdu.ui.adapter.base.Item

class LoginItem(
	val gid: Long,
	val connect: Boolean = false,
	clickable: Boolean = true,
) : Item("", clickable) {

	init {
		type = Type.Login
	}
}
