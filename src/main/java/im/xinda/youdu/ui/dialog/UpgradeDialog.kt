/*
 * Builds a non-cancellable upgrade dialog from an icon, heading, content and button label. Chained
 * setters store these values and createContentView applies them, so every setter must run before
 * the view is created. The content is measured at a fixed width to size the main area between 100
 * dp and 220 dp, and whether it reaches that cap decides between a margin on the bottom line and
 * extra padding on the text. The button reports its label and the close icon reports "close", and
 * each then dismisses the dialog. rootView and buttonView are public lateinit properties and may
 * be read only after creation.
 */
package im.xinda.youdu.ui.dialog

import android.content.Context
import android.support.annotation.DrawableRes
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.utils.AppCommonUtils

class UpgradeDialog(context: Context) : BaseDialog(context) {
    lateinit var rootView: View
    lateinit var buttonView: TextView

    private lateinit var titleView3: TextView
    private lateinit var iconView: ImageView
    private lateinit var contentView: TextView
    private lateinit var closeView: ImageView
    private lateinit var mainLayout: RelativeLayout
    private lateinit var bottomLineView: View

    private var title3: String? = null
    private var content: String? = null
    private var buttonText: String? = null
    private var iconRes: Int = -1

    init {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun setPositiveText(positiveText: String?): BaseDialog {
        return this
    }

    override fun setNegativeText(negativeText: String?): BaseDialog {
        return this
    }

    override fun createContentView(): View {
        rootView = View.inflate(context, R.layout.dialog_upgrade, null)

        titleView3 = rootView.findViewById(R.id.dialog_upgrade_title)
        contentView = rootView.findViewById(R.id.dialog_upgrade_content)
        closeView = rootView.findViewById(R.id.dialog_upgrade_close)
        iconView = rootView.findViewById(R.id.dialog_upgrade_icon)
        buttonView = rootView.findViewById(R.id.dialog_upgrade_button)
        mainLayout = rootView.findViewById(R.id.dialog_upgrade_main_rl)
        bottomLineView = rootView.findViewById(R.id.dialog_upgrade_bottom_line)

        buttonView.setOnClickListener {
            listener?.onClick(buttonText.orEmpty())
            dismiss()
        }
        closeView.setOnClickListener {
            listener?.onClick("close")
            dismiss()
        }

        buttonView.text = buttonText
        contentView.text = content

        // Measures the text at exactly 224 dp wide with unlimited height, so measuredHeight is its
        // wrapped height before the padding set below.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(AppCommonUtils.dpToPx(context, 224f), View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        contentView.measure(widthSpec, heightSpec)
        val params = mainLayout.layoutParams as RelativeLayout.LayoutParams
        val minHeight = AppCommonUtils.dpToPx(context, 100f)
        // The height is clamped to 100–220 dp. Text measuring 60 dp gives 100 dp, 150 dp stays 150
        // dp, and 300 dp is capped at 220 dp.
        params.height = Math.max(minHeight, Math.min(contentView.measuredHeight, AppCommonUtils.dpToPx(context, 220f)))
        // Below the cap only the bottom line gets a 9 dp top margin. At or above it, the text gets
        // 10 dp top and 8 dp bottom padding instead.
        if (contentView.measuredHeight < AppCommonUtils.dpToPx(context, 220f)) {
            val layoutParams = bottomLineView.layoutParams as RelativeLayout.LayoutParams
            layoutParams.setMargins(0, AppCommonUtils.dpToPx(context, 9f), 0, 0)
        } else {
            contentView.setPadding(0, AppCommonUtils.dpToPx(context, 10f), 0, AppCommonUtils.dpToPx(context, 8f))
        }
        // iconRes starts at -1, which is not a drawable id, so setIconRes must be called first.
        iconView.setImageDrawable(context.resources.getDrawable(iconRes))
        titleView3.text = title3

        return rootView
    }

    fun setIconRes(@DrawableRes iconRes: Int): UpgradeDialog {
        this.iconRes = iconRes
        return this
    }

    override fun setHeading(heading: String?): UpgradeDialog {
        this.title3 = heading
        return this
    }

    fun setContent(content: String?): UpgradeDialog {
        this.content = content
        return this
    }

    fun setButtonText(buttonText: String?): UpgradeDialog {
        this.buttonText = buttonText
        return this
    }
}
