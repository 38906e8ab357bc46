package im.xinda.youdu.ui.adapter.base

/**
 * Exposes a count for whatever holds a number of items.
 */
interface ItemCountable {
    val itemCount:Int
}
