/*
 * Holds the views of one announcement row in a RecyclerView list. create inflates the row layout,
 * and the property initialisers then look up the main layout, tag, title, content and go views
 * once for each holder.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import im.xinda.youdu.fjnx.R

class AnnouncementHolder(private val view: View) : RecyclerView.ViewHolder(view) {

	companion object {
		/**
		 * Inflates with attachToRoot false, so the RecyclerView attaches the row itself while
		 * parent still supplies the layout params.
		 */
		fun create(context: Context, parent: ViewGroup): AnnouncementHolder =
			AnnouncementHolder(LayoutInflater.from(context).inflate(R.layout.list_announcement_item, parent, false))
	}

	val mainLayout: LinearLayout = view.findViewById(R.id.list_announcement_item_main_ll)
	val tagView: TextView = view.findViewById(R.id.list_announcement_tag_imageview)
	val titleView: TextView = view.findViewById(R.id.list_announcement_title_textview)
	val contentView: TextView = view.findViewById(R.id.list_announcement_content_textview)
	val goView: ImageView = view.findViewById(R.id.list_announcement_go_imageview)
}
