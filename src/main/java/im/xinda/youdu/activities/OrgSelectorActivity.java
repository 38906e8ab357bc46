/*
 * Lets the user pick people from an organization tree or from a search, then returns their ids as
 * "SELECTED_IDS". handleIntent reads the preselected ids, the locked (unselectable) ids, the
 * button text, the title and the limit. bindDataAndSetListeners creates three adapters (tree,
 * search results, sibling departments) and asks the org model to build the root department. The
 * model's results come back through the methods marked with NotificationHandler, which rebuild
 * those adapters. The selection lives in selectedUserIds and in the selectedContainer strip, and
 * refreshSelection copies it to both list adapters and the confirm button. deptStack records the
 * departments drilled into, and back navigation pops it.
 */
package im.xinda.youdu.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import im.xinda.youdu.adapter.OrgDeptAdapter;
import im.xinda.youdu.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.item.UserItem;
import im.xinda.youdu.lib.anim.library.PullToRefreshBase;
import im.xinda.youdu.lib.anim.library.PullToRefreshListView;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.utils.AvatarUtils;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.DensityUtils;
import im.xinda.youdu.widget.ColorGradButton;
import im.xinda.youdu.widget.CustomHorizontalScrollView;
import im.xinda.youdu.widget.DeptPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Receives taps from the tree and search adapters through OrgSelectListener, and removals from the
 * selected-people strip through RemoveListener.
 */
public class OrgSelectorActivity extends BaseActivity implements OrgDeptAdapter.OrgSelectListener, CustomHorizontalScrollView.RemoveListener {

    private PullToRefreshListView listView;
    private ColorGradButton confirmButton;
    private CustomHorizontalScrollView selectedContainer;

    private View emptyView;
    private LinearLayout emptyIconLayout;
    private TextView emptyTitleView;
    private LinearLayout searchTipLayout;
    private TextView searchTipView;
    private ColorGradButton downloadButton; //下载搜索索引

    /**
     * Ids preselected by the caller; they are read only once, in setPart.
     */
    ArrayList<Long> selectedIds;
    /**
     * Locked ids from the caller; setPart copies them into unselectableUserIds, which is the list
     * used afterwards.
     */
    ArrayList<Long> unselectableIds;
    String confirmText;
    private String title = "";
    /**
     * Working selection returned on confirm or back. It can also hold locked ids, which
     * addUserInfo stores here without showing them in the strip.
     */
    private ArrayList<Long> selectedUserIds = new ArrayList<Long>();
    ArrayList<Long> unselectableUserIds = new ArrayList<Long>();

    /**
     * orgAdapter shows the department tree, searchAdapter shows search results, and popupAdapter
     * lists sibling departments in the switch popup.
     */
    private OrgDeptAdapter orgAdapter;
    OrgDeptAdapter searchAdapter;
    OrgDeptAdapter popupAdapter;

    /**
     * Zero stands for the root. onCreateOptionsMenu and buildEqualDepts use it to decide between
     * the enterprise title and the department switch menu.
     */
    long currentDeptId = 0;

    OrgDeptInfo rootDept;
    OrgDeptInfo currentDept;
    View equalDeptHeader;

