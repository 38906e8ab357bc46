/*
 * Inflates the client_item layout and looks up its container, icon and label once, when the holder
 * is built. A missing id or a view of another type throws at that point.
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

class ClientItemHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    companion object factory {

        fun create(context: Context, parent: ViewGroup): ClientItemHolder {
            // Passing parent without attaching gives the view the parent's layout params;
            // RecyclerView adds it to the list itself.
            val view = LayoutInflater.from(context).inflate(R.layout.client_item, parent, false)
            return ClientItemHolder(view)
        }

    }

    val container: LinearLayout = view.findViewById<View>(R.id.client_item_ll) as LinearLayout

    val iconView: ImageView = view.findViewById<View>(R.id.client_item_icon_image_view) as ImageView

    val labelView: TextView = view.findViewById<View>(R.id.client_item_text_view) as TextView

}
