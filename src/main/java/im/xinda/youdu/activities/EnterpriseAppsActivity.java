/*
 * Shows the enterprise app list in a RecyclerView with pull-to-refresh, an empty-state overlay and
 * a search mode that swaps in a second adapter. Apps arrive from fetchApps2 or the app-list
 * notification, are stored in appInfos and passed to refreshAppList. That method rebuilds the
 * appsByKey search index and then, on the main executor, sorts the list and loads it into
 * appAdapter. Notices arrive from findToolbarViews or their notification and go through
 * showNotices; whichever of the two paths runs first creates and attaches appAdapter. Search
 * queries are matched against appsByKey off the main thread and the results are posted into
 * searchAdapter.
 */
package im.xinda.youdu.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import im.xinda.youdu.adapter.AppListAdapter;
import im.xinda.youdu.dialog.ListDialog;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.lib.executor.Executors;
import im.xinda.youdu.lib.executor.Task;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.PinyinUtils;
import im.xinda.youdu.utils.DensityUtils;
import im.xinda.youdu.widget.DividerDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class EnterpriseAppsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AppListAdapter.AppSelectionListener {

    private RecyclerView recyclerView;

    private SwipeRefreshLayout refreshLayout;
    private AutoCompleteTextView searchText;

    /**
     * Created lazily on the main thread by showNotices or refreshAppList, so it stays null until
     * the first app list or notice list arrives; the notification handlers check for null before
     * using it.
     */
    AppListAdapter appAdapter;
    /**
     * Created on the first expansion of the search item and kept afterwards, so results from an
     * earlier search stay in it until the next query change.
     */
    AppListAdapter searchAdapter;

    /**
     * Last app list received; it is replaced as a whole, and refreshAppList sorts this same list
     * in place.
     */
    List<AppInfo> appInfos;

    /**
     * Last notice list from fetchAppNotices, also handed to searchAdapter so that search results
     * carry the same notices.
     */
    List<AppNotice> notices;

    /**
     * Overlay added over the whole content in findViewIds; markSessionRead is the only code here
     * that shows or hides it.
     */
    View emptyView;
    TextView emptyTipView;

    DividerDecoration dividerDecoration;

    /****
     * action menu items
     ****/
    ListDialog actionMenu;

    /**
     * True while the search action view is expanded; it decides which adapter's item count
     * markSessionRead checks.
     */
    boolean searching = false;

    /**
     * Search index with two keys per app, the value of PinyinUtils.match for the name and the raw
     * name, both mapping to the same AppInfo. If two apps share a key, the one later in appInfos
     * wins.
     */
    HashMap<String, AppInfo> appsByKey = new HashMap<String, AppInfo>();

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.apps;
    }

    @Override
    public void initSetting(ActionBarSettings setting) {
        setting.notificationEnabled = true;
        setting.title = "企业应用";
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);

        // Inflated with a null parent and attached through addContentView at full size, so it sits
        // over the list; it starts hidden until a count is known.
        emptyView = LayoutInflater.from(this).inflate(R.layout.emptyview_nocontent, null);
        emptyTipView = (TextView) emptyView.findViewById(R.id.listview_empty_tip);
        emptyTipView.setText("暂无企业应用，可在管理后台添加");
        addContentView(emptyView, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        emptyView.setVisibility(View.GONE);

        refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.logo_blue);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Shows the empty view only when the adapter in use (searchAdapter while searching, otherwise
     * appAdapter) has zero items or, for appAdapter, is not made yet. Both callers run it on the
     * main thread.
     */
    private void markSessionRead() {
        if (searching) {
            if (searchAdapter.getItemCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (appAdapter == null || appAdapter.getItemCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void bindDataAndSetListeners() {
        // The divider is built before any adapter exists because both lazy-creation paths add it
        // to the RecyclerView.
        dividerDecoration = new DividerDecoration(this, 1, getResources().getDrawable(R.drawable.listview_divider));
        dividerDecoration.setHeight(1);

        // Cached fetch; only pull-to-refresh forces a reload.
        fetchApps2(false);

        findToolbarViews();

        // Opening this screen records that the app list has been entered and clears the new-app
        // flag.
        if (!ModelManager.getModelMgr().getDataManager().getCollectionDataManager().hasEnterAppList()) {
            ModelManager.getModelMgr().getDataManager().getCollectionDataManager().setHasEnterAppList(true);
        }

        if (ModelManager.getModelMgr().getDataManager().getCollectionDataManager().hasNewApp()) {
            ModelManager.getModelMgr().getDataManager().getCollectionDataManager().setHasNewApp(false, true);
        }
    }

    private void findToolbarViews() {
        // Requests the app notices; the callback keeps them in notices for later search results
        // and renders them through showNotices.
        ModelManager.getModelMgr().getCollectionModel().fetchAppNotices(new ResultCallback<List<AppNotice>>() {
            @Override
            public void onFinished(List<AppNotice> result) {
                notices = result;
                showNotices(result);
            }
        });
    }

    private void fetchApps2(boolean forceRefresh) {
        ModelManager.getModelMgr().getCollectionModel().fetchApps(forceRefresh, new ResultCallback<List<AppInfo>>() {
            @Override
            public void onFinished(List<AppInfo> result) {
                // A null result is ignored, so the previous list stays and a running refresh
                // spinner is left to onRefresh's timeout.
                if (result != null) {
                    appInfos = result;
                    refreshAppList();
                }
            }
        });
    }

    private void showNotices(final List<AppNotice> list) {
        // UI work is posted to the main executor. This path also creates appAdapter when notices
        // arrive before apps.
        Executors.getMainExecutor().post(new Task() {
            @Override
            public void run() {
                if (appAdapter == null) {
                    appAdapter = new AppListAdapter(EnterpriseAppsActivity.this, EnterpriseAppsActivity.this);
                    appAdapter.setiSelectMode(false);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(EnterpriseAppsActivity.this));
                    recyclerView.addItemDecoration(dividerDecoration, 0);
                    recyclerView.setAdapter(appAdapter);
                }
                appAdapter.resetNotices(list);
                markSessionRead();
            }
        });
    }

    private void refreshAppList() {
        // The index is rebuilt on the calling thread before the UI update is posted. For example,
        // an app named X gets the keys PinyinUtils.match(X) and X.
        appsByKey.clear();
        if (appInfos != null) {
            for (AppInfo info : appInfos) {
                appsByKey.put(PinyinUtils.match(info.getAppName()), info);
                appsByKey.put(info.getAppName(), info);
            }
        }

        // Read here and handed to the posted task, which applies it as the new-app markers.
        final Set<String> newAppIds = ModelManager.getModelMgr().getDataManager().getCollectionDataManager().getNewAppIds();

        Executors.getMainExecutor().post(new Task() {
            @Override
            public void run() {
                // The spinner stops even when appInfos is null.
                refreshLayout.setRefreshing(false);
                if (appInfos != null) {
                    // Sorts the shared list in place using AppInfo's natural ordering, so appInfos
                    // itself is reordered.
                    Collections.sort(appInfos);
                    if (appAdapter == null) {
                        appAdapter = new AppListAdapter(EnterpriseAppsActivity.this, EnterpriseAppsActivity.this);
                        appAdapter.setiSelectMode(false);
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setLayoutManager(new LinearLayoutManager(EnterpriseAppsActivity.this));
                        recyclerView.addItemDecoration(dividerDecoration, 0);
                        recyclerView.setAdapter(appAdapter);
                    }
                    appAdapter.setItems(appInfos);
                    appAdapter.setNewAppIds(newAppIds);
                    markSessionRead();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ent_app, menu);

        MenuItem item = menu.findItem(R.id.actionSearch);

        final MenuItem moreItem = menu.findItem(R.id.system_more);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

        OrgUtils.customMadeSearchView(EnterpriseAppsActivity.this, searchView);

        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                // Expanding search sets the flag, hides the more item, disables nested scrolling
                // on the refresh layout and shows searchAdapter in place of the main list.
                searching = true;

                moreItem.setVisible(false);

                refreshLayout.setNestedScrollingEnabled(false);
                if (searchAdapter == null) {
                    searchAdapter = new AppListAdapter(EnterpriseAppsActivity.this, EnterpriseAppsActivity.this);
                }
                recyclerView.setAdapter(searchAdapter);

                if (emptyTipView != null) {
                    emptyTipView.setText(R.string.search_app_hint);
                }

                markSessionRead();

                return true;
            }


            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                searching = false;

                moreItem.setVisible(true);

                refreshLayout.setNestedScrollingEnabled(true);
                // Collapsing restores the main adapter and recomputes the empty view for it.
                recyclerView.setAdapter(appAdapter);
                markSessionRead();

                if (emptyTipView != null) {
                    emptyTipView.setText(R.string.search_app_hint);
                }
                return true;
            }
        });

        searchText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);

        // When the field loses focus, the keyboard is hidden and the item collapses, which runs
        // the collapse listener above.
        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    DensityUtils.hideKeyboard(EnterpriseAppsActivity.this, v);
                    item.collapseActionView();
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change reruns the filter. Submit returns false, which leaves
                // submission to the SearchView's default handling.
                filterApps(newText);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void filterApps(final String query) {
        // Matching runs on the global executor, and the adapter update is posted back to the main
        // executor.
        Executors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {

                final List<AppInfo> filtered = new ArrayList<AppInfo>();

                // A null or empty query produces an empty list, so clearing the field shows the
                // empty view.
                if (!StringUtils.isEmptyOrNull(query)) {
                    for (String key : appsByKey.keySet()) {
                        AppInfo info = appsByKey.get(key);
                        // Case-sensitive substring match on each key. The contains check stops an
                        // app whose name and pinyin keys both match from being added twice.
                        // Results follow HashMap iteration order, not the sorted order.
                        if (key.contains(query)) {
                            if (!filtered.contains(info)) {
                                filtered.add(info);
                            }
                        }
                    }
                }

                Executors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        searchAdapter.setItems(filtered);
                        searchAdapter.setNotices(notices);
                        searchAdapter.notifyDataSetChanged();
                        // Runs after the items are set so the empty view reflects the new count.
                        markSessionRead();
                    }
                });

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Builds a one-entry dialog; picking that entry opens the help page through
            // Navigator.gotoYouduWeb. Every item still falls through to super.
            case R.id.system_more:
                final List<String> items = new ArrayList<String>();
                items.add("如何添加企业应用");
                actionMenu = new ListDialog(this, items);
                actionMenu.setOnItemClickListener(new ListDialog.ItemClickListener() {
                    @Override
                    public void onItemClick(String content) {
                        if (content.equals(items.get(0))) {
                            Navigator.gotoYouduWeb(EnterpriseAppsActivity.this, "http://help.example/phone_page/app.html", 0, content);
                        }
                    }
                });
                actionMenu.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @NotificationHandler(name = "kNotificationAppInfoListUpdated")
    void onAppChange() {
        Executors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                final Set<String> newAppIds = ModelManager.getModelMgr().getDataManager().getCollectionDataManager().getNewAppIds();
                final List<AppInfo> appInfos = ModelManager.getModelMgr().getDataManager().getCollectionDataManager().getAppInfos();

                ModelManager.getModelMgr().getCollectionModel().hideInvalidApps(appInfos);

                EnterpriseAppsActivity.this.appInfos = appInfos;
                refreshAppList();

                Executors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        if (appAdapter != null) {
                            appAdapter.setItems(appInfos);
                            appAdapter.setNewAppIds(newAppIds);
                            appAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    @NotificationHandler(name = "kSaveNewAppNotification")
    void onHasNewApps(final Set<String> newAppIds) {
        if (appAdapter != null) {
            appAdapter.setNewAppIds(newAppIds);
            appAdapter.notifyDataSetChanged();
        }
    }

    @NotificationHandler(name = "APP_NOTICES_CHANGES")
    void onAppNoticeChanges(List<AppNotice> notices) {
        showNotices(notices);
    }

    @Override
    public void setPart() {

    }

    @Override
    public void onSelect(AppInfo appInfo) {

    }

    @Override
    public void unSelect(AppInfo appInfo) {

    }

    @Override
    public void onItemClick(AppInfo appInfo) {
        Navigator.gotoAppByAppInfo(this, appInfo);
        ModelManager.getModelMgr().getCollectionModel().setAppReaded(appInfo.getAppId());
        appAdapter.notifyDataSetChanged();
    }

    @Override
    public void outOfBound() {

    }

    @Override
    public void onRefresh() {
        fetchApps2(true);
        Executors.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 10 * 1000);
    }
}
