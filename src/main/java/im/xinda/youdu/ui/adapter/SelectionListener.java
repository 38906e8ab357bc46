/*
 * Queries and updates for a set of selected string codes, checked one by one.
 */
package im.xinda.youdu.ui.adapter;

import java.util.HashSet;

public interface SelectionListener {
    boolean isSelectable(String session);
    boolean isChecked(String code);
    boolean isSelected(String code);
    boolean onSelectionSet(HashSet<String> set);
    void clearSelection();
}
