/*
 * Shows a three-column grid of background images from resource ids and marks the one at
 * selectedPosition. Tapping a cell passes its position, as a string, to itemClickListener. The
 * adapter never changes selectedPosition itself, so the caller must update it and refresh.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.widget.RoundedImageView
import im.xinda.youdu.utils.AppCommonUtils

class BackgroundPickerAdapter(private val context: Context, private val backgroundResIds: List<Int>?, var selectedPosition: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var itemClickListener: OnStringSelectListener? = null

    // Java-style setters, as the screens call them.
    @JvmName("assignItemClickListener")
    fun setItemClickListener(listener: OnStringSelectListener?) {
        // The JvmName on this function avoids a clash with the setter Kotlin generates for
        // itemClickListener, which has the same JVM signature; Java sees this function as
        // assignItemClickListener.
        this.itemClickListener = listener
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val padding = AppCommonUtils.dpToPx(context, 6f)
        // For example, with a 1080px screen and 18px padding, width is 1062 / 3 = 354. Height is
        // 336 * 1920 / 1080 = 597 in integer division, which gives a 354 x 615 cell.
        val width = (AppCommonUtils.getScreenWidth(context) - padding) / 3
        // Three columns, each keeping a 1080x1920 portrait ratio
        val height = (width - padding) * 1920 / 1080
        val view = LayoutInflater.from(context).inflate(R.layout.default_background_item, viewGroup, false)
        // Each cell is one padding taller than its image height.
        view.layoutParams = RecyclerView.LayoutParams(width, height + padding)
        return BackgroundViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (backgroundResIds != null) backgroundResIds.size else 0
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is BackgroundViewHolder) {
            viewHolder.imageView.setImageResource(backgroundResIds!![position])
            // Only the cell at selectedPosition shows the marker, so a selection change needs a
            // rebind to move it.
            viewHolder.selectView.visibility = if (position == selectedPosition) View.VISIBLE else View.GONE
            // The click handler reads the position back from this tag.
            viewHolder.itemView.tag = position
            viewHolder.itemView.setOnClickListener { v ->
                if (itemClickListener != null) {
                    itemClickListener!!.onSelected(v.tag.toString())
                }
            }
        }
    }


    /**
     * Looks up the image and the selection marker once per inflated cell; the image view must be a
     * RoundedImageView for the cast to succeed.
     */
    class BackgroundViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: RoundedImageView

        val selectView: View

        init {
            imageView = itemView.findViewById<View>(R.id.default_background_image_view) as RoundedImageView
            selectView = itemView.findViewById(R.id.default_background_select_view)
        }
    }
}
