/*
 * Holds one removable text tag inflated from text_tag_item, exposing its label and close icon so
 * binding code can set the text and a close handler.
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

class TextTagHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Found with the other views but kept private, so only the text and close icon are reachable
     * from outside.
     */
    private val tagLayout: LinearLayout
    val textView: TextView
    val closeView: ImageView

    init {
        tagLayout = view.findViewById(R.id.text_tag_item_ll)
        textView = view.findViewById(R.id.text_tag_item_text)
        closeView = view.findViewById(R.id.text_tag_item_close)
    }

    companion object {
        fun create(context: Context, parent: ViewGroup): TextTagHolder {
            // Inflated against parent without attaching, so RecyclerView adds the view and
            // parent's layout params apply.
            val contentView = LayoutInflater.from(context).inflate(R.layout.text_tag_item, parent, false) as View
            return TextTagHolder(contentView)
        }
    }
}
