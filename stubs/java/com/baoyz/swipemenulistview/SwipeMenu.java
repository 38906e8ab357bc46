// Stand-in for SwipeMenuListView's SwipeMenu: the menu of one row; c() = the row's view type,
// a(SwipeMenuItem) = add an entry.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    private final int viewType;
    final List<SwipeMenuItem> items = new ArrayList<>();

    SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    public int c() {
        return viewType;
    }

    public void a(SwipeMenuItem item) {
        items.add(item);
    }
}
