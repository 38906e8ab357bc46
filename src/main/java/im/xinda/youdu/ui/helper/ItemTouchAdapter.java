/*
 * An adapter whose items can be moved by dragging (and dismissed by swiping).
 */
package im.xinda.youdu.ui.helper;

public interface ItemTouchAdapter {

    /**
     * true when the item was moved.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
