/*
 * Lays out a row of equal-width tabs, each inflated with a title, an icon and unread badge views.
 * Each tab's view id is set to its item index, and selection, lookup and unread updates all find
 * tabs by that id. The two-argument constructor reads the text colour and text size from styled
 * attributes. setItems then builds the tabs and marks the first item's index as selected. A tab
 * click selects that tab and reports its id to the OnSelectedListener. updateUnread shows a number
 * badge, a plain dot or nothing, depending on the count, the tab index and a per-tab flag taken
 * from TabItem.isSelected.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.ui.Styleables;
import im.xinda.youdu.ui.app.YouduApp;

import java.util.List;

public class CustomIndicator extends LinearLayout {

    private OnSelectedListener listener;
    /**
     * Resolved once, when the class loads, from the application context.
     */
    private static final int DEFAULT_COLOR = ContextCompat.getColor(YouduApp.getAppContext(), R.color.logo_blue);
    private int textColor;
    /**
     * 1 means textColor holds a colour state list resource id; 0 means it holds a colour int.
     */
    private int colorIsStateList = 1;
    /**
     * Passed to TextView.setTextSize(float), which reads the value in sp.
     */
    private float textSize = 2;
    private Context mContext;
    /**
     * Maps a tab index to the flag given to addItem; updateUnread reads it, and a missing key
     * reads as false.
     */
    private SparseBooleanArray itemFlags = new SparseBooleanArray();
    private int initialIndex = 0;
    /**
     * Only used while tabs are built; selectItem does not update it.
     */
    private int selectedIndex;

    /**
     * Sets no context, orientation or attributes; addItem inflates with mContext, which only the
     * two-argument constructor sets.
     */
    public CustomIndicator(Context context) {
        super(context);
    }

    public CustomIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOrientation(LinearLayout.HORIZONTAL);
        TypedArray attributes = context.obtainStyledAttributes(attrs, Styleables.Styleable.CustomIndicatorStyle);
        final int indexCount = attributes.getIndexCount();
        for (int i = 0; i < indexCount; ++i) {
            int attr = attributes.getIndex(i);
            // Cases are attribute positions in the styleable array: 0 is read as a colour and 1 as
            // a float size.
            switch (attr) {
                case 0:
                    // getResourceId returns 0 when the value is a literal colour rather than a
                    // reference, so the code falls back to getColor and flags a plain colour.
                    textColor = attributes.getResourceId(0, 0);
                    if (textColor == 0) {
                        textColor = attributes.getColor(0, DEFAULT_COLOR);
                        colorIsStateList = 0;
                    }
                    break;
                case 1:
                    textSize = attributes.getFloat(1, 2);
                    break;
            }
        }
        attributes.recycle();
    }

    /**
     * A null or empty list throws. Tabs are appended, so a second call adds a second set. The
     * first item's index becomes the selected tab, whatever isSelected says.
     */
    public void setItems(List<TabItem> items) {
        if (items == null || items.size() == 0) {
            throw new NullPointerException("item count is 0");
        }
        selectedIndex = items.get(0).getIndex();
        for (TabItem item : items) {
            // The item's isSelected value is stored as the showUnread flag that updateUnread
            // checks.
            addItem(item.getIndex(), item.getType(), item.getLabel(), item.isSelected());
        }
    }

    private void addItem(int tag, int type, String text, boolean showUnread) {
        RelativeLayout itemView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.custom_indicator_item, null);
        TextView textView = (TextView) itemView.findViewById(R.id.indicator_item_title);
        textView.setText(text);
        if (colorIsStateList == 1) {
            textView.setTextColor(getResources().getColorStateList(textColor));
        } else {
            textView.setTextColor(textColor);
        }
        textView.setTextSize(textSize);
        ImageView iconView = (ImageView) itemView.findViewById(R.id.indicator_item_ico);
        // type is used directly as a drawable resource id.
        iconView.setImageResource(type);
        TextView unRead = (TextView) itemView.findViewById(R.id.indicator_item_un_read);
        unRead.setVisibility(GONE);
        itemFlags.put(tag, showUnread);
        // Weight 1 gives each tab an equal share of the width.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.weight = 1;
        addView(itemView, params);
        // The id doubles as the tab index for selectItem and findItemView, so indexes must be
        // distinct.
        itemView.setId(tag);
        if (selectedIndex == tag) {
            itemView.setSelected(true);
        } else {
            itemView.setSelected(false);
        }
        // The id is read at click time, so the listener receives the tab's index.
        itemView.setOnClickListener(v -> {
            selectItem(itemView.getId());
            if (listener != null) {
                listener.onSelected(itemView.getId());
            }
        });
    }

    /**
     * Exactly the tabs whose id equals index end up selected; an index with no tab deselects every
     * tab.
     */
    public void selectItem(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view.getId() == index) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }
        }
    }

    /**
     * The tag must belong to an existing tab. For tab 0 or 2 with the flag set, 5 shows "5" and
     * 150 shows three dots. Tab 1 with the flag set and 5 shows only the dot. A count of 0, or a
     * cleared flag, hides both.
     */
    public void updateUnread(int tag, int num) {
        RelativeLayout itemView = findItemView(tag);
        TextView unRead = (TextView) itemView.findViewById(R.id.indicator_item_un_read);
        ImageView unReadNoNumber = (ImageView) itemView.findViewById(R.id.indicator_item_unread_no_number);
        // Holds the flag stored for this tab by addItem.
        boolean ignored = itemFlags.get(tag);
        if ((tag == 0 || tag == 2) && num != 0 && ignored) {
            unReadNoNumber.setVisibility(View.GONE);
            unRead.setVisibility(View.VISIBLE);
            // Counts above 99 are replaced by three middle dots so the badge stays narrow.
            if (num > 99) {
                unRead.setText("\u00b7\u00b7\u00b7");
            } else {
                unRead.setText(num + "");
            }
        } else {
            unRead.setVisibility(GONE);
            unReadNoNumber.setVisibility(num != 0 && ignored ? VISIBLE : GONE);
        }
        // The latest count is stored on the tab under tag_first in every branch.
        itemView.setTag(R.id.tag_first, num);
    }

    /**
     * Returns the first child whose id matches, or null when no tab has that id.
     */
    private RelativeLayout findItemView(int tag) {
        RelativeLayout itemView = null;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof RelativeLayout) {
                if (view.getId() == tag) {
                    itemView = (RelativeLayout) view;
                    break;
                }
            }
        }
        return itemView;
    }

    public void setOnSelectedListener(OnSelectedListener l) {
        listener = l;
    }

    public interface OnSelectedListener {
        void onSelected(int which);
    }
}