    LinearLayout switchMenu;
    TextView currentDeptView;
    ImageView arrowImage;
    DeptPopupWindow deptPopup;
    List<OrgDeptInfo> equalDepts = new ArrayList<OrgDeptInfo>();
    @Override
    public int getContentViewId() {
        return R.layout.org_selector;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        selectedIds = (ArrayList<Long>) intent.getSerializableExtra("SELECTED_IDS");
        unselectableIds = (ArrayList<Long>) intent.getSerializableExtra("UNSELECTABLEIDS");
        confirmText = intent.getStringExtra("confirmText");
        title = intent.getStringExtra("title");
        // Falls back to 80, the same as the field's initial value, when the caller passes no
        // limit.
        maxSelect = intent.getIntExtra("maxSelect", 80);
        if(StringUtils.isEmptyOrNull(confirmText)){
            confirmText = "确定";
        }
        return false;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.showActionbar = true;
        settings.titleText = "";
        settings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        selectedContainer = (CustomHorizontalScrollView)findViewById(R.id.selectedContainer);
        confirmButton = (ColorGradButton) findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(confirmClickListener);
        arrowImage = (ImageView)findViewById(R.id.ivArrow);
        currentDeptView = (TextView)findViewById(R.id.tvCurrentDept);
        // Inflated without a parent because it is handed to DeptPopupWindow as the header of the
        // sibling list.
        equalDeptHeader = LayoutInflater.from(this).inflate(R.layout.equal_dept_header_view,null);

        // One empty view serves both adapters. The search and collapse paths switch its icon,
        // title, tip and download button on and off.
        emptyView = LayoutInflater.from(this).inflate(R.layout.emptyview_search, null);
        emptyIconLayout = (LinearLayout) emptyView.findViewById(R.id.listview_empty_icon_ll);
        emptyTitleView = (TextView) emptyView.findViewById(R.id.emptyTitle);
        searchTipLayout = (LinearLayout) emptyView.findViewById(R.id.search_tip_Ll);
        searchTipView = (TextView)emptyView.findViewById(R.id.search_tip_textview);
        downloadButton = (ColorGradButton) emptyView.findViewById(R.id.downloadBtn);
        downloadButton.setEnabled(true);
        downloadButton.setFocus(true);
    }

