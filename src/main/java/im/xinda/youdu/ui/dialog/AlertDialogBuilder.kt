/*
 * Builds a one-button dialog from a heading, content text and button label. The setters only store
 * these values, and createContentView applies them when it inflates the layout, so every setter
 * must run before the view is created. Clicking the button dismisses the dialog and reports the
 * label to the listener; the close icon dismisses it and reports an empty string.
 */
package im.xinda.youdu.ui.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.utils.StringUtils

class AlertDialogBuilder(context: Context) : BaseDialog(context) {

    private lateinit var buttonView: TextView
    private lateinit var titleView2: TextView
    private lateinit var contentView: TextView
    private lateinit var closeView: ImageView

    private var title2: String? = null
    private var content: String? = null
    private var buttonText: String = ""

    override fun setPositiveText(buttonName: String): BaseDialog {
        this.buttonText = buttonName
        return this
    }

    /**
     * There is no second button, so the negative text is dropped.
     */
    override fun setNegativeText(negativeText: String?): BaseDialog {
        return this
    }

    override fun createContentView(): View {
        val view = View.inflate(context, R.layout.dialog_emphasize_text, null)
        buttonView = view.findViewById(R.id.button)
        titleView2 = view.findViewById(R.id.title_textview)
        contentView = view.findViewById(R.id.content_textview)
        closeView = view.findViewById(R.id.close_imageview)
        titleView2.visibility = if (StringUtils.isEmpty(title2)) View.GONE else View.VISIBLE
        titleView2.text = title2
        contentView.text = content
        buttonView.text = buttonText
        buttonView.setOnClickListener {
            dismiss()
            listener?.onClick(buttonText)
        }
        closeView.setOnClickListener {
            dismiss()
            // buttonText defaults to empty, so unless a label was set, a close click and a button
            // click report the same value.
            listener?.onClick("")
        }
        return view
    }

    override fun setHeading(heading: String?): AlertDialogBuilder {
        this.title2 = heading
        return this
    }

    fun setMessage(message: String?): AlertDialogBuilder = setContent(message)

    fun setTitle(title: String?): AlertDialogBuilder = setHeading(title)

    /**
     * The dialog has one button; its label is the first name given.
     */
    fun setButtons(vararg names: String): AlertDialogBuilder {
        // With no names the label keeps its current value, which is empty by default; names after
        // the first are ignored.
        if (names.isNotEmpty()) {
            setPositiveText(names[0])
        }
        return this
    }

    fun setContent(content: String?): AlertDialogBuilder {
        this.content = content
        return this
    }
}
