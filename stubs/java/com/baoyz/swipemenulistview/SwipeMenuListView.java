// Stand-in for SwipeMenuListView: a ListView whose rows open a menu of buttons when swiped to the left.
// Each row is wrapped with the menu the SwipeMenuCreator fills for the row's view type; a left swipe on
// a row (that BaseSwipListAdapter.getSwipEnableByPosition(position) allows) shows its menu and closes
// any other, a right swipe or a touch elsewhere closes it, and a tap on an entry calls the click
// listener with the row's adapter position, the menu and the entry's index (the menu closes unless the
// listener answers true). smoothCloseMenu() closes the open menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SwipeMenuListView extends ListView {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private Row openRow;
    private Row touchRow;
    private float downX;
    private float downY;
    private boolean swiping;
    private final int touchSlop;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** Closes the open menu, if any. */
    public void smoothCloseMenu() {
        if (openRow != null) {
            // This hides the menu at once by setting it GONE. The library's smoothCloseMenu
            // instead scrolls the menu shut with an animation.
            openRow.close();
            openRow = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        }
        return super.onInterceptTouchEvent(ev) || swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                }
                if (swiping) {
                    if (dx < 0 && touchRow != null && touchRow.swipeable()) {
                        if (openRow != touchRow) {
                            smoothCloseMenu();
                            // The whole menu appears at once when the swipe starts, rather than
                            // sliding out with the finger as it does in the library.
                            touchRow.open();
                            openRow = touchRow;
                        }
                    } else if (dx > 0 && openRow != null) {
                        smoothCloseMenu();
                    }
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        int position = pointToPosition((int) downX, (int) downY);
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        touchRow = child instanceof Row ? (Row) child : null;
        if (openRow != null && touchRow != openRow) {
            smoothCloseMenu();
        }
    }

    /** A row: the adapter's view with the menu beside it (hidden until opened). */
    private final class Row extends LinearLayout {
        final View content;
        final LinearLayout menuView;
        final SwipeMenu menu;
        final int viewType;
        int position;
        ListAdapter inner;

        Row(Context context, View content, SwipeMenu menu, int viewType) {
            super(context);
            this.content = content;
            this.menu = menu;
            this.viewType = viewType;
            setOrientation(HORIZONTAL);
            addView(content, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            menuView = new LinearLayout(context);
            menuView.setOrientation(HORIZONTAL);
            for (int i = 0; i < menu.items.size(); i++) {
                menuView.addView(itemView(context, menu.items.get(i), i),
                        new LayoutParams(menu.items.get(i).width, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            menuView.setVisibility(GONE);
            addView(menuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        private View itemView(Context context, SwipeMenuItem item, final int index) {
            TextView view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setText(item.title);
            view.setTextColor(item.titleColor);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
            if (item.background != null) {
                view.setBackground(item.background);
            }
            view.setOnClickListener(v -> {
                boolean keepOpen = menuItemClickListener != null && menuItemClickListener.onMenuItemClick(position, menu, index);
                if (!keepOpen) {
                    SwipeMenuListView.this.smoothCloseMenu();
                }
            });
            return view;
        }

        boolean swipeable() {
            return !menu.items.isEmpty() && (!(inner instanceof BaseSwipListAdapter) || ((BaseSwipListAdapter) inner).getSwipEnableByPosition(position));
        }

        void open() {
            menuView.setVisibility(VISIBLE);
        }

        void close() {
            menuView.setVisibility(GONE);
        }
    }

    /** Wraps the app's adapter so that each row carries its swipe menu. */
    private final class MenuAdapter extends BaseAdapter {
        private final ListAdapter inner;

        MenuAdapter(ListAdapter inner) {
            this.inner = inner;
        }

        @Override public int getCount() { return inner.getCount(); }
        @Override public Object getItem(int position) { return inner.getItem(position); }
        @Override public long getItemId(int position) { return inner.getItemId(position); }
        @Override public boolean hasStableIds() { return inner.hasStableIds(); }
        @Override public int getItemViewType(int position) { return inner.getItemViewType(position); }
        @Override public int getViewTypeCount() { return inner.getViewTypeCount(); }
        @Override public boolean areAllItemsEnabled() { return inner.areAllItemsEnabled(); }
        @Override public boolean isEnabled(int position) { return inner.isEnabled(position); }
        @Override public void registerDataSetObserver(DataSetObserver observer) { inner.registerDataSetObserver(observer); }
        @Override public void unregisterDataSetObserver(DataSetObserver observer) { inner.unregisterDataSetObserver(observer); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = inner.getItemViewType(position);
            Row row = convertView instanceof Row && ((Row) convertView).viewType == viewType ? (Row) convertView : null;
            View content = inner.getView(position, row != null ? row.content : null, parent);
            if (row == null || row.content != content) {
                SwipeMenu menu = new SwipeMenu(viewType);
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new Row(parent.getContext(), content, menu, viewType);
            }
            if (row == openRow && row.position != position) {
                SwipeMenuListView.this.smoothCloseMenu();
            }
            row.position = position;
            row.inner = inner;
            return row;
        }
    }
}