    @Override
    public void bindDataAndSetListeners() {
        orgAdapter = new OrgDeptAdapter(this, this, false);
        orgAdapter.setmIsSelectorMode(true);
        orgAdapter.setMaxSelectCount(maxSelect);
        searchAdapter = new OrgDeptAdapter(this, this, true);
        searchAdapter.setmIsSelectorMode(true);
        listView.setAdapter(orgAdapter);
        selectedContainer.setOnRemoveAllListener(this);
        // Only requests the root build; the tree is filled later, when kBuildDeptSuccess arrives
        // at onBuildSuccess.
        ModelManager.getModelMgr().getOrgModel().buildDeptList(0);

        // Choosing a sibling in the popup builds that department and sets currentDeptId before
        // initToolbar, then closes the popup. It does not push onto deptStack.
        popupAdapter = new OrgDeptAdapter(this, new OrgDeptAdapter.OrgSelectListener() {
            @Override
            public void selectDept(OrgDeptInfo dept) {
                ModelManager.getModelMgr().getOrgModel().buildDeptList(dept.getDeptId());
                currentDeptId = dept.getDeptId();
                initToolbar();
                deptPopup.dismiss();
            }

            @Override
            public void selectSecondDept(OrgDeptInfo secondDept) {

            }

            @Override
            public void selectUserInfo(UserInfo userInfo) {

            }

            @Override
            public void unSelectUserInfo(UserInfo userInfo) {

            }
        }, true);

        //绑定翻页
        final int pageSize = 20;
        // Paging for search results. onScroll only marks a pending load when the last row is
        // visible and there are more than 2 rows. The load runs once scrolling goes idle (state
        // 0), at offset searchAdapter.getCount(). With 20 rows shown, the next request is offset
        // 20, limit 20.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean pendingLoad = false;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // No visible rows means the list has not been laid out yet, so there is nothing to
                // measure.
                if (visibleItemCount == 0)
                    return;

                if (searching && firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 2) {
                    pendingLoad = true;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (searching && pendingLoad && scrollState == 0) {
                    searchUsers(searchKey, searchAdapter.getCount(), pageSize);
                    pendingLoad = false;
                }
            }
        });

        // The pull-to-refresh wrapper is used as a plain list.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        ((ListView) listView.getRefreshableView()).setEmptyView(emptyView);
    }
    @NotificationHandler(name = "onFetchPrefixUserInfos")
    public void onFetchPrefixUserInfos(ArrayList<UserInfo> users){
        // Each user fetched by syncSelection goes through addUserInfo, so preselected users appear
        // in the strip and locked users join selectedUserIds.
        for (UserInfo userInfo:users){
            addUserInfo(userInfo);
        }
    }
    @NotificationHandler(name = "kBuildDeptSuccess")
    void onBuildSuccess(OrgDeptInfo dept) {
        // The root build is kept and pushed as the bottom of deptStack. Child builds were already
        // pushed by selectSecondDept.
        if (dept.getDeptId() == 0) {
            rootDept = dept;
            deptStack.push(dept);
            emptyTitleView.setText(R.string.org_is_empty);
        } else {
            emptyTitleView.setText(R.string.dept_is_empty);
        }
        currentDept = dept;
        orgAdapter.rebuildOrg(dept, false);

        currentDeptId = dept.getDeptId();
        // Sibling departments of the shown department arrive later in buildEqualDepts.
        ModelManager.getModelMgr().getOrgModel().getEqualDepts(currentDeptId);
    }

    @NotificationHandler(name = "kStateDeptInfoNotification")
    public void onStateNotification(boolean sort, List<Long> ids) {
        // At the root, or when no re-sort is asked for, a redraw is enough. Otherwise the current
        // department's children are reordered by the given ids and rebuilt.
        if (orgAdapter.getRootDept().getDeptId() == 0 || !sort) {
            orgAdapter.notifyDataSetChanged();
        } else {
            OrgUtils.sortByDeptInfo(orgAdapter.getRootDept(), ids);
            orgAdapter.rebuildOrg(orgAdapter.getRootDept(), false);

        }
    }

    /**
     * Runs after expandNode loads a node's children. The shown department is rebuilt, and the
     * state model is asked to track the gids of that node's users.
     */
    @NotificationHandler(name = "kNotificationExpandNodeCompleted")
    private void onExpandNodeCompleted(OrgDeptInfo dept){
        orgAdapter.rebuildOrg(currentDept, false);
        orgAdapter.notifyDataSetChanged();

        if(dept.getChildrenUsers() != null && !dept.getChildrenUsers().isEmpty()){
            List<Long> uids = new ArrayList<Long>();
            for(UserItem userItem: dept.getChildrenUsers()){
                uids.add(userItem.getUserInfo().getGid());
            }
            ModelManager.getModelMgr().getStateModel().signUserListState(uids);
        }
    }
    @Override
    public void setPart() {
        // Must run after handleIntent and bindDataAndSetListeners, because it uses the intent
        // lists and both adapters. syncSelection then fetches the users, and they return through
        // onFetchPrefixUserInfos.
        unselectableUserIds.addAll(unselectableIds);
        orgAdapter.setMaxSelectCount(maxSelect);
        syncSelection(selectedIds,unselectableIds);
    }

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Counts only the strip, so a selection made up only of locked users cannot be
            // confirmed.
            if(selectedContainer.getSelectCount() == 0){
                return;
            }
            Intent data = new Intent();
            // The returned list can include locked ids that entered through addUserInfo.
            data.putExtra("SELECTED_IDS", selectedUserIds);
            setResult(RESULT_OK, data);
            OrgSelectorActivity.this.finish();
        }
    };
    /**
     * Stays at 0 or 180, the angle the arrow currently rests at.
     */
    int arrowRotation = 0;
    public void turn(){
        // Rotates half a turn about the image centre, starting from the stored angle: 0→180 stores
        // 180, then 180→360 stores 0. Fill-after keeps the arrow at its final angle.
        RotateAnimation animation = new RotateAnimation(arrowRotation,arrowRotation + 180,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        arrowRotation = (arrowRotation + 180) % 360;
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(250);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        arrowImage.startAnimation(animation);
    }
    public void popupDepts(){
        // The popup is created once and reused. Its dismiss listener turns the arrow back, so each
        // show and dismiss leaves the arrow where it started.
        if (deptPopup == null){
            deptPopup = new DeptPopupWindow(this,popupAdapter,equalDeptHeader,null,new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    turn();
                }
            });
        }
        deptPopup.show(toolbar);
        turn();
    }

    @Override
    public void selectDept(OrgDeptInfo dept) {
        // A department is expanded only when none of its children are loaded yet. The result comes
        // back through kNotificationExpandNodeCompleted.
        if((dept.getChildrenDepts() == null || dept.getChildrenDepts().isEmpty()) &&
                (dept.getChildrenUsers() == null || dept.getChildrenUsers().isEmpty())) {
            ModelManager.getModelMgr().getOrgModel().expandNode(dept);
        }
    }

    @Override
    public void selectSecondDept(OrgDeptInfo dept) {
        // Drills into a sub-department. The push comes before the build result arrives, so
        // handleBack can return to the department underneath.
        currentDeptId = dept.getDeptId();
        ModelManager.getModelMgr().getOrgModel().buildDeptList(dept.getDeptId());
        deptStack.push(dept);
        initToolbar();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void selectUserInfo(UserInfo userInfo) {
        addUserInfo(userInfo);
    }

    /**
     * A gid that is already present is ignored. A locked gid is added to selectedUserIds but not
     * to the strip, so the button count does not include it.
     */
    private void addUserInfo(UserInfo userInfo) {
        boolean doAdd = false;
        if (!selectedUserIds.contains(userInfo.getGid())) {
            selectedUserIds.add(userInfo.getGid());
            if(unselectableUserIds.contains(userInfo.getGid())) {
                doAdd = true;
            }
            if (!doAdd) {
                selectedContainer.addNewItem(userInfo.getGid(),
                        AvatarUtils.getHead(userInfo.getGender() == 0, userInfo.getGid()), OrgUtils.getOrgDisplayName(userInfo));
            }
        }
        refreshSelection();
    }

    /**
     * Only the gid of the argument is read, which lets onRemove pass a UserInfo that has nothing
     * but a gid.
     */
    private void removeUserInfo(UserInfo userInfo) {
        if (selectedUserIds.contains(userInfo.getGid())) {
            selectedUserIds.remove(userInfo.getGid());
            selectedContainer.deleteOldItem(userInfo.getGid());
        }
        refreshSelection();
    }
    @Override
    public void unSelectUserInfo(UserInfo userInfo) {
        removeUserInfo(userInfo);
    }

    /**
     * Both adapters get the same lists, so the tree and the search results show the same checks.
     * With 3 people in the strip the button reads "确定(3)", or the caller's text with (3).
     */
    private void refreshSelection() {
        orgAdapter.setSelectedIds(selectedUserIds);
        orgAdapter.addUnSelectableIds(unselectableUserIds);
        searchAdapter.setSelectedIds(selectedUserIds);
        searchAdapter.addUnSelectableIds(unselectableUserIds);
        if (selectedContainer.getSelectCount() > 0) {
            confirmButton.setFocus(true);
            confirmButton.setEnabled(true);
            confirmButton.setText(String.format("%s(%d)", confirmText, selectedContainer.getSelectCount()));
        } else {
            confirmButton.setFocus(false);
            confirmButton.setEnabled(false);
            confirmButton.setText(confirmText);
        }
    }

    AutoCompleteTextView searchInput;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_button, menu);
        final MenuItem searchItem = menu.findItem(R.id.actionSearch);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        OrgUtils.customMadeSearchView(this, searchView);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The searching flag enables paging and decides which adapter the list shows.
                searching = true;
                listView.setAdapter(searchAdapter);
                if (searchTipView != null) {
                    searchTipView.setText(R.string.emptyview_search_text);
                    searchTipLayout.setVisibility(View.VISIBLE);
                }
                if(emptyIconLayout != null){
                    emptyIconLayout.setVisibility(View.GONE);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searching = false;
                listView.setAdapter(orgAdapter);
                supportInvalidateOptionsMenu();
                if (emptyTitleView != null) {
                    emptyTitleView.setText(R.string.org_is_empty);
                }
                if(emptyIconLayout != null){
                    emptyIconLayout.setVisibility(View.VISIBLE);
                }
                if(searchTipLayout != null){
                    downloadButton.setVisibility(View.GONE);
                    searchTipLayout.setVisibility(View.GONE);
                }
                return true;
            }
        });

        // Losing focus hides the keyboard, collapses the search and redraws the toolbar for the
        // current department.
        searchInput = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            @TargetApi(14)
            public void onFocusChange(View view, boolean hasFocuse) {
                if (!hasFocuse) {
                    DensityUtils.hideKeyboard(OrgSelectorActivity.this, view);
                    searchItem.collapseActionView();
                    initToolbar();
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String s) {
                // Every change of text starts a new query at offset 0 with a page of 20.
                searchUsers(s, 0, 20);
                return true;
            }
        });
        switchMenu = (LinearLayout)findViewById(R.id.switchMenu);

        // At the root the title is the caller's title or, if that is empty, the enterprise name.
        // Elsewhere the title is blank and the switch menu shows the department name, which
        // buildEqualDepts sets. supportInvalidateOptionsMenu reruns this branch.
        if(currentDeptId == 0) {
            switchMenu.setVisibility(View.GONE);
            String titleText = StringUtils.isEmptyOrNull(title) ? ModelManager.getModelMgr().getOrgModel().getEnterpriseName(): title;
            setToolbar(titleText, NavigationIcon.BACK);
            if(currentDeptView != null){
                currentDeptView.setText(titleText);
            }
        } else {
            setToolbar("",NavigationIcon.BACK);
            switchMenu.setVisibility(View.VISIBLE);
        }
        switchMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDepts();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells a new query, whose results replace the list, apart from a further page of the same
     * key, whose results are appended.
     */
    String lastSearchKey = "";
    private void searchUsers(final String key, int offset, int limit) {
        searchKey = key;
        // An empty key clears the results without querying the search model.
        if (StringUtils.isEmptyOrNull(searchKey)) {
            emptyTitleView.setText(R.string.emptyview_search_text);
            emptyIconLayout.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            searchAdapter.clearData();
            searchAdapter.notifyDataSetChanged();
        } else {
            ModelManager.getModelMgr().getSearchModel().searchUsersByKey(searchKey, offset, limit);
        }

    }
    /**
     * Leaves with RESULT_CANCELED but still returns the current selection.
     */
    public void onKeyDown(){
        Intent data = new Intent();
        data.putExtra("SELECTED_IDS", selectedUserIds);
        setResult(RESULT_CANCELED, data);
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(handleBack()){
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
   private boolean handleBack(){
       // Back at the root closes the screen. Otherwise it moves one level up: stack [root, A, B]
       // pops B and shows A. It returns false when there is no level to go back to.
       if(orgAdapter.getRootDept() != null && orgAdapter.getRootDeptId() == 0){
           onKeyDown();
           return true;
       }else if (deptStack.size() >= 2) {
           deptStack.pop();
           currentDept = deptStack.peek();
           orgAdapter.rebuildOrg(currentDept, false);
           selectDeptInfo(currentDept);
           return true;
       }
       return false;
   }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts as back and is always consumed, even when handleBack
            // does nothing.
            case android.R.id.home: {
                handleBack();
                return true;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    boolean searching = false;
    String searchKey;

    /**
     * Departments drilled into, with the root at the bottom once it has been built.
     */
    Stack<OrgDeptInfo> deptStack = new Stack<OrgDeptInfo>();

    /**
     * Nothing is rebuilt here. It only updates the id, the sibling list and the toolbar for a
     * department that is already shown.
     */
    void selectDeptInfo(OrgDeptInfo deptToSelect) {
        currentDeptId = deptToSelect.getDeptId();
        ModelManager.getModelMgr().getOrgModel().getEqualDepts(currentDeptId);
        initToolbar();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onRemoveAll() {
        selectedUserIds.clear();
        orgAdapter.clearSelected();
        refreshSelection();
        syncSelection(unselectableUserIds,unselectableUserIds);
    }

    @Override
    public void onRemove(Object user) {
        // The strip passes back the id it stored as an Object, so it is parsed through its string
        // form into a UserInfo holding only the gid.
        UserInfo userObj = new UserInfo();
        userObj.setGid(Long.parseLong(String.valueOf(user)));
        removeUserInfo(userObj);
        syncSelection(selectedUserIds,unselectableUserIds);
    }

    /**
     * Merges the two lists without duplicates: selected [1,2] and locked [2,5] give [1,2,5]. The
     * users are fetched under the "onFetchPrefixUserInfos" callback name.
     */
    private void syncSelection(ArrayList<Long> selectedIds,ArrayList<Long> unSelectableIds){
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.addAll(selectedIds);
        for (long id:unSelectableIds) {
            if(!ids.contains(id)){
                ids.add(id);
            }
        }
        orgAdapter.setSelectedIds(ids);
        orgAdapter.addUnSelectableIds(unSelectableIds);
        searchAdapter.setSelectedIds(ids);
        searchAdapter.addUnSelectableIds(unSelectableIds);
        ModelManager.getModelMgr().getOrgModel().getUsersByIds(ids, "onFetchPrefixUserInfos");
    }

    @NotificationHandler(name = "SearchUsersCompleted")
    public void didSearchUserCompleted(String key, List<UserItem> users, boolean hasLocalIndex) {
        // Results that arrive for an older key are dropped.
        if (!key.equals(searchKey)) return;

        // Without a local search index the empty view offers a download.
        if(!hasLocalIndex){
            emptyIconLayout.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.gotoSearchIndexDownload(OrgSelectorActivity.this);
                }
            });
            emptyTitleView.setText(!hasLocalIndex?"本地缺少搜索索引库，是否现在下载":"");
        }
        // An empty result clears the list only for a new key, so an empty later page keeps the
        // rows already shown.
        if (users == null || users.isEmpty()) {
            if (!lastSearchKey.equals(key)) {
                searchAdapter.clearData();
                searchAdapter.notifyDataSetChanged();
            }
            if(hasLocalIndex) {
                downloadButton.setVisibility(View.GONE);
                // A key made only of digits and short enough gets the mobile-number tip instead of
                // "no result".
                emptyTitleView.setText(getResources().getString(DensityUtils.isAllDigtalAndKeyLengthLess(searchKey) ?
                        R.string.search_mobile_tip : R.string.search_no_result));
            }
            return;
        }
        if (!lastSearchKey.equals(key)) {
            searchAdapter.buildWithUsers(users);
            lastSearchKey = key;
        } else {
            searchAdapter.buildWithMoreUsers(users);
        }
    }

    @NotificationHandler(name = "kFetchEqualDeptInfo")
    void buildEqualDepts(OrgDeptInfo dept, List<OrgDeptInfo> depts){
        // Away from the root, the switch menu appears, and its label is updated only if the result
        // is for the department being shown.
        if(dept != null && currentDeptId != 0){
            switchMenu.setVisibility(View.VISIBLE);
            if(currentDeptId == dept.getDeptId()){
                String deptName = dept.getDeptName();
                currentDeptView.setText(deptName);
            }
        }
        equalDepts.clear();
        equalDepts.addAll(depts);
        // Removes the department itself from the list, so the popup offers only the other
        // departments.
        equalDepts.remove(dept);
        popupAdapter.buildEqualDepts(equalDepts);
    }

    @NotificationHandler(name = "OutOfRange")
    void outOfRange(int max, int max2send){
        showHint(String.format("超过人数上限\n当前还可选%d人", max2send), false);
    }

    int maxSelect = 80;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After request 4098 returns OK, the current search is run again from offset 0.
        if (resultCode == RESULT_OK && requestCode == 4098) {
            searchUsers(searchKey, 0, 20);
        }
    }
}
