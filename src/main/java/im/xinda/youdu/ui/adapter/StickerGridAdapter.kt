/*
 * Feeds one page of a sticker grid, up to 8 stickers taken from the full list by pageId. Every
 * cell gets a 1-based grid id that is unique across pages, and that id minus one indexes stickers
 * for the cell's file id. The sticker at grid id 1 shows a fixed drawable with no background, and
 * every other sticker is loaded through ImageLoader.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.FileInfo
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.widget.StickerView

class StickerGridAdapter(
        private val context: Context,
        private val pageId: Int,
        private val stickers: List<FileInfo>) : BaseAdapter() {
    companion object {
        /**
         * Page 2, position 3 gives 2 * 8 + 3 + 1 = 20.
         */
        fun toGridId(pageId: Int, position: Int): Int {
            return pageId * 8 + position + 1
        }
    }

    override fun getItem(position: Int): Any? {
        // Returns the file id string, not the FileInfo, at the index for this page and position.
        return getFileIdAt(toGridId(pageId, position) - 1)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        // With 19 stickers, page 2 gets min(8, 19 - 16) = 3 cells.
        return Math.min(8, stickers.size - pageId * 8)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // A recycled convertView is reused, and it must be a StickerView for the cast to succeed.
        val view = convertView as StickerView? ?: StickerView(context)

        // The view id is set first because the next line uses it to pick the sticker.
        view.id = toGridId(pageId, position)
        view.fileId = stickers[view.id - 1].fileId
        // Only the first sticker of page 0 has grid id 1.
        if (view.id == 1) {
            val background = context.resources.getDrawable(R.color.none)
            view.setButtonBackgroundDrawable(background)
            view.setDrawable(context.resources.getDrawable(R.drawable.a12300_027))
        } else {
            val background = context.resources.getDrawable(
                    R.drawable.selector_express)
            view.setButtonBackgroundDrawable(background)
            ImageLoader.getInstance().loadImage(view, view.fileId, ImageLoader.Flag.Sticker)
        }

        return view
    }

    fun getFileIdAt(position: Int): String? {
        return stickers.get(position).fileId
    }
}
