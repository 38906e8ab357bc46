/*
 * Shows a square sticker cell that wraps one AsyImageButton. Image loading passes straight to that
 * button through the ImageTarget methods. A selectable flag, set by setSelectable, decides whether
 * setButtonBackgroundDrawable may replace the button background.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.loader.ImageTarget

class StickerView : LinearLayout, ImageTarget {
    /**
     * Changed only by setSelectable. While false, setButtonBackgroundDrawable leaves the
     * background as it is.
     */
    private var enabled = true
    var img: AsyImageButton
    var fileId: String? = null
    private val context: Context?

    constructor(context: Context?) : this(context, null)

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context?, attrs: AttributeSet?, style: Int) : super(context, attrs, style) {
        this.context = context
        setGravity(Gravity.CENTER)
        LayoutInflater.from(context).inflate(R.layout.expression_custom, this)
        img = findViewById<AsyImageButton>(R.id.express_imageview)
    }

    /**
     * Same square measuring as the app tile: the width from the spec is used as an exact size in
     * both directions.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
                View.getDefaultSize(0, widthMeasureSpec),
                View.getDefaultSize(0, heightMeasureSpec)
        )

        val specSize = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY)
        super.onMeasure(specSize, specSize)
    }

    fun setButtonBackgroundDrawable(drawable: Drawable) {
        if (this.enabled) {
            this.img.background = drawable
        }
    }

    override fun getUri(): String {
        return this.img.uri
    }

    override fun setUri(uri:String?) {
        this.img.uri = uri
    }
    override fun setBitmap2(bitmap: Bitmap?, fromCache: Boolean) {
        this.img.setBitmap2(bitmap, fromCache)
    }

    override fun setDrawable(drawable: Drawable?) {
        this.img.setDrawable(drawable)
    }

    override fun setSelect(select: Boolean) {
        this.img.setSelect(select)
    }

    /**
     * In both cases the inner button is set non-clickable. A selectable cell gets the
     * selector_express background and any other cell gets R.color.none.
     */
    fun setSelectable(selectable: Boolean) {
        this.enabled = selectable
        this.img.isClickable = false

        this.img.background = ContextCompat.getDrawable(getContext(), if (selectable) R.drawable.selector_express else R.color.none)
    }
}
