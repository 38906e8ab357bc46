/*
 * Shows an app tile: an icon, a title, an unread badge and an optional corner marker, inflated
 * from one layout. The view is always square, with its side taken from the measured width. Image
 * loading uses the ImageTarget methods, which all pass straight to the AppHeadImageView icon.
 * Callers set the title, the badge count, the marker type and the background after construction.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.loader.ImageTarget
import im.xinda.youdu.utils.AppCommonUtils

class AppItemView : FrameLayout, ImageTarget {
    var mainLl: RelativeLayout
    var shadowBG: View
    var icon: AppHeadImageView
    var text: TextView
    private val unreadView: TextView
    private val opImageView: ImageView

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, style: Int) : super(context, attrs, style) {
        LayoutInflater.from(context).inflate(R.layout.layout_app_item, this)
        mainLl = findViewById<RelativeLayout>(R.id.app_item_main_cl)
        shadowBG = findViewById<View>(R.id.app_item_main_background)
        icon = findViewById<AppHeadImageView>(R.id.app_item_icon_imageview)
        text = findViewById<TextView>(R.id.app_item_title_textview)
        unreadView = findViewById<TextView>(R.id.app_item_unread_imageview)
        opImageView = findViewById<ImageView>(R.id.app_item_op_imageview)
    }

    /**
     * Measures square: the width comes from the spec, falling back to 0, and the frame is then
     * measured with that width as an exact height too. For example, a 200 px width spec gives a
     * 200x200 view whatever the height spec says.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
                View.getDefaultSize(0, widthMeasureSpec),
                View.getDefaultSize(0, heightMeasureSpec)
        )

        val specSize = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY)
        super.onMeasure(specSize, specSize)
    }

    fun setTitle(title: String?) {
        text.text = title
    }

    /**
     * Changes the inner layout's params in place to a square of the given side. The new size
     * appears at the next layout pass.
     */
    fun setWidthAndHeight(width:Int){
        val params = mainLl.layoutParams
        (params as RelativeLayout.LayoutParams).height = width
        params.width = width
    }

    fun setItemBackground(id: Int) {
        mainLl.background = ContextCompat.getDrawable(context, id)
    }

    /**
     * A count of zero or less hides the badge. A count above 99 shows an ellipsis, so 150 becomes
     * "···" while 7 stays "7". The badge sits 5 dp from the top and 15 dp from the right.
     */
    fun setUnreadSize(size: Int) {
        unreadView.visibility = if (size > 0) View.VISIBLE else View.GONE
        unreadView.text = if (size > 99) "···" else size.toString()

        val dp5 = AppCommonUtils.dpToPx(context, 5f)
        val params = unreadView.layoutParams as RelativeLayout.LayoutParams
        params.setMargins(0, dp5, dp5 * 3, 0)
    }

    /**
     * None hides the marker. Add, Remove and Selected each show their own drawable at the same 5
     * dp / 15 dp offset as the badge.
     */
    fun setOpImageView(type: Type) {
        val dp5 = AppCommonUtils.dpToPx(context, 5f)
        val params = opImageView.layoutParams as RelativeLayout.LayoutParams
        params.setMargins(0, dp5, dp5 * 3, 0)

        opImageView.visibility = if (type == Type.None) View.GONE else View.VISIBLE

        when (type) {
            Type.Add -> opImageView.setImageResource(R.drawable.a16000_062)
            Type.Remove -> opImageView.setImageResource(R.drawable.a16000_004)
            Type.Selected -> opImageView.setImageResource(R.drawable.a16000_006)
            else -> {
            }
        }
    }

    /**
     * These overrides let the image loader treat the whole tile as the target while the icon view
     * holds the uri and the image.
     */
    override fun getUri(): String? {
        return icon.uri
    }

    override fun setUri(appId: String?) {
        icon.uri = appId
    }

    override fun setBitmap2(bitmap: Bitmap?, fromCache: Boolean) {
        icon.setBitmap2(bitmap, fromCache)
    }

    override fun setDrawable(drawable: Drawable?) {
        icon.setDrawable(drawable)
    }

    override fun setSelect(select: Boolean) {
        icon.setSelect(select)
    }

    enum class Type {
        None, Add, Remove, Selected
    }
}
