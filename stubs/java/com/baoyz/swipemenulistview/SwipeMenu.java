// Stand-in for SwipeMenuListView's SwipeMenu: the menu of one row; getViewType() = the row's view
// type, addMenuItem(SwipeMenuItem) = add an entry.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    private final int viewType;
    final List<SwipeMenuItem> items = new ArrayList<>();

    SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}
