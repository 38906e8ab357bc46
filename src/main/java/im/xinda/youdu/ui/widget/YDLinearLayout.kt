/*
 * A LinearLayout that paints an optional solid fill and then a tiled text watermark behind its
 * children. setWaterMarkText stores the cut-down text and redraws the view. onDraw builds the
 * watermark bitmap the first time it is needed and tiles it over the canvas.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.LinearLayout
import im.xinda.youdu.graphics.ImagePresenter
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.CommonUiUtils

class YDLinearLayout : LinearLayout {
    private var backgroundColor: Int = 0
    private val paint: Paint
    private var waterMarkColor: Int = 0
    private var waterMark: String? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, style: Int) : super(context, attrs, style) {
        this.backgroundColor = 0
        this.paint = Paint()
        // Translucent: alpha 80 out of 255.
        this.waterMarkColor = Color.argb(80, 202, 214, 232)
        // Without a background a layout skips onDraw, where the watermark and the fill are drawn.
        setWillNotDraw(false)
    }

    fun setWaterMarkText(text: String?) {
        // A 0 color means no fill, so only the watermark is drawn.
        applyWaterMark(text, 0)
    }

    private fun applyWaterMark(text: String?, backgroundColor: Int) {
        this.backgroundColor = backgroundColor
        if (text == null) {
            this.waterMark = null
        } else {
            var mark: String = text
            // The text is first cut to 36 characters, then shortened one character at a time until
            // AppCommonUtils.getStringWidth reports at most 36.
            if (mark.length > 36) {
                mark = mark.substring(0, 36)
            }
            while (AppCommonUtils.getStringWidth(mark) > 36) {
                mark = mark.substring(0, mark.length - 1)
            }
            this.waterMark = mark
        }
        invalidate()
    }

    public override fun onDraw(canvas: Canvas) {

        if (this.backgroundColor != 0) {
            this.paint.color = this.backgroundColor
            canvas.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), this.paint)
        }
        if (this.waterMark != null) {
            // The bitmap is kept in the shared ImagePresenter.WaterMarker and built only while
            // that is null. A later text or canvas width therefore does not replace it here.
            if (ImagePresenter.WaterMarker == null) {
                ImagePresenter.WaterMarker = CommonUiUtils.createWaterMark(canvas.width, this.waterMark!!,
                        AppCommonUtils.spToPx(this.context, 13f).toFloat(), this.waterMarkColor)
            }

            CommonUiUtils.drawWaterMarkTiles(canvas, this.paint, 0, ImagePresenter.WaterMarker)
        }
        // The fill and the watermark are painted first, so the children appear on top of them.
        super.onDraw(canvas)
    }

    companion object
}
