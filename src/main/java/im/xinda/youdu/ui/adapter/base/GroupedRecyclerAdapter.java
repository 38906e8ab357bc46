/*
 * Flattens a list of ItemList groups into one RecyclerView list in which a spacer row comes before
 * every group and one more spacer follows the last, so n groups give n + 1 spacers. getGroupIndex
 * and resolveGroupChild turn an adapter position into either a spacer's group index or a (group,
 * child) pair by walking the group counts from the start. View type 0 marks spacers; every other
 * type, and all child creation and binding, is left to the subclass. Each spacer holds the
 * previous group's footer or tips and the next group's header or title, with a height built from
 * both groups' settings.
 */
package im.xinda.youdu.ui.adapter.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.AppCommonUtils;

import java.util.List;

public abstract class GroupedRecyclerAdapter extends RecyclerView.Adapter {
    public Context context;
    /**
     * Every position is derived from this list on each call, so changing a group's count or the
     * list itself shifts all later positions.
     */
    public List<ItemList> groupItems;

    /**
     * Spacer background colour; 0 leaves the layout's own background untouched.
     */
    public int backgroundColor = 0;

    public GroupedRecyclerAdapter(Context context, List<ItemList> groupItems) {
        this.context = context;
        this.groupItems = groupItems;
    }


    /**
     * Called for every view type other than 0, because 0 is taken by spacers.
     */
    public abstract RecyclerView.ViewHolder onCreateChildViewHolder(@NonNull RecyclerView parent, int viewType);

    public abstract void onBindChildViewHolder(@NonNull RecyclerView.ViewHolder holder, int groupPos, int childPos);

    /**
     * Must not return 0, or onCreateViewHolder would hand the child row a spacer holder.
     */
    public abstract int getChildViewType(int groupPos, int childPos);

    /**
     * Gives null when the group has no GroupHelper or the helper supplies no header; the spacer
     * then falls back to a title TextView.
     */
    public View getGroupTopView(int groupPos) {
        GroupHelper groupHelper = groupItems.get(groupPos).getGroupHelper();
        return groupHelper != null ? groupHelper.getHeaderView() : null;
    }

    /**
     * Gives null on the same terms as getGroupTopView; the spacer then falls back to a tips
     * TextView.
     */
    public View getGroupBottomView(int groupPos) {
        GroupHelper groupHelper = groupItems.get(groupPos).getGroupHelper();
        return groupHelper != null ? groupHelper.getFooterView() : null;
    }

    // Maps an adapter position that is not a group header to (group index, child index)
    private Pair<Integer, Integer> resolveGroupChild(int position) {
        // Starts one past the leading spacer and subtracts each group's children plus the spacer
        // after it until the remainder falls inside a group. With counts [2, 3], position 4 gives
        // 3, which exceeds 2, so 3 - 2 - 1 = 0 in group 1, i.e. (1, 0). Valid only for non-spacer
        // positions.
        int tmpPosition = position - 1;
        int groupPos = 0;
        while (tmpPosition > groupItems.get(groupPos).getCount()) {
            tmpPosition = tmpPosition - groupItems.get(groupPos).getCount() - 1;
            groupPos++;
        }

        return new Pair<>(groupPos, tmpPosition);
    }

