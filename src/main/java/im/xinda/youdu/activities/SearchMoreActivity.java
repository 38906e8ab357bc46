/*
 * Shows a paged list of search results for one keyword and one result type, taken from the
 * launching intent's "key" and "searchType" extras. Typing in the action-bar SearchView stores the
 * new keyword and asks the search model for the first page. Pulling up at the list end asks for
 * the next page, using the current item count as the offset. Results come back as
 * kSearchAllCompleted notifications, and onResultBack matches them to the current keyword and type
 * before it replaces or extends the adapter. Tapping a result opens its session, department or
 * message. kSessionRead notifications clear the unread and @ markers on any listed session.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Selection;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListView;

import im.xinda.youdu.adapter.SearchResultAdapter;
import im.xinda.youdu.datastructure.search.ContactItem;
import im.xinda.youdu.datastructure.search.DeptItem;
import im.xinda.youdu.datastructure.search.MessageItem;
import im.xinda.youdu.datastructure.search.SearchItem;
import im.xinda.youdu.datastructure.search.SessionItem;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ChatMsgInfo;
import im.xinda.youdu.item.SessionInfo;
import im.xinda.youdu.lib.anim.library.PullToRefreshBase;
import im.xinda.youdu.lib.anim.library.PullToRefreshListView;
import im.xinda.youdu.lib.log.Logger;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchMoreActivity extends BaseActivity implements  AdapterView.OnItemClickListener {
    /**
     * Current query text; it is set from the intent and then overwritten on each text change, and
     * incoming results are compared against it.
     */
    private String keyword;
    private String searchType;

    private SearchResultAdapter resultAdapter;
    private PullToRefreshListView listView;
    FrameLayout touchInterceptor;
    private AutoCompleteTextView searchEdit;


    /**
     * Keyword of the last result set loaded into the adapter; a result for a different keyword
     * replaces the list, and a result for the same keyword is appended.
     */
    private String lastKeyword = "";


    /**
     * Page size for every search request; it is also used as the limit when more results are
     * loaded.
     */
    private final int pageSize = 20;

    @Override
    public boolean handleIntent(Intent intent) {
        keyword = intent.getExtras().getString("key");
        searchType = intent.getExtras().getString("searchType");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.search;
    }

    @Override
    public void initSetting(ActionBarSettings setting) {
        setting.visible = true;
        setting.title = "更多";
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        touchInterceptor = (FrameLayout) findViewById(R.id.touchInterceptor);
    }

    @Override
    public void bindDataAndSetListeners() {
        // Keeps the window from resizing when the keyboard opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        resultAdapter = new SearchResultAdapter(this);

        // Only pull-up at the end is enabled, so the pull-down callback below is never needed.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy().setLoadingDrawable(null);
        listView.getRefreshableView().setAdapter(resultAdapter);
        listView.getRefreshableView().setOnItemClickListener(this);
        touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Each touch-down hides the keyboard, and focus is cleared only when the keyword
                // is empty and the touch lands outside the focused search field's on-screen
                // bounds.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    DensityUtils.hideKeyboard(SearchMoreActivity.this, view);

                    if (StringUtils.isEmptyOrNull(keyword)) {
                        if (searchEdit != null && searchEdit.isFocused()) {
                            Rect rect = new Rect();
                            searchEdit.getGlobalVisibleRect(rect);
                            if (!rect.contains((int) motionEvent.getRawX(),
                                    (int) motionEvent.getRawY())) {
                                searchEdit.clearFocus();
                            }
                        }
                    }
                }
                // Returning false leaves the touch unconsumed, so the views underneath still
                // receive it.
                return false;
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Offset is the number of items already shown: with 40 items loaded, this requests
                // items 40 to 59 for the same keyword and type.
                ModelManager.getModelMgr().getSearchModel().searchAllByKeyAndSearchType(keyword, searchType, resultAdapter.getCount(), pageSize);
            }
        });
    }

    @Override
    public void setPart() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.actionSearch));
        searchView.setIconified(false);

        OrgUtils.customMadeSearchView(this, searchView);

        // Keeps a handle on the SearchView's inner text field so the touch interceptor and focus
        // listener can work on it directly.
        searchEdit = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);

        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    DensityUtils.hideKeyboard(SearchMoreActivity.this, view);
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
                // The keyword is updated before searching, because onResultBack drops results
                // whose key differs from it.
                keyword = newText;
                boolean handled;
                if (StringUtils.isEmptyOrNull(newText)) {
                    handled = false;
                    resultAdapter.clearItems();
                } else {
                    handled = true;
                    searchKeyword(newText);
                }
                return handled;
            }
        });
        // The listener is already attached, so putting the intent's keyword in the field goes
        // through onQueryTextChange and starts the first search. keyword must be non-null here,
        // because its length is read for the cursor position.
        searchEdit.setText(keyword);
        Selection.setSelection(searchEdit.getText(), keyword.length());
        // Focus is moved to the window decor view so the keyboard does not open over the results
        // at start.
        searchView.clearFocus();
        this.getWindow().getDecorView().requestFocus();

        return super.onCreateOptionsMenu(menu);
    }

    private void searchKeyword(String keyword) {
        // Searches with the field keyword, which onQueryTextChange has just set to the same text,
        // from offset 0 to load a fresh first page.
        ModelManager.getModelMgr().getSearchModel().searchAllByKeyAndSearchType(this.keyword, searchType, 0, pageSize);
    }

    /**
     * Handles every search result broadcast; results for a different keyword or type are ignored.
     */
    @NotificationHandler(name = "kSearchAllCompleted")
    private void onResultBack(String key, String searchType, List<SearchItem> items) {

        // For contact results, the users' gids are collected and passed to the state model before
        // the list is updated; this cast assumes every item in that result type is a ContactItem.
        if (keyword.equals(key) && this.searchType.equals(searchType)) {
            if (searchType.equals("01.result_contacts")) {
                if (items != null) {
                    List<Long> userGids = new ArrayList<Long>(items.size());
                    for (SearchItem item : items) {
                        userGids.add(((ContactItem) item).getUserInfo().getGid());
                    }
                    ModelManager.getModelMgr().getStateModel().signUserListState(userGids);
                }
            }

            // A new keyword resets the list, and a null item list clears it. A repeat of the same
            // keyword appends the page, and a null list then leaves the list as it is.
            if (!lastKeyword.equals(key)) {
                if (items == null)
                    resultAdapter.clearItems();
                else
                    resultAdapter.resetItems(key, items);

                lastKeyword = key;
            } else {
                if (items != null)
                    resultAdapter.addItems(keyword, items);
            }

            // Ends the pull-up loading indicator after any matching result, even an empty one.
            listView.onRefreshComplete(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter index is the list position minus one: a tap at position 1 reads adapter item
        // 0. Items that are not sessions, departments or messages do nothing.
        SearchItem item = resultAdapter.getItem(i - 1);
        if (item instanceof SessionItem) {
            Navigator.gotoSession(this, ((SessionItem) item).getUiSessionInfo().getSessionId());
        } else if (item instanceof DeptItem) {
            Navigator.gotoDept(this, ((DeptItem) item).getOrgDeptInfo().getDeptId());
        } else if (item instanceof MessageItem) {
            ChatMsgInfo info = OrgUtils.toChatMsgInfo(((MessageItem) item).getMessageInfo());
            // The message is opened as a collected item that is not the user's own, with its
            // collect time taken from the search item.
            info.setIsMine(false);
            info.setCollecTime(((MessageItem) item).getCollecTime());
            Navigator.gotoCollectDetail(this, info, 1);
        }
    }


    /**
     * 置已读
     */
    @NotificationHandler(name = "kSessionRead")
    public void updateIsRead(String sessionId) {
        // The adapter is refreshed only when the session's unread count or @ flag actually
        // changed.
        int index = findSessionPosition(sessionId);
        if (index != -1) {
            boolean needRefresh = false;
            SearchItem searchItem = resultAdapter.getItem(index);
            if (searchItem instanceof SessionItem) {
                SessionInfo sessionInfo = ((SessionItem) searchItem).getUiSessionInfo();
                if (sessionInfo.getUnreadSize() > 0) {
                    sessionInfo.setUnreadSize(0);
                    needRefresh = true;
                }
                if (sessionInfo.isAt()) {
                    sessionInfo.setIsAt(false);
                    needRefresh = true;
                }
                if (needRefresh) {
                    resultAdapter.notifyDataSetChanged();
                }
            }
        } else {
            Logger.error("can not found " + sessionId);
        }
    }

    /**
     * Linear scan in adapter order that returns the index of the first session item with this id,
     * or -1 if none is listed.
     */
    private int findSessionPosition(String sessionId) {
        int index = -1;
        for (int i = 0; i < resultAdapter.getCount(); i++) {
            SearchItem searchItem = resultAdapter.getItem(i);
            if (searchItem instanceof SessionItem) {
                if (((SessionItem) searchItem).getUiSessionInfo().getSessionId().equals(sessionId)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }
}
