package im.xinda.youdu.ui.adapter.base

/**
 * Exposes a count for whatever holds a number of items. Holders give it as getItemCount or
 * getViewType; either one answers both.
 */
interface ItemCountable {
    fun getItemCount(): Int = getViewType()

    fun getViewType(): Int = 0
}
