/*
 * Callback receiving one string chosen in a list, such as a label or path.
 */
package im.xinda.youdu.ui.adapter;

public interface OnStringSelectListener {
    void onSelected(String selected);
}
