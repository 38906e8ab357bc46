/*
 * Holds a row with a portrait, text and an optional highlight label. setHighlighted shows or hides
 * the label and narrows the text to make room. Through ItemCountable it reports 10dp in pixels,
 * computed once.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.adapter.base.ItemCountable
import im.xinda.youdu.ui.widget.HeadPortraitView
import im.xinda.youdu.utils.AppCommonUtils

/**
 * 图文混排类
 */
class ImageTextHolder(view: View) : ItemCountable, RecyclerView.ViewHolder(view) {

    val layout = view.findViewById(R.id.image_text_ll) as LinearLayout
    val headView = view.findViewById(R.id.image_text_headview) as HeadPortraitView
    val textView = view.findViewById(R.id.image_text_textview) as TextView
    private val highlightText = view.findViewById(R.id.highlight_textview) as TextView


    companion object {

        val spacing = AppCommonUtils.dpToPx(YouduApp.getAppContext(), 10f)

        fun create(context: Context, parent: ViewGroup): ImageTextHolder {
            return ImageTextHolder(LayoutInflater.from(context).inflate(R.layout.image_text_item, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return spacing
    }

    fun setHighlighted(highlighted: Boolean) {
        highlightText.visibility = if (highlighted) View.VISIBLE else View.GONE
        val screenWidth = AppCommonUtils.getScreenWidth(YouduApp.getAppContext())

        // Integer division steps the width by screen size: with a screen width of 1080, 1080/360
        // is 3, giving (3-1)*55+145 = 255, then converted from dp to pixels; below 360 the
        // quotient is 0, giving 90.
        val maxWidth = if (highlighted) (screenWidth / 360 - 1) * 55 + 145 else screenWidth
        textView.maxWidth = AppCommonUtils.dpToPx(YouduApp.getAppContext(), maxWidth.toFloat())
    }
}
