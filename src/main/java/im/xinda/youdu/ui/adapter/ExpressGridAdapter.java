/*
 * Fills one page of the emoji grid. Page n covers entries from n*20 onward in
 * EmojiTable.emojiItems and ends with one extra cell that shows the a12300_024 drawable. Each cell
 * is an ExpressionView that is told its page and cell index. Each emoji drawable is loaded once
 * per cell and cached in the drawables array.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.EmojiItem;
import im.xinda.youdu.ui.widget.ExpressionView;
import im.xinda.youdu.utils.EmojiTable;

public class ExpressGridAdapter extends BaseAdapter {
    private Context context;
    private int position;
    private int offset;

    private Drawable[] drawables;
    private EmojiItem[] items;
    private Drawable addIcon;

    public ExpressGridAdapter(Context context, int position) {
        this.context = context;
        this.position = position;
        // getCount runs before offset is assigned, so offset is still 0 here and the cache always
        // gets 21 slots, which is enough for any page.
        this.drawables = new Drawable[getCount()];
        this.addIcon = context.getResources().getDrawable(R.drawable.a12300_024);
        items = EmojiTable.emojiItems;
        offset = position * 20;
    }

    /**
     * For page 0, offset is 0, so min(20, 105) + 1 gives 21 cells. For page 5, offset is 100, so
     * min(20, 5) + 1 gives 5 emoji plus the extra cell.
     */
    @Override
    public int getCount() {
        // up to 20 emoji plus one trailing icon cell
        return Math.min(20, 105 - offset) + 1;
    }

    @Override
    public Object getItem(int position) {
        return items[offset + position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExpressionView viewHolder = null;
        if (convertView == null) {
            viewHolder = new ExpressionView(context);
            viewHolder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        } else {
            viewHolder = (ExpressionView) convertView;
        }
        viewHolder.setExpression(this.position, position);
        if (position == getCount() - 1) {
            viewHolder.setImageDrawable(addIcon);
        } else {
            // The cache is indexed by cell, not by emoji, which is valid because each adapter
            // serves a single page.
            if (drawables[position] == null) {
                drawables[position] = context.getResources().getDrawable(items[offset + position].resId);
            }
            viewHolder.setImageDrawable(drawables[position]);
        }
        return viewHolder;
    }
}
