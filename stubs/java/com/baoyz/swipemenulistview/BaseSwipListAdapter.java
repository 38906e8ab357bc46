// Stand-in for SwipeMenuListView's BaseSwipListAdapter: an adapter that says
// per row whether it can be swiped open (a(position), true unless overridden).
package com.baoyz.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {
    public boolean a(int position) {
        return true;
    }
}
