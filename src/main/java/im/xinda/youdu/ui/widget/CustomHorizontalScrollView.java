/*
 * Shows selected entries as a horizontally scrolling strip. Each entry is an inflated
 * avatar-and-name view tagged with its id as a string, held in one horizontal LinearLayout whose
 * last child is a delete button. addItem inserts before that button and counts up; removeItem and
 * removeItemByTag scan from the left and stop at the first child without a tag, which is the
 * button. Clicking an entry removes it and passes its tag to the listener. Clicking the button's
 * icon runs reset, which clears everything, zeroes the count and re-adds the button, before
 * onDeleteClick is called.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.utils.ResourceUtils;

public class CustomHorizontalScrollView extends HorizontalScrollView {

    /**
     * Counts entry views only; the delete button is never included.
     */
    private int selectCount = 0;
    private OnItemActionListener actionListener;
    private LayoutInflater inflater;
    private LinearLayout container;
    /**
     * Pixel right margin given to every child, the delete button included, so all spacing is
     * equal.
     */
    private int itemRightMargin;

    public CustomHorizontalScrollView(Context context) {
        this(context, null);
    }

    /** Each constructor sets up the inflater, margin and container that addItem and the remove methods use. */
    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        itemRightMargin = context.getResources().getDimensionPixelOffset(R.dimen.select_session_person_show_ico_right);
        initView(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflater = LayoutInflater.from(context);
        itemRightMargin = context.getResources().getDimensionPixelOffset(R.dimen.select_session_person_show_ico_right);
        initView(context);
    }

    /**
     * The gid is stored as a string tag, so gid 42 becomes "42", which the remove methods and the
     * click handler match with equals. Duplicate gids are not checked: each call adds another view
     * and raises the count.
     */
    public void addItem(long gid, String name) {
        View view = inflater.inflate(R.layout.search_select_show_item, null);
        view.setTag(R.id.tag_first, "" + gid);
        view.setOnClickListener(itemClickListener);
        HeadPortraitView avatarView = (HeadPortraitView) view.findViewById(R.id.search_select_show_item_ico);
        ImageLoader.getInstance().loadAvatar(avatarView, gid);
        ((TextView) view.findViewById(R.id.search_select_show_item_name)).setText(name);
        // With only the delete button present, getChildCount() - 1 is 0, so the first entry goes
        // in front of it; with three entries it goes at index 3.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = itemRightMargin;
        // items go before the delete button, which stays last
        container.addView(view, container.getChildCount() - 1, params);
        selectCount++;
    }

    public void scrollToEnd() {
        // The 100 ms delay lets entries added just before this call be laid out, so
        // fullScroll(FOCUS_RIGHT) reaches the real right edge.
        postDelayed(() -> fullScroll(View.FOCUS_RIGHT), 100);
    }

    /**
     * Removes at most the first view whose tag equals "" + gid. An unknown gid reaches the
     * untagged delete button and stops there, leaving the count unchanged.
     */
    public void removeItem(long gid) {
        for (int index = 0; index < container.getChildCount(); index++) {
            View view = container.getChildAt(index);
            if (view.getTag(R.id.tag_first) == null) break;
            if (view.getTag(R.id.tag_first).equals("" + gid)) {
                container.removeViewAt(index);
                selectCount--;
                break;
            }
        }
    }

    /**
     * Same scan as removeItem but with a ready-made tag string; the entry click handler uses it
     * with the view's own tag_first value.
     */
    public void removeItemByTag(String tag) {
        for (int index = 0; index < container.getChildCount(); index++) {
            View view = container.getChildAt(index);
            if (view.getTag(R.id.tag_first) == null) break;
            if (view.getTag(R.id.tag_first).equals(tag)) {
                container.removeViewAt(index);
                selectCount--;
                break;
            }
        }
    }

    /**
     * Removes the delete button as well and leaves selectCount as it is; reset restores both.
     */
    public void removeAllItems() {
        container.removeAllViews();
    }

    /**
     * The container fills the scroll view and sits at the bottom. The button added here becomes
     * its first and only child, which addItem's index arithmetic depends on.
     */
    private void initView(Context context) {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.BOTTOM;
        addView(container, params);
        addDeleteButton();
    }

    /**
     * Order matters: after clearing, the button must be added again so it is the sole child before
     * any new addItem.
     */
    public void reset() {
        removeAllItems();
        selectCount = 0;
        addDeleteButton();
    }

    /**
     * Reuses the entry layout but sets no tag_first, which is how the remove loops know they have
     * reached the end. Only the icon gets a click listener, not the whole view.
     */
    private void addDeleteButton() {
        View view = inflater.inflate(R.layout.search_select_show_item, null);
        // -1 is View.NO_ID, so this view carries no id.
        view.setId(-1);
        ImageView avatarView = (ImageView) view.findViewById(R.id.search_select_show_item_ico);
        avatarView.setOnClickListener(v -> {
            reset();
            if (actionListener != null) {
                actionListener.onDeleteClick();
            }
        });
        avatarView.setImageResource(R.drawable.select_session_person_delete_ico);
        ((TextView) view.findViewById(R.id.search_select_show_item_name)).setText(ResourceUtils.getString(R.string.delete));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = itemRightMargin;
        container.addView(view, 0, params);
    }

    public int getSelectCount() {
        return selectCount;
    }

    public void setOnRemoveAllListener(OnItemActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Removal always uses tag_first, but the listener receives tag_second when another part of the
     * app has set it, otherwise tag_first. This handler expects a listener to have been set
     * through setOnRemoveAllListener before any entry is clicked.
     */
    View.OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            String oldTag = (String) v.getTag(R.id.tag_first);
            Object newTag = v.getTag(R.id.tag_second);
            if (newTag == null) newTag = oldTag;
            removeItemByTag(oldTag);
            actionListener.onItemClick(newTag);
        }
    };

    /**
     * onDeleteClick runs after reset has already cleared the strip; onItemClick runs after the
     * clicked entry has been removed.
     */
    public interface OnItemActionListener {
        void onDeleteClick();

        void onItemClick(Object tag);
    }
}
