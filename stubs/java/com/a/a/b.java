// Stand-in for SwipeMenuListView's SwipeMenu (obfuscated; the app never writes its class name, b is
// this stand-in's): the menu of one row; c() = the row's view type, a(e) = add an entry.
package com.a.a;

import java.util.ArrayList;
import java.util.List;

public class b {
    private final int viewType;
    final List<e> items = new ArrayList<>();

    b(int viewType) {
        this.viewType = viewType;
    }

    public int c() {
        return viewType;
    }

    public void a(e item) {
        items.add(item);
    }
}
