/*
 * Models a group announcement row whose tag is the localized group announcement string and whose
 * type is fixed to Announcement; create builds one and sets clickable, true by default.
 */
package im.xinda.youdu.ui.adapter.item

import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.adapter.base.Item
import im.xinda.youdu.utils.LanguageUtil

class AnnouncementItem(title: String?, content: String?) : Item(LanguageUtil.getString(R.string.group_announcement)) {

	init {
		type = Item.Type.Announcement
	}

	companion object {
		fun create(title: String?, content: String?, clickable: Boolean = true): AnnouncementItem =
			AnnouncementItem(title, content).also {
				it.clickable = clickable
			}
	}

	var title: String? = title

	var content: String? = content
}
