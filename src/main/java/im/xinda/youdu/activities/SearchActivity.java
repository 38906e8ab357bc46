/*
 * Runs a global search as the user types and shows the results as titled sections with at most
 * three rows each. Every text change sends one request to the search model; results come back per
 * result type through the kSearchAllCompleted notification and are stored in resultsByKey. Each
 * arrival rebuilds the flat items list in key order, hands it to the adapter and updates the
 * empty-view tip. Contact results also register their users for status updates, which are dropped
 * again in onDestroy. Tapping a row opens the session, department or saved message behind it.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.adapter.SearchResultAdapter;
import im.xinda.youdu.datastructure.search.ContactItem;
import im.xinda.youdu.datastructure.search.DeptItem;
import im.xinda.youdu.datastructure.search.DividerItem;
import im.xinda.youdu.datastructure.search.MessageItem;
import im.xinda.youdu.datastructure.search.SearchItem;
import im.xinda.youdu.datastructure.search.SectionHeaderItem;
import im.xinda.youdu.datastructure.search.SectionMoreItem;
import im.xinda.youdu.datastructure.search.SessionItem;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.item.ChatMsgInfo;
import im.xinda.youdu.lib.anim.library.PullToRefreshBase;
import im.xinda.youdu.lib.anim.library.PullToRefreshListView;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.DensityUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private AutoCompleteTextView searchInput;
    private String query;

    SearchResultAdapter resultAdapter;
    PullToRefreshListView listView;
    FrameLayout touchInterceptor;
    RelativeLayout container;
    Drawable defaultBackground;
    private TextView emptyTipView;
    private LinearLayout iconsLayout;

    int highlightColor;

    /**
     * Rows shown per section; one more is requested so a surplus can be detected.
     */
    private int maxPerSection = 3;

    /**
     * Latest results for the current query, keyed by result type; the numeric prefix of each key
     * sets the section order.
     */
    HashMap<String, List<SearchItem>> resultsByKey = new HashMap<>();
    /**
     * Flat list of headers, rows, dividers and more markers built by rebuildItems; the same list
     * goes to the adapter and is indexed by onItemClick.
     */
    List<SearchItem> items = new ArrayList<>();
    View emptyView;

    @Override
    public boolean handleIntent(Intent intent){
        return false;
    }

    @Override
    public int getContentViewId(){
        return R.layout.search;
    }

    @Override
    public void initSetting(ActionBarSettings setting) {
        setting.notificationEnabled = true;
        setting.title = "搜索";
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        // Pull-to-refresh is switched off; the widget is used only as a list with an empty view.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        touchInterceptor = (FrameLayout) findViewById(R.id.touchInterceptor);
        emptyView = View.inflate(this, R.layout.emptyview_full_search, null);
        emptyTipView = (TextView) emptyView.findViewById(R.id.emptyTip);
        iconsLayout = (LinearLayout) emptyView.findViewById(R.id.llIcons);
        listView.setEmptyView(emptyView);
    }

    @Override
    public void bindDataAndSetListeners() {
        // Keeps the window from resizing or panning when the keyboard opens, so the empty view and
        // list stay where they are.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        highlightColor = getResources().getColor(R.color.font_blue);

        container = (RelativeLayout) findViewById(R.id.container);

        resultAdapter = new SearchResultAdapter(this);
        ((ListView) listView.getRefreshableView()).setAdapter(resultAdapter);

        ((ListView) listView.getRefreshableView()).setOnItemClickListener(this);

        touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Every touch-down on the overlay hides the keyboard; focus is also dropped when
                // the query is empty and the touch lies outside the input.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    DensityUtils.hideKeyboard(SearchActivity.this, view);
                    if (StringUtils.isEmptyOrNull(query) && searchInput != null && searchInput.isFocused()) {
                        Rect rect = new Rect();
                        searchInput.getGlobalVisibleRect(rect);
                        // Raw coordinates are screen based, matching the global visible rect of
                        // the input.
                        if (!rect.contains((int)motionEvent.getRawX(), (int)motionEvent.getRawY())) {
                            searchInput.clearFocus();
                        }
                    }
                }

                // Returning false lets the touch pass on to the views underneath.
                return false;
            }
        });
    }

    @Override
    public void setPart() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        final SearchView searchView = (SearchView) MenuItemCompat
                .getActionView(menu.findItem(R.id.actionSearch));
        // The search field is expanded and editable at once instead of showing only an icon.
        searchView.setIconified(false);

        OrgUtils.customMadeSearchView(this, searchView);
        searchInput = (AutoCompleteTextView) searchView
                .findViewById(R.id.search_src_text);
        final ImageView clearButton = (ImageView) searchView
                .findViewById(R.id.search_close_btn);
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    DensityUtils.hideKeyboard(SearchActivity.this, v);
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // The clear button is shown only while there is text to clear.
                clearButton.setVisibility(newText.length() == 0 ? View.GONE : View.VISIBLE);
                return true;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                query = s.toString();
                // An emptied query clears the results and resets the background and tip; any other
                // text starts a new search.
                if (StringUtils.isEmptyOrNull(query)) {
                    items.clear();
                    resultsByKey.clear();
                    resultAdapter.clearItems();
                    findToolbarViews();
                    markSessionRead();
                } else {
                    search(query);
                }
            }
        });
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchInput.getText().length() != 0) {
                    searchInput.setText("");
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private void search(String newText) {
        query = newText;
        // Asks from offset 0 for maxPerSection + 1 results, i.e. 4, so addSection can show 3 and
        // know there are more.
        ModelManager.getModelMgr().getSearchModel().searchAllByKey(query, 0, maxPerSection + 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @NotificationHandler(name = "kSearchAllCompleted")
    private void onResultBack(String key, String resultType, List<SearchItem> items) {
        // Results for an older query are ignored, so a slow reply cannot overwrite newer results.
        if (query.equals(key)) {

            // Contact results replace the marker entry under the no-index key, and the contacts'
            // gids are collected to ask for their status.
            if (resultType.equals("01.result_contacts") && items != null) {
                resultsByKey.remove("01.result_search_no_index");
                List<Long> userGids = new ArrayList<>(items.size());
                for (SearchItem item : items) {
                    if (item instanceof ContactItem) {
                        userGids.add(((ContactItem) item).getUserInfo().getGid());
                    }
                }
                // Registers the users under this activity's tag; when status data arrives the list
                // is redrawn so the rows can show it.
                ModelManager.getModelMgr().getStateModel().signUserListStateForActivity(getTag(), userGids, new ResultCallback<Boolean>() {
                    @Override
                    public void onFinished(Boolean input) {
                        if (resultAdapter!=null)
                            resultAdapter.notifyDataSetChanged();
                    }
                });
            }

            // Stored even when items is null; rebuildItems skips null or empty lists.
            resultsByKey.put(resultType, items);

            rebuildItems();
            findToolbarViews();

            resultAdapter.resetItems(this.query, this.items);
            // Refreshes the empty-view tip now that the adapter's count has changed.
            markSessionRead();
        }
    }


    private void markSessionRead() {
        if (resultAdapter.getCount() == 0 && !StringUtils.isEmptyOrNull(query)){
            // With a non-empty query and no results, a digits-only query that the helper accepts
            // gets a phone-number tip, any other query a no-result tip, and the icon row is
            // hidden; otherwise the default tip and icons are shown.
            emptyTipView.setText(getResources().getString(DensityUtils.isAllDigtalAndKeyLengthLess(query) ? R.string.search_mobile_tip: R.string.search_no_result));
            iconsLayout.setVisibility(View.GONE);
        } else {
            emptyTipView.setText("搜索更多内容");
            iconsLayout.setVisibility(View.VISIBLE);
        }
    }
    private void findToolbarViews() {
        // Sets the container background; with no items it uses defaultBackground when one is set.
        if (items.isEmpty()) {
            if (defaultBackground != null)
                container.setBackgroundDrawable(defaultBackground);
            else
                container.setBackgroundResource(R.color.app_background);

        } else {
            container.setBackgroundResource(R.color.app_background);

        }
    }

    private void rebuildItems() {
        items.clear();

        // Sorting the keys orders sections by prefix: 01.result_contacts,
        // 01.result_search_no_index, 02.result_session, 0201.result_session (since '.' sorts
        // before '0'), 03.result_dept, 04.result_collection.
        if (resultsByKey.containsKey("01.result_search_no_index")) {
            resultsByKey.remove("01.result_contacts");
        }
        String[] keys = new String[resultsByKey.size()];
        resultsByKey.keySet().toArray(keys);
        Arrays.sort(keys);

        for (String resultType : keys) {
            // This key adds only a contacts header and a divider with no rows, and removes any
            // stored contact results from the map.
            if (resultType.equals("01.result_search_no_index")) {
                resultsByKey.remove("01.result_contacts");

                SectionHeaderItem headerItem = new SectionHeaderItem();
                headerItem.setDrawableId(R.drawable.a12500_007);
                headerItem.setTitle("联系人");
                items.add(headerItem);

                DividerItem dividerItem = new DividerItem();
                items.add(dividerItem);

            } else {
                List<SearchItem> rawItems = resultsByKey.get(resultType);
                // Types with no results get no header at all.
                if (rawItems == null || rawItems.isEmpty()) {
                    continue;
                }

                if (resultType.equals("01.result_contacts")) {
                    addSection(rawItems, "联系人", R.drawable.a12500_007, resultType);

                } else if (resultType.equals("02.result_session")) {
                    addSection(rawItems, "群组", R.drawable.a12500_008, resultType);

                } else if (resultType.equals("03.result_dept")) {
                    addSection(rawItems, "部门", R.drawable.a12500_009, resultType);

                } else if (resultType.equals("04.result_collection")) {
                    addSection(rawItems, "收藏", R.drawable.a12500_010, resultType);

                } else if (resultType.equals("0201.result_session")) {
                    addSection(rawItems, "应用会话", R.drawable.a12500_012, resultType);
                }
            }
        }
    }

    private void addSection(List<SearchItem> rawItems, String title, int drawableId, String resultType) {
        SectionHeaderItem headerItem = new SectionHeaderItem();
        headerItem.setTitle(title);
        headerItem.setDrawableId(drawableId);
        items.add(headerItem);

        // With 3 or fewer results every row is shown; with 4, rows 0 to 2 are shown followed by a
        // more item carrying resultType.
        if (rawItems.size() <= maxPerSection) {
            items.addAll(rawItems);
        } else {
            items.addAll(rawItems.subList(0, maxPerSection));

            SectionMoreItem moreItem = new SectionMoreItem();
            moreItem.setType(resultType);
            items.add(moreItem);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the status registration made for contact results under this activity's tag.
        ModelManager.getModelMgr().getStateModel().unsignUserListStateForActivity(getTag());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
        // The list position is treated as one more than the index in items, so the row at position
        // 1 maps to items[0].
        SearchItem item = items.get(position - 1);


        if (item instanceof SessionItem) {
            Navigator.gotoSession(this, ((SessionItem) item).getUiSessionInfo().getSessionId());

        } else if (item instanceof DeptItem) {
            Navigator.gotoDept(this, ((DeptItem) item).getOrgDeptInfo().getDeptId());

        } else if (item instanceof MessageItem) {
            // A saved message opens its detail view; it is built from the stored message info, set
            // as not sent by this user and given the time it was saved.
            ChatMsgInfo chatMsgInfo = OrgUtils.toChatMsgInfo(((MessageItem) item).getMessageInfo());
            chatMsgInfo.setIsMine(false);
            chatMsgInfo.setCollecTime(((MessageItem) item).getCollecTime());
            Navigator.gotoCollectDetail(this, chatMsgInfo, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // When the screen opened with request code 4098 returns OK, the current query is
            // searched again to refresh the results.
            if (requestCode == 4098) {
                search(query);
            }
        }
    }
}
