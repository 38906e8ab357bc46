// Stand-in for SwipeMenuListView's BaseSwipListAdapter: an adapter that says per row whether it can
// be swiped open (getSwipEnableByPosition(position), true unless overridden).
package com.baoyz.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {
    public boolean getSwipEnableByPosition(int position) {
        return true;
    }
}
