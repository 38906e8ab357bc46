/*
 * Shows an editable shortcut screen as a vertical list of three fixed groups: the user's current
 * shortcuts (slot 0), enterprise apps (slot 1) and built-in entries (slot 2). Each group row holds
 * its own grid of tiles. Tapping a tile adds it to slot 0, and tapping the action view of a tile
 * in slot 0 removes it. Tiles in slot 0 can also be dragged to reorder them. The appIds set
 * mirrors which app-id shortcuts are in slot 0 so tiles in every group can show their selected
 * state. Choosing the edit menu item publishes and persists slot 0, then closes the screen.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.adapter.BaseItemHolder;
import im.xinda.youdu.adapter.ShortCutItemHolder;
import im.xinda.youdu.activities.decoration.SpaceItemDecoration;
import im.xinda.youdu.app.YouduApp;
import im.xinda.youdu.touch.ItemTouchAdapter;
import im.xinda.youdu.touch.ItemTouchCallback;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.AppGroup;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.lib.task.Executors;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.DensityUtils;
import im.xinda.youdu.widget.DividerDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupManagerActivity2 extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Number of tile columns in each inner grid; it also drives the row-count calculation in
     * ShortCutGroupHolder.refreshData.
     */
    private final int spanCount = 4;
    private RecyclerView recyclerView;
    private GroupAdapter groupAdapter;
    private long lastClickTime;
    /**
     * Tile height in pixels (80dp), set in bindDataAndSetListeners. Both adapters read it, so it
     * must be set before the first bind.
     */
    private int itemHeight;
    /**
     * Always three slots, indexed by position in the outer list: 0 holds shortcuts, 1 holds
     * enterprise apps and 2 holds built-in entries. Loading replaces slots 0 and 1 in place,
     * keeping the order.
     */
    private List<List<AppInfo>> groups = new ArrayList<>();
    private AppGroup group;
    /**
     * App ids of the slot 0 entries that have an app id. Entries without one are matched by
     * type-specific fields instead. addOrRemove and onShortCutsLoaded keep it in step with slot 0.
     */
    Set<String> appIds = new HashSet<>();
    /**
     * After a load this is the same list object as groups.get(0), so edits made through either one
     * are shared.
     */
    List<AppInfo> currentShortCuts;
    Set<String> savedAppIds;

    public GroupManagerActivity2() {
    }

    @Override
    public String getTag() {
        return null;
    }

    @Override
    public int getContentViewId() {
        return R.layout.group_manager2;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.navigationIcon = NavigationIcon.BACK;
        settings.title = "快捷方式";
    }

    @Override
    public void findViewIds() {
        recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);
    }

    @Override
    public void bindDataAndSetListeners() {
        itemHeight = DensityUtils.dip2px(YouduApp.getContext(), 80);
        // Two empty placeholders go first so that onShortCutsLoaded can always remove(0) or
        // remove(1) before re-adding, and the built-in entries land at index 2.
        groups.add(new ArrayList<>());
        groups.add(new ArrayList<>());
        groups.add(ModelManager.getModelMgr().getDataManager().getCollectionDataManager().makeYouduEntries());
        findToolbarViews();
        // Starts the asynchronous load. The adapter is created just above, so the later notify in
        // onShortCutsLoaded has something to refresh.
        markSessionRead();
    }

    private void markSessionRead() {
        ModelManager.getModelMgr().getCollectionModel().fetchShortCutsAndEntApp(new ResultCallback<List<Pair<String, List<AppInfo>>>>() {
            @Override
            public void onFinished(List<Pair<String, List<AppInfo>>> t) {
                onShortCutsLoaded(t);
            }
        });
    }

    /**
     * Each pair's key prefix chooses its slot: "shortcut_group:" replaces slot 0 and rebuilds
     * appIds, "entAppList:" replaces slot 1, and null pairs or other prefixes are ignored. The
     * work is posted to the main executor so the list changes and the adapter refresh happen there
     * rather than in the callback.
     */
    private void onShortCutsLoaded(final List<Pair<String, List<AppInfo>>> pairs) {
        Executors.getMainExecutor().post(new Task() {
            @Override
            public void run() {
                for (int i = 0; i < pairs.size(); i++) {
                    Pair<String, List<AppInfo>> pair = pairs.get(i);
                    if (pair == null) continue;
                    if (pair.first.startsWith("shortcut_group:")) {
                        groups.remove(0);
                        // A null shortcut list becomes an empty list, so slot 0 is never null and
                        // later size() and add calls on it keep working.
                        if (pair.second == null) {
                            currentShortCuts = new ArrayList<>();
                        } else {
                            currentShortCuts = pair.second;
                        }
                        groups.add(0, currentShortCuts);
                        // appIds is cleared and refilled from the new list so the selected state
                        // reflects only what was just loaded. Entries with a null app id are
                        // skipped here and tracked by matching instead.
                        appIds.clear();
                        for (AppInfo item : currentShortCuts) {
                            if (item.getAppId() != null) {
                                appIds.add(item.getAppId());
                            }
                        }
                    } else if (pair.first.startsWith("entAppList:")) {
                        groups.remove(1);
                        // Slot 1 may receive a null list. The group holder substitutes an empty
                        // list when binding.
                        groups.add(1, pair.second);
                    }
                }
                if (groupAdapter != null) {
                    groupAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Outer adapter with one row per slot. Its drag and dismiss hooks do nothing, so rows
     * themselves can never be reordered.
     */
    private class GroupAdapter extends RecyclerView.Adapter<BaseItemHolder> implements View.OnClickListener, ItemTouchAdapter {

        @Override
        public BaseItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseItemHolder holder = new ShortCutGroupHolder(R.layout.short_cut_group_no_margin, parent, viewType);
            return holder;
        }

        @Override
        public void onBindViewHolder(BaseItemHolder holder, int position) {
            holder.refreshData(groups.get(position), position);
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public int getItemViewType(int position) {
            // Maps position to a view type: 0 gives 1, 1 gives 2, and anything else gives 3. The
            // holder uses this type for its title, its empty text, its adapter cache key and its
            // click rules.
            switch (position) {
                case 0:
                    return 1;
                case 1:
                    return 2;
                default:
                    return 3;
            }
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            return false;
        }

        @Override
        public void onItemDismiss(int position) {

        }

        public void setShortCutData(List<AppInfo> data) {
        }
    }

    /**
     * Creates the outer adapter and its list setup only once. Later calls just refresh it.
     */
    private void findToolbarViews() {
        if (groupAdapter == null) {
            groupAdapter = new GroupAdapter();
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(GroupManagerActivity2.this);
            recyclerView.setLayoutManager(layoutManager);
            // Transparent decoration with a 17dp size. ItemOffsetDecoration applies it only to the
            // first row.
            ItemOffsetDecoration itemDividerDecoration = new ItemOffsetDecoration(
                    GroupManagerActivity2.this, 1,
                    new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            itemDividerDecoration.setHeight(DensityUtils.dip2px(this, 17));
            recyclerView.addItemDecoration(itemDividerDecoration, 0);
            recyclerView.setAdapter(groupAdapter);
        }
        groupAdapter.notifyDataSetChanged();
    }

    private class ItemOffsetDecoration extends DividerDecoration {
        public ItemOffsetDecoration(Context context, int orientation) {
            super(context, orientation);
        }

        public ItemOffsetDecoration(Context context, int orientation, Drawable drawable) {
            super(context, orientation, drawable);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Only the row at adapter position 0 gets the parent's divider offset. Every other row
            // gets a zero inset, so the gap appears only around the shortcut group.
            int itemPosition = parent.getChildAdapterPosition(view);
            if (itemPosition == 0) {
                super.getItemOffsets(outRect, view, parent, state);
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh simply reloads through the same path as the first load.
        markSessionRead();
    }

    /**
     * One row of the outer list: a title, an empty-state label and an inner grid of tiles. The
     * grid's adapter and touch helper are cached per view type in the activity.
     */
    private class ShortCutGroupHolder extends BaseItemHolder<List<AppInfo>> {

        public TextView groupNameView;
        public ImageView handleIcon;
        private RecyclerView innerRecycler;
        public TextView emptyView;
        public LinearLayout innerContainer;

        public ShortCutGroupHolder(int layout, ViewGroup parent, int viewType) {
            super(layout, parent, viewType);
            innerRecycler = (RecyclerView) itemView.findViewById(R.id.item_recyclerview);
            innerRecycler.addItemDecoration(new SpaceItemDecoration(DensityUtils.dip2px(YouduApp.getContext(), 5)));
            handleIcon = (ImageView) itemView.findViewById(R.id.handle);
            groupNameView = (TextView) itemView.findViewById(R.id.groupName);
            emptyView = (TextView) itemView.findViewById(R.id.empty_view);
            innerContainer = (LinearLayout) itemView.findViewById(R.id.innerContainer);
            titleLayout = (RelativeLayout) itemView.findViewById(R.id.rlTitle);
        }

        public RelativeLayout titleLayout;
        private List<AppInfo> items;

        @Override
        public void refreshData(List<AppInfo> data, int position) {
            super.refreshData(data, position);
            items = data;
            if (items == null) {
                items = new ArrayList<>();
            }
            // The horizontal grid manager set here is replaced below by a vertical
            // GridLayoutManager with spanCount columns, and that later one is the one in effect.
            innerRecycler.setLayoutManager(new GridLayoutManager(GroupManagerActivity2.this, spanCount, GridLayoutManager.HORIZONTAL, false));
            ViewGroup.LayoutParams layoutParams = innerRecycler.getLayoutParams();
            int rowCount;
            // Row count is the ceiling of size / spanCount. For 6 items, 6 % 4 = 2, so rowCount =
            // 1 + 1 = 2.
            if (items.size() % spanCount == 0) {
                rowCount = items.size() / spanCount;
            } else {
                rowCount = items.size() / spanCount + 1;
            }
            // Height covers every row plus a 5dp gap above, between and below the rows. For 2 rows
            // that is itemHeight * 2 + 5dp * 3. An empty group collapses to zero height just
            // below.
            layoutParams.height = itemHeight * rowCount + DensityUtils.dip2px(YouduApp.getContext(), 5) * (rowCount + 1);
            if (items.size() == 0) {
                layoutParams.height = 0;
            }
            innerRecycler.setLayoutParams(layoutParams);
            // The adapter is reused per view type, so rebinding a row keeps the same adapter and
            // its per-adapter touch state. The item list is swapped on each bind. For slot 0 it is
            // the very list in groups, so reordering changes what is saved.
            ShortCutAdapter adapter = shortCutAdapters.get(getViewType());
            if (adapter == null) {
                adapter = new ShortCutAdapter();
                adapter.setViewType(getViewType());
                shortCutAdapters.put(getViewType(), adapter);
            }
            adapter.setItems(items);
            innerRecycler.setAdapter(adapter);
            innerRecycler.setHasFixedSize(true);
            GridLayoutManager layoutManager = new GridLayoutManager(GroupManagerActivity2.this, spanCount);
            innerRecycler.setLayoutManager(layoutManager);

            // One ItemTouchHelper per view type. Long-press drag and swipe are turned off, so
            // drags start only from the manual startDrag call in ShortCutAdapter's touch listener.
            ItemTouchHelper itemTouchHelper = itemTouchHelpers.get(getViewType());
            if (itemTouchHelper == null) {
                ItemTouchCallback callback = new ItemTouchCallback(adapter);
                callback.setLongPressDragEnable(false);
                callback.setItemViewSwipeEnabled(false);
                callback.setLongPressDragEnable(false);
                itemTouchHelper = new ItemTouchHelper(callback);
                itemTouchHelpers.put(getViewType(), itemTouchHelper);
            }
            // Re-attaching on every bind points the cached helper at whichever inner RecyclerView
            // this holder currently owns.
            itemTouchHelper.attachToRecyclerView(innerRecycler);
            // Empty text depends on the group: the enterprise app string resource for type 2, a
            // no-shortcuts message for type 1, and a generic no-data message otherwise.
            if (items.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                if (getViewType() == 2) {
                    emptyView.setText(R.string.ent_app_list_empty);
                } else {
                    if (getViewType() == 1) {
                        emptyView.setText("暂无快捷方式");
                    } else {
                        emptyView.setText("暂无数据");
                    }
                }
            } else {
                emptyView.setVisibility(View.GONE);
            }
            if (getViewType() == 1) {
                groupNameView.setText("已添加快捷方式（拖动图标可移动位置）");
            } else {
                if (getViewType() == 2) {
                    groupNameView.setText("企业应用");
                } else {
                    if (getViewType() == 3) {
                        groupNameView.setText("快捷方式");
                    }
                }
            }
        }

        @Override
        public void onItemClear() {
        }
    }

    @Override
    public void setPart() {

    }

    /**
     * Adapter for the tiles of one group. viewType tells it which group it serves, which controls
     * the icon, the click wiring and whether dragging is allowed.
     */
    private class ShortCutAdapter extends RecyclerView.Adapter<ShortCutItemHolder> implements ItemTouchAdapter {

        @Override
        public ShortCutItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ShortCutItemHolder holder = new ShortCutItemHolder(R.layout.short_cut_item, parent, viewType);
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.height = itemHeight;
            holder.itemView.setLayoutParams(layoutParams);
            return holder;
        }

        private List<AppInfo> items;
        private int viewType;

        public void setViewType(int viewType) {
            this.viewType = viewType;
        }

        private void setItems(List<AppInfo> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(final ShortCutItemHolder holder, int position) {
            // Each tile stores its AppInfo and group type as view tags. These are the same tags
            // the activity's onClick reads back.
            final AppInfo appInfo = items.get(position);
            holder.refreshData(appInfo, position);
            holder.contentView.setTag(R.id.tag_first, items.get(position));
            holder.contentView.setTag(R.id.tag_second, viewType);
            holder.actionView.setVisibility(View.VISIBLE);
            // Selected tiles in the shortcut group get one badge, selected tiles in other groups
            // get another, and unselected tiles get a third.
            if (isShortCutSelected(items.get(position))) {
                if (viewType == 1) {
                    holder.iconView.setImageResource(R.drawable.a16000_004);
                } else {
                    holder.iconView.setImageResource(R.drawable.a16000_006);
                }
            } else {
                holder.iconView.setImageResource(R.drawable.a16000_062);
            }
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleShortCut(appInfo, viewType);
                }
            };
            // In the shortcut group only the action view toggles, so tapping a tile's body does
            // nothing and the body stays free for dragging. In other groups both the action view
            // and the body toggle.
            if (viewType == 1) {
                holder.contentView.setBackgroundResource(R.drawable.shortcut_bg_transparent_shadow);
                holder.actionView.setOnClickListener(listener);
                holder.contentView.setOnClickListener(null);
            } else {
                holder.actionView.setOnClickListener(listener);
                holder.contentView.setOnClickListener(listener);
            }

            holder.contentView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Uses tap-versus-drag detection. DOWN records the start point and arms the
                    // dragging flag. A MOVE beyond touchSlop on either axis disarms it and, in
                    // group 1 only, starts a drag through that group's helper. UP or CANCEL while
                    // still armed counts as a tap outside group 1.
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    switch (action) {
                        case MotionEvent.ACTION_MOVE:
                            if (dragging) {
                                if (Math.abs(downX - event.getX()) > touchSlop ||
                                        Math.abs(downY - event.getY()) > touchSlop) {
                                    dragging = false;
                                    if (viewType == 1) {
                                        itemTouchHelpers.get(viewType).startDrag(holder);
                                        holder.contentView.setBackgroundResource(R.drawable.shortcut_bg_blue_shadow);
                                    }
                                }
                            }
                            break;
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            downY = event.getY();
                            dragging = true;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            if (dragging && viewType != 1) {
                                toggleShortCut(appInfo, viewType);
                            }
                            dragging = false;
                            break;
                    }
                    // Returning false never consumes the event, so the view's click listeners
                    // still receive it.
                    return false;
                }
            });
        }


        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }


        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Dropping onto a tile whose app type is 1001 or 1002 is refused, so those tiles keep
            // their positions. Otherwise the item is removed and re-inserted at the target index.
            // For example, moving from 0 to 2 in [A,B,C] gives [B,C,A].
            AppInfo fromInfo = items.get(fromPosition);
            AppInfo toInfo = items.get(toPosition);
            if (toInfo.getAppType() == 1001 || toInfo.getAppType() == 1002) {
                return false;
            }
            items.remove(fromPosition);
            items.add(toPosition, fromInfo);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        /**
         * Per-adapter touch state shared by every tile of that adapter. It is valid because only
         * one touch sequence is tracked at a time.
         */
        private float downX;
        private float downY;
        private boolean dragging;
        /**
         * Movement threshold in pixels (not dp) before a press turns into a drag.
         */
        private final float touchSlop = 10.0f;

        @Override
        public void onItemDismiss(int position) {

        }

    }

    /**
     * Toggling removes an already selected item only when it comes from the shortcut group (type
     * 1). Selected tiles in other groups are left as they are. An unselected item is added through
     * the add-only path.
     */
    private void toggleShortCut(AppInfo item, int viewType) {
        if (isShortCutSelected(item)) {
            if (viewType == 1) {
                addOrRemove(item);
            }
        } else {
            if (groups.get(0).size() >= Integer.MAX_VALUE) {
                showHint("超过上限", false);
            } else {
                addOrRemove(item, true);
            }
        }
    }

    /**
     * Both caches are keyed by the outer view type (1, 2 or 3), so each group kind has at most one
     * helper and one tile adapter.
     */
    private HashMap<Integer, ItemTouchHelper> itemTouchHelpers = new HashMap<>();
    private HashMap<Integer, ShortCutAdapter> shortCutAdapters = new HashMap<>();

    /**
     * Works on slot 0. Passing true as the optional flag makes the call add-only: an item already
     * present is left in place, and a missing one is appended. Without the flag, a present item is
     * removed and a missing one is appended.
     */
    public void addOrRemove(AppInfo item, boolean... add) {
        List<AppInfo> items = groups.get(0);
        // Items without an app id are matched by type: type 4 by session id, type 5 by department
        // id and type 6 by gid. Any other type never matches, so it is always appended.
        if (item.getAppId() == null) {
            boolean done = false;
            for (int i = 0; i < items.size(); i++) {
                AppInfo info = items.get(i);
                if (info.getAppType() == item.getAppType()) {
                    switch (info.getAppType()) {
                        case 4:
                            if (item.getSessionId().equals(info.getSessionId())) {
                                if (add.length > 0 && add[0]) {
                                    done = true;
                                } else {
                                    items.remove(i);
                                    done = true;
                                }
                                break;
                            }
                            break;
                        case 5:
                            if (item.getDeptId() == info.getDeptId()) {
                                if (add.length > 0 && add[0]) {
                                    done = true;
                                } else {
                                    items.remove(i);
                                    done = true;
                                }
                                break;
                            }
                            break;
                        case 6:
                            if (item.getGid() == info.getGid()) {
                                if (add.length > 0 && add[0]) {
                                    done = true;
                                } else {
                                    items.remove(i);
                                    done = true;
                                }
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Stops scanning at the first match so at most one entry is removed.
                    if (done) {
                        break;
                    }
                }
            }
            if (done == false) {
                items.add(items.size(), item);
            }
        } else {
            // App-id items use the appIds set for the membership test. A removal searches slot 0
            // by id equality and takes the id out of the set as well.
            if (appIds.contains(item.getAppId())) {
                if (add.length > 0 && add[0]) {
                    return;
                } else {
                    for (int i = 0; i < items.size(); i++) {
                        AppInfo info = items.get(i);
                        if (item.getAppId().equals(info.getAppId())) {
                            items.remove(i);
                            appIds.remove(info.getAppId());
                            break;
                        }
                    }
                }
            } else {
                items.add(items.size(), item);
                appIds.add(item.getAppId());
            }
        }
        // The whole outer list is refreshed, because a change to slot 0 also changes selected
        // badges in the other groups.
        groupAdapter.notifyDataSetChanged();
    }

    /**
     * Selection for app-id items is a set lookup. Items without an id are compared against slot 0
     * entries of the same app type, and types other than 4, 5 and 6 skip to the next entry.
     */
    private boolean isShortCutSelected(AppInfo item) {
        if (item.getAppId() != null) {
            return appIds.contains(item.getAppId());
        } else {
            List<AppInfo> items = groups.get(0);
            for (int i = 0; i < items.size(); i++) {
                AppInfo info = items.get(i);
                if (info.getAppType() == item.getAppType()) {
                    // group and department entries are decided in their own cases; only sessions reach the session check
                    switch (info.getAppType()) {
                        case 4:
                            break;
                        case 6:
                            if (item.getGid() == info.getGid()) {
                                return true;
                            }
                            continue;
                        case 5:
                            if (item.getDeptId() == info.getDeptId()) {
                                return true;
                            }
                            continue;
                        default:
                            continue;
                    }
                    if (item.getSessionId().equals(info.getSessionId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Handles taps on views with id item, using the tile tags set in
        // ShortCutAdapter.onBindViewHolder. Taps closer than 500 ms to the last accepted one are
        // ignored.
        switch (v.getId()) {
            case R.id.item:
                long curClickTime = System.currentTimeMillis();
                if (curClickTime - lastClickTime >= 500) {
                    lastClickTime = curClickTime;
                    toggleShortCut((AppInfo) v.getTag(R.id.tag_first), (int) v.getTag(R.id.tag_second));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The edit item is retitled "完成" (done) every time the menu is prepared.
        MenuItem item = menu.findItem(R.id.action_edit);
        item.setTitle("完成");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                // Changes are published and persisted first, then the screen closes after a 150 ms
                // delay on the main executor.
                saveShortCutChanges();
                Executors.getMainExecutor().postDelayed(new Task() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 150);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies appIds into savedAppIds, then posts the group from the intent together with the slot
     * 0 list under kGroupDataHasChanged. After that it asks the collection model to reset that
     * group's shortcuts to the same list.
     */
    private void saveShortCutChanges() {
        savedAppIds = new HashSet<>(appIds);
        NotificationCenter.post("kGroupDataHasChanged", new Object[]{group, groups.get(0)});
        ModelManager.getModelMgr().getCollectionModel().resetShortCutsByGroup(group, groups.get(0));
    }

    @Override
    public boolean handleIntent(Intent intent) {
        // Reads the group parcelable from the "group" extra. saveShortCutChanges sends it along
        // with the edited list.
        group = intent.getParcelableExtra("group");
        return false;
    }
}
