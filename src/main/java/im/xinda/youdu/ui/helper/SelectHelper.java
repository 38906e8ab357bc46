/*
 * Selection rules a picker screen gives to the lists and search results it hosts: the state of
 * an item and the select / deselect actions (true when the selection changed). Screens name the
 * methods in two ways (getSelectType / getKeyType, selectItem / addKeySelection, deselectItem /
 * deselectKey); each pair reaches the one a screen implements. isFixed and isSelected are
 * further names of the select and deselect actions.
 */
package im.xinda.youdu.ui.helper;

public interface SelectHelper<T> {

    enum Type {
        Selected, Fix, No
    }

    default Type getSelectType(T item) {
        return getKeyType(item);
    }

    default Type getKeyType(T item) {
        return Type.No;
    }

    default boolean selectItem(T item) {
        return addKeySelection(item);
    }

    default boolean addKeySelection(T item) {
        return false;
    }

    default boolean deselectItem(T item) {
        return deselectKey(item);
    }

    default boolean deselectKey(T item) {
        return false;
    }

    default boolean isSelected(T item) {
        return deselectItem(item);
    }

    default boolean isFixed(T item) {
        return selectItem(item);
    }
}
