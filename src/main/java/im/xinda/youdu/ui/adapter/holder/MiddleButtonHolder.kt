/*
 * Shows a single button row: create inflates the layout, the constructor caches the container,
 * label and progress bar, and bind copies a ButtonItem's tag, text color and background onto them.
 */
package im.xinda.youdu.ui.adapter.holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.adapter.item.ButtonItem
import im.xinda.youdu.ui.widget.YDProgressbar

class MiddleButtonHolder: RecyclerView.ViewHolder {
    val buttonLayout: View
    private val buttonText: TextView
    private val buttonProgress: YDProgressbar

    constructor(view: View): super(view) {
        buttonLayout = itemView.findViewById(R.id.middle_button_ll)
        buttonText = itemView.findViewById(R.id.middle_button_textview)
        buttonProgress = itemView.findViewById(R.id.middle_button_progressbar)
    }

    /**
     * Only the label, color and background change here, so anything else set on buttonLayout stays
     * on a recycled holder until a caller changes it through the public field.
     */
    fun bind(item: ButtonItem) {
        buttonText.setText(item.tag)
        buttonText.setTextColor(item.textColor)
        buttonLayout.setBackgroundResource(item.backgrounDrawableId)
    }

    companion object {
        fun create(context: Context, parent: ViewGroup): MiddleButtonHolder {
            return MiddleButtonHolder(LayoutInflater.from(context).inflate(R.layout.middle_button_item, parent, false))
        }
    }
}
