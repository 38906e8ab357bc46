// Stand-in for SwipeMenuListView's BaseSwipListAdapter (obfuscated com.a.a.a_2): an adapter that says
// per row whether it can be swiped open (a(position), true unless overridden).
package com.a.a;

import android.widget.BaseAdapter;

public abstract class a_2 extends BaseAdapter {
    public boolean a(int position) {
        return true;
    }
}