    private TextView createTitleView() {
        // Pixels per dp, used below for 15dp side padding, 5dp top and 3dp bottom.
        int factor = AppCommonUtils.dpToPx(context, 1.0F);
        TextView headerTitleView = new TextView(context);
        headerTitleView.setTextSize(14);
        headerTitleView.setPadding(factor * 5 * 3, factor * 5, factor * 5 * 3, factor * 3);
        headerTitleView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.text_gary));
        return headerTitleView;
    }

    /**
     * Adds the previous group's bottom height to this group's top height. The first spacer has
     * only a top part and the trailing spacer (groupIndex == size) only a bottom part. A negative
     * height means the default: 16dp at either end of the list and 8dp between groups, so a middle
     * spacer with both defaults is 16dp.
     */
    private int computeHeaderHeight(int groupIndex) {
        int padding = 0;

        if (groupIndex > 0) {
            int bottomHeight = groupItems.get(groupIndex - 1).getBottomHeight();
            if (bottomHeight < 0)
                bottomHeight = AppCommonUtils.dpToPx(context, groupIndex == groupItems.size() ? 16 : 8);
            padding += bottomHeight;
        }

        if (groupIndex < groupItems.size()) {
            int topHeight = groupItems.get(groupIndex).getTopHeight();
            if (topHeight < 0)
                topHeight = AppCommonUtils.dpToPx(context, groupIndex == 0 ? 16 : 8);
            padding += topHeight;
        }

        return padding;
    }

    /**
     * True only for a spacer whose computed height is 0 and whose neighbours supply no custom
     * footer or header view; titles and tips are not consulted. Non-spacer positions give false.
     */
    public boolean isEmptyGroup(int position) {
        int groupIndex = getGroupIndex(position);
        if (groupIndex == -1) {
            return false;
        }

        int height = computeHeaderHeight(groupIndex);
        if (height > 0) {
            return false;
        }

        if (groupIndex > 0 && getGroupBottomView(groupIndex - 1) != null) {
            return false;
        }

        if (groupIndex < groupItems.size() && getGroupTopView(groupIndex) != null) {
            return false;
        }

        return true;
    }

    public boolean isGroupPosition(int position) {
        return getGroupIndex(position) != -1;
    }

    /**
     * 根据position得到是哪组的组头
     *
     * @param position
     * @return 该position不是组头 返回-1
     */
    public int getGroupIndex(int position) {
        // Jumps from spacer to spacer, each jump covering one spacer plus that group's children; a
        // position is a spacer only if a jump lands exactly on it. With counts [2, 3], spacers sit
        // at 0, 3 and 7, so 7 gives 2 (the trailing spacer) and 2 gives -1.
        int groupTemplatePos = 0;
        int tempItemPos = 0;
        while (tempItemPos < position && groupTemplatePos < groupItems.size()) {
            tempItemPos = tempItemPos + 1 + groupItems.get(groupTemplatePos).getCount();
            groupTemplatePos++;
        }
        return tempItemPos == position ? groupTemplatePos : -1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isGroupPosition(position)) {
            return 0;
        }

        Pair<Integer, Integer> pair = resolveGroupChild(position);
        return getChildViewType(pair.first, pair.second);
    }

    @Override
    public final int getItemCount() {
        // One spacer per group, plus the trailing one, plus all children; counts [2, 3] give 3 + 5
        // = 8.
        int itemCount = groupItems.size() + 1;
        for (ItemList itemList : groupItems) {
            itemCount += itemList.getCount();
        }
        return itemCount;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.group_empty_view, parent, false);
            return new GroupHeaderHolder(view);
        } else {
            return onCreateChildViewHolder((RecyclerView) parent, viewType);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Spacers are recognised by holder type, so this branch depends on view type 0 being used
        // only for spacers.
        if (holder instanceof GroupHeaderHolder) {
            int groupIndex = getGroupIndex(position);
            GroupHeaderHolder headerHolder = (GroupHeaderHolder)holder;
            // Height is recomputed on every bind because holders are recycled across spacers.
            headerHolder.emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, computeHeaderHeight(groupIndex)));
            // Both frames are emptied first because a recycled holder still contains the views of
            // the spacer it showed before.
            headerHolder.bottomFrame.removeAllViews();
            headerHolder.topFrame.removeAllViews();

            if(backgroundColor != 0)
                headerHolder.emptyView.setBackgroundColor(backgroundColor);

            // The first spacer has no previous group, so it gets no bottom part.
            if (groupIndex > 0) {
                View bottomView = getGroupBottomView(groupIndex - 1);

                if (bottomView == null) {
                    String tips = groupItems.get(groupIndex - 1).getTips();
                    TextView bottomTitle = createTitleView();
                    // An empty tips string hides the TextView rather than leaving its padding
                    // visible.
                    bottomTitle.setVisibility(StringUtils.isEmpty(tips) ? View.GONE : View.VISIBLE);
                    bottomTitle.setText(tips);
                    bottomView = bottomTitle;
                } else if (bottomView.getParent() != null) {
                    ((ViewGroup) bottomView.getParent()).removeView(bottomView);
                }

                // A supplied view was detached from any earlier parent above, since addView throws
                // when the child already has one.
                headerHolder.bottomFrame.addView(bottomView);
            }

            // The trailing spacer has no following group, so it gets no top part.
            if (groupIndex < groupItems.size()) {
                View topView = getGroupTopView(groupIndex);
                if (topView == null) {

                    String title = groupItems.get(groupIndex).getTitle();
                    TextView topTitle = createTitleView();
                    topTitle.setVisibility(StringUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
                    topTitle.setText(title);
                    topView = topTitle;
                } else if (topView.getParent() != null) {
                    ((ViewGroup) topView.getParent()).removeView(topView);
                }

                headerHolder.topFrame.addView(topView);
            }

        } else {
            // Child rows get group-relative indices, so subclasses never see spacer offsets.
            Pair<Integer, Integer> pair = resolveGroupChild(position);
            onBindChildViewHolder(holder, pair.first, pair.second);
        }
    }

    /**
     * Holds the two frames and the spacer view from the group_empty_view layout; one instance is
     * reused for any spacer.
     */
    private class GroupHeaderHolder extends RecyclerView.ViewHolder {
        FrameLayout topFrame;
        FrameLayout bottomFrame;
        View emptyView;

        private GroupHeaderHolder(View signView) {
            super(signView);
            topFrame = (FrameLayout) signView.findViewById(R.id.group_top_fl);
            bottomFrame = (FrameLayout) signView.findViewById(R.id.group_bottom_fl);
            emptyView = signView.findViewById(R.id.group_top_empty_view);
        }
    }
}
