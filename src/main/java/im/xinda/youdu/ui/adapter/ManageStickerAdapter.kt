/*
 * Shows stickers as a checkable list. Tapping an item toggles its file id in selectedStickers,
 * redraws that item's checkbox and reports the id to listener. Because selection is kept by file
 * id rather than by position, it survives reordering. The caller changes stickerInfos itself and
 * calls moveSticker or removeStickerAt only to post the matching notifications.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.FileInfo
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.widget.StickerView
import java.util.HashSet

class ManageStickerAdapter(private val context: Context, val stickerInfos: MutableList<FileInfo>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    var listener: im.xinda.youdu.ui.adapter.OnStringSelectListener? = null

    // Java-style setters, as the screens call them.
    @JvmName("assignListener")
    fun setListener(listener: im.xinda.youdu.ui.adapter.OnStringSelectListener?) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh = StickerViewHolder(LayoutInflater.from(context).inflate(R.layout.manage_sticker_item, parent, false))
        return vh
    }

    override fun getItemCount(): Int = stickerInfos.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as StickerViewHolder
        val imageId = stickerInfos[position].fileId

        // The checkbox is always redrawn from selectedStickers, so a recycled holder never keeps
        // another item's state.
        updateCheckbox(vh.checkBox, selectedStickers.contains(imageId))
        vh.mainLayout.setOnClickListener(this)
        // The file id is stored in the tag as the String that onClick casts back.
        vh.mainLayout.tag = imageId

        ImageLoader.getInstance().loadImage(vh.stickerImageView, imageId, ImageLoader.Flag.Sticker)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.manage_sticker_main -> {
                val stickerId = view.tag as String
                if (selectedStickers.contains(stickerId)) {
                    selectedStickers.remove(stickerId)
                } else {
                    selectedStickers.add(stickerId)
                }
                // The tapped layout's own checkbox is looked up and redrawn directly, without
                // rebinding the row.
                updateCheckbox(view.findViewById(R.id.manage_sticker_checkbox), selectedStickers.contains(stickerId))

                // The listener hears the id after both selecting and deselecting, so it must read
                // selectedStickers to know which happened.
                listener?.onSelected(stickerId)
            }
        }
    }

    /**
     * A HashSet ignores duplicate taps' ids but keeps no order, so selectedStickerList returns a
     * new list in no defined order on each call.
     */
    val selectedStickers = HashSet<String>()
    val selectedStickerList: List<String>
        get() = selectedStickers.toList()

    /**
     * The screen moves the entry in stickerInfos itself; this only tells the list.
     */
    fun moveSticker(from: Int, to: Int) = notifyItemMoved(from, to)

    /**
     * The caller removes the entry from stickerInfos; selectedStickers is left unchanged.
     */
    fun removeStickerAt(position: Int) = notifyItemRemoved(position)

    private fun updateCheckbox(view: ImageView, selected: Boolean) {
        view.setImageDrawable(context.resources.getDrawable(if (!selected) R.drawable.checkbox_gallary else R.drawable.checkbox_click))
    }

    class StickerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val stickerImageView = itemView.findViewById<StickerView>(R.id.manage_sticker_imageview)
        val checkBox = itemView.findViewById<ImageView>(R.id.manage_sticker_checkbox)
        val mainLayout = itemView.findViewById<RelativeLayout>(R.id.manage_sticker_main)

        init {
            stickerImageView.setSelectable(false)
        }
    }
}
