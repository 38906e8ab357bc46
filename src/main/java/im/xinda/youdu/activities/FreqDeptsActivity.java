/*
 * Shows the user's frequent departments as a list, lets them drill into a department, add or
 * remove frequent departments, start group chats from one, and, in select mode, pick users whose
 * ids go back to the caller. handleIntent fills selectMode, requestMode and the id lists, and
 * initSetting and findViewIds read those fields, so they depend on it running first. Data arrives
 * through named notifications: fetchDepartments leads to onFetchFreqDepts, buildDeptList leads to
 * onBuildSuccess, and getUsersByIds leads to onFetchPrefixUserInfos. The adapter's root department
 * decides whether the top-level list or one department's contents is showing. selectedIds is
 * shared by the adapter callbacks, the chip bar and the confirm button.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.adapter.OrgDeptAdapter;
import im.xinda.youdu.dialog.ListDialog;
import im.xinda.youdu.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.utils.AvatarUtils;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.widget.CustomHorizontalScrollView;
import im.xinda.youdu.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class FreqDeptsActivity extends BaseActivity implements
        OrgDeptAdapter.OrgSelectListener,
        CustomHorizontalScrollView.RemoveListener {
    private ListView listView;
    private OrgDeptAdapter adapter;
    private LoadingDialog progressDialog;
    private CustomHorizontalScrollView selectedContainer;
    private Button confirmButton;
    private List<OrgDeptInfo> deptList;
    View emptyView;

    /**
     * When false, the chip bar and the confirm row stay hidden and the adapter is built without
     * selection.
     */
    boolean selectMode = false;//为true的时候是选择模式
    /**
     * Ids picked so far, returned under "SELECTED_IDS". handleIntent replaces this list with the
     * caller's, which may be null, and every selection method then does nothing.
     */
    private ArrayList<Long> selectedIds = new ArrayList<Long>();
    ArrayList<Long> unselectableIds;
    /**
     * A copy of unselectableIds made in setPart. It is used for later merges, and any id in it
     * gets no chip in selectUser.
     */
    ArrayList<Long> unselectableIdSet = new ArrayList<Long>();
    /**
     * Ids of every department in deptList, passed to the department selector as the ones already
     * chosen. It is rebuilt on each fetch and trimmed on each removal.
     */
    private ArrayList<Long> allDeptIds = new ArrayList<Long>();
    private int requestMode = 4102;
    private boolean pendingFlag = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Back from the action bar returns the current selection even though the result code
            // is RESULT_CANCELED.
            case android.R.id.home:
                Intent intent = new Intent();
                intent.putExtra("SELECTED_IDS",selectedIds);
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
            case R.id.actionHome:
                // Leaves a drilled-in department and rebuilds the top-level frequent list. At the
                // top level it does nothing.
                if (adapter.getRootDept() != null) {
                    adapter.setRootDept(null);
                    adapter.buildWithDepts(deptList);
                }
                break;
            case R.id.actionAdDept:
                // The picker's result comes back to onActivityResult under the same request code
                // 4097.
                Navigator.gotoDeptSelector(this, 4097, "选择部门", Integer.MAX_VALUE, allDeptIds);
                break;
        }
        // The menu depends on whether a root department is set, so it is rebuilt after every
        // action that may change it.
        supportInvalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleIntent(Intent intent) {
        selectedIds = (ArrayList<Long>) intent.getSerializableExtra("SELECTED_IDS");
        unselectableIds = (ArrayList<Long>) intent.getSerializableExtra("UNSELECTABLEIDS");
        selectMode = intent.getBooleanExtra("strSelectMode", false);
        requestMode = intent.getIntExtra("requestMode", 4102);
        return false;
    }

    @Override
    public int getContentViewId() {
        setTheme(R.style.ActionSheetStyleiOS7);
        return R.layout.freq_depts_selector;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.hasActionBar = true;
        // Only requestMode 4099 gives the invite title. Any other value, including the default
        // 4102, gives the frequent-departments title.
        settings.title = requestMode == 4099 ? getResources().getString(R.string.invite) : getResources().getString(R.string.freq_depts);
        settings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        listView = (ListView) findViewById(R.id.listview);
        emptyView = findViewById(R.id.emptyView);
        // The empty view stays hidden until refreshEmptyState runs after the first fetch result.
        emptyView.setVisibility(View.GONE);
        TextView tip =  (TextView) emptyView.findViewById(R.id.listview_empty_tip);
        tip.setText("点击此处\n添加常用部门");
        ImageView icon = (ImageView) emptyView.findViewById(R.id.listview_empty_ic);
        icon.setImageResource(R.drawable.a1000_020);
        // Tapping the empty-state icon opens the same department picker as the add menu item.
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.gotoDeptSelector(FreqDeptsActivity.this, 4097, "选择部门", Integer.MAX_VALUE, allDeptIds);
            }
        });
        emptyView.setVisibility(View.GONE);
        findViewById(R.id.containerDivider).setVisibility(selectMode ? View.VISIBLE : View.GONE);
        selectedContainer = (CustomHorizontalScrollView) findViewById(R.id.selectedContainer);
        selectedContainer.setOnRemoveAllListener(this);
        findViewById(R.id.llContainer).setVisibility(selectMode ? View.VISIBLE : View.GONE);
        confirmButton = (Button) findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(confirmClickListener);
    }

    /**
     * Confirming hands back the whole selectedIds list with RESULT_OK, including any ids that were
     * only recorded as unselectable.
     */
    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("SELECTED_IDS", selectedIds);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    public void bindDataAndSetListeners() {
        progressDialog = new LoadingDialog(this);
        // The adapter reports taps back through this activity's OrgSelectListener methods.
        adapter = new OrgDeptAdapter(FreqDeptsActivity.this, FreqDeptsActivity.this, false);
        adapter.setmIsSelectorMode(selectMode);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = adapter.getItem(position);
                // The position is saved before the dialog opens because onListDialogClick reads
                // the item again from it, not from this callback.
                longPressPosition = position;
                // User rows get no menu. Every department-type row gets a three-action dialog, and
                // the third action toggles the department between added and removed.
                if (!(item instanceof OrgDeptAdapter.UserItem)) {
                    boolean isAdd = false;
                    if (item instanceof OrgDeptAdapter.DeptItem) {
                        isAdd = ModelManager.getModelMgr().getCollectionModel().isFreqDept(((OrgDeptAdapter.DeptItem) item).getDeptInfo().getDeptId());
                    } else if (item instanceof OrgDeptAdapter.AllDeptsItem) {
                        // An AllDeptsItem whose department id is -1000 gets no menu, but the long
                        // press is still consumed.
                        if (((OrgDeptAdapter.AllDeptsItem) item).getDeptInfo().getDeptId() == -1000L) {
                            return true;
                        }
                        isAdd = ModelManager.getModelMgr().getCollectionModel().isFreqDept(((OrgDeptAdapter.AllDeptsItem) item).getDeptInfo().getDeptId());
                    } else if (item instanceof OrgDeptAdapter.SubDeptItem) {
                        isAdd = ModelManager.getModelMgr().getCollectionModel().isFreqDept(((OrgDeptAdapter.SubDeptItem) item).getDeptInfo().getDeptId());
                    }
                    final String pair2 = isAdd ? "从常用部门移除" : "添加到常用部门";
                    final List<String> items = new ArrayList<String>();
                    items.add("发起直属成员会话");
                    items.add("发起所有成员会话");
                    items.add(pair2);
                    final ListDialog dialog = new ListDialog(FreqDeptsActivity.this, items);
                    dialog.setOnItemClickListener(new ListDialog.ItemClickListener() {
                        @Override
                        public void onItemClick(String item) {
                            // The "/out_side" value is skipped without dismissing. Any other value
                            // closes the dialog and is mapped back to its index by string
                            // comparison.
                            if (!item.equals("/out_side")) {
                                dialog.dismiss();
                                if (items.get(0).equals(item)) {
                                    onListDialogClick(0);
                                } else if (items.get(1).equals(item)) {
                                    onListDialogClick(1);
                                } else if (items.get(2).equals(item)) {
                                    onListDialogClick(2);
                                }
                            }
                        }
                    });
                    dialog.show();
                }
                return true;
            }
        });
        // The progress bar stays up until onFetchFreqDepts handles the FETCH_FREQ_DEPTS
        // notification.
        showProgressbar();
        ModelManager.getModelMgr().getCollectionModel().fetchDepartments();
    }

    /**
     * Handles an action from the long-press dialog for the row at longPressPosition. Index 0 and 1
     * start a chat with the department's direct members or with all its members, and index 2
     * toggles the frequent state. A user row or an unknown item leaves deptInfo null and deptId 0,
     * so every case becomes a no-op.
     */
    public void onListDialogClick(int position) {
        Object innerItem = adapter.getItem(longPressPosition);
        OrgDeptInfo deptInfo = null;
        long deptId = 0l;
        if (innerItem instanceof OrgDeptAdapter.UserItem) {
        } else if (innerItem instanceof OrgDeptAdapter.DeptItem) {
            deptInfo = ((OrgDeptAdapter.DeptItem) innerItem).getDeptInfo();
            deptId = ((OrgDeptAdapter.DeptItem) innerItem).getDeptInfo().getDeptId();
        } else if (innerItem instanceof OrgDeptAdapter.AllDeptsItem) {
            deptInfo = ((OrgDeptAdapter.AllDeptsItem) innerItem).getDeptInfo();
        } else if (innerItem instanceof OrgDeptAdapter.SubDeptItem) {
            deptInfo = ((OrgDeptAdapter.SubDeptItem) innerItem).getDeptInfo();
        }
        if (deptInfo != null) {
            // Every department item type ends up here, so deptId always matches deptInfo when
            // deptInfo is set.
            deptId = deptInfo.getDeptId();
        }
        switch (position) {
            case 0:
                if (deptInfo != null) {
                    progressDialog.show("");
                    // The progress dialog is dismissed in the callback whether creation succeeded
                    // or not. A failure also shows a hint.
                    ModelManager.getModelMgr().getSessionModel().createSessionByDept(deptInfo, new ResultCallback<Boolean>() {
                        @Override
                        public void onFinished(Boolean result) {
                            if (!result) {
                                showHint("创建会话失败", false);
                            }
                            progressDialog.dismiss();
                        }
                    });
                }
                break;
            case 1:
                if (deptInfo != null) {
                    progressDialog.show("");
                    ModelManager.getModelMgr().getSessionModel().createSessionByDeptWithAllMember(deptInfo.getDeptId(), new ResultCallback<Boolean>() {
                        @Override
                        public void onFinished(Boolean result) {
                            if (!result) {
                                showHint("创建会话失败", false);
                            }
                            progressDialog.dismiss();
                        }
                    });
                }
                break;
            case 2:
                // The check is repeated at click time, so the toggle follows the current state
                // even if it changed while the dialog was open.
                if (deptId != 0) {
                    if (!ModelManager.getModelMgr().getCollectionModel().isFreqDept(deptId)) {
                        // The outcome comes back through ADD_FREQ_DEPTS_RESULT, which triggers a
                        // refetch.
                        ModelManager.getModelMgr().getCollectionModel().addDepartment(deptId);
                    } else {
                        // The outcome comes back through REMOVE_FREQ_DEPTS_RESULT, which removes
                        // the department from the local list.
                        ModelManager.getModelMgr().getCollectionModel().removeDepartments(deptId);
                    }
                }
                break;
        }
    }

    @Override
    public void setPart() {
        // Preset selection is applied only when the caller passed both lists.
        if (unselectableIds != null && selectedIds != null) {
            pendingFlag = true;
            unselectableIdSet.addAll(unselectableIds);
            syncSelection(selectedIds, unselectableIds);
        }
    }

    /**
     * Receives the user records requested in syncSelection and runs each one through selectUser to
     * build the chip bar.
     */
    @NotificationHandler(name = "onFetchPrefixUserInfos")
    public void onFetchPrefixUserInfos(ArrayList<UserInfo> data) {
        for (UserInfo info : data) {
            if (pendingFlag && selectedIds != null && selectedIds.contains(info.getGid())
                    && !unselectableIdSet.contains(info.getGid())) {
                selectedContainer.addNewItem(info.getGid(), AvatarUtils.getHead(info.getGender() == 0, info.getGid()),
                        OrgUtils.getOrgDisplayName(info));
            }
            selectUser(info);
        }
        pendingFlag = false;
    }

    private void selectUser(UserInfo info) {
        if (selectedIds != null) {
            // Duplicates are ignored. A new id is recorded first, and an unselectable one then
            // returns before a chip is added or the confirm text is refreshed.
            if (!selectedIds.contains(info.getGid())) {
                selectedIds.add(info.getGid());
                if (unselectableIdSet.contains(info.getGid())) {
                    return;
                }
                selectedContainer.addNewItem(info.getGid(), AvatarUtils.getHead(info.getGender() == 0, info.getGid()),
                        OrgUtils.getOrgDisplayName(info));
            }
            refreshConfirmText();
        }
    }

    private void unselectUser(UserInfo info) {
        if (selectedIds != null) {
            if (selectedIds.contains(info.getGid())) {
                selectedIds.remove(info.getGid());
                selectedContainer.deleteOldItem(info.getGid());
            }
            refreshConfirmText();
        }
    }

    private void refreshConfirmText() {
        // For example, three selected ids give the label "确定(3)".
        confirmButton.setText(String.format("确定(%d)", selectedIds.size()));
    }

    @Override
    public void selectDept(OrgDeptInfo deptInfo) {
    }

    /**
     * Drilling into a sub-department only starts a build. The list changes later in
     * onBuildSuccess.
     */
    @Override
    public void selectSecondDept(OrgDeptInfo deptInfo) {
        ModelManager.getModelMgr().getOrgModel().buildDeptList(deptInfo.getDeptId());
    }


    @Override
    public void selectUserInfo(UserInfo userInfo) {
        selectUser(userInfo);
    }


    @Override
    public void unSelectUserInfo(UserInfo userInfo) {
        unselectUser(userInfo);
    }

    @NotificationHandler(name = "FETCH_FREQ_DEPTS")
    void onFetchFreqDepts(List<OrgDeptInfo> organizationDepartmentItems) {
        stopProgressbar();
        if (organizationDepartmentItems != null) {
            deptList = organizationDepartmentItems;
            allDeptIds.clear();
            for (OrgDeptInfo info : deptList) {
                allDeptIds.add(info.getDeptId());
            }
            adapter.setRootDept(null);
            adapter.buildWithDepts(deptList);
        }
        refreshEmptyState(organizationDepartmentItems);
    }

    @NotificationHandler(name = "kStateDeptInfoNotification")
    public void onStateNotification(boolean orgChange, List<Long> stateChangedUser) {
        if (orgChange) {
            if (deptList != null) {
                for (OrgDeptInfo org : deptList) {
                    OrgUtils.sortByDeptInfo(org, stateChangedUser);
                }
            }
            if (adapter.getRootDept() != null) {
                adapter.rebuildOrg(adapter.getRootDept(), false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void refreshEmptyState(List<OrgDeptInfo> deptList) {
        if (deptList == null || deptList.size() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK && adapter.getRootDept() != null) {
            adapter.setRootDept(null);
            adapter.buildWithDepts(deptList);
            result = true;
        } else
            result = super.onKeyDown(keyCode, event);
        return result;
    }

    @Override
    public void onRemoveAll() {
        // Clears every selection. syncSelection then pushes only the unselectable ids back to the
        // adapter, so those rows stay marked.
        if (selectedIds != null) {
            selectedIds.clear();
            adapter.clearSelected();
            syncSelection(selectedIds, unselectableIdSet);
            refreshConfirmText();
        }
    }

    @Override
    public void onRemove(Object position) {
        // The removed chip only carries an id, so a UserInfo holding just the gid is enough for
        // unselectUser. String.valueOf plus parseLong accepts either a Long or a numeric string.
        UserInfo userInfo = new UserInfo();
        userInfo.setGid(Long.parseLong(String.valueOf(position)));
        unselectUser(userInfo);
        syncSelection(selectedIds, unselectableIdSet);
    }

    @NotificationHandler(name = "kBuildDeptSuccess")
    void onBuildSuccess(OrgDeptInfo data) {
        // The built department becomes the adapter's root, and the menu is redrawn so it can
        // switch to the back menu.
        adapter.rebuildOrg(data, false);
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        // The add-department menu shows only when no root department is set. Inside any department
        // the back menu shows.
        if (adapter.getRootDept() == null && (adapter.getRootDept() == null || containsDept(adapter.getRootDept().getParentId()))) {
            getMenuInflater().inflate(R.menu.add_dept, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_org_back, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Linear scan over deptList. The method expects deptList to have been set by a fetch.
     */
    private boolean containsDept(long deptId) {
        for (OrgDeptInfo deptInfo : deptList) {
            if (deptInfo.getDeptId() == deptId) {
                return true;
            }
        }
        return false;
    }

    @NotificationHandler(name = "kFetchParentDeptInfo")
    void onFetchParentDeptInfo(OrgDeptInfo organizationDepartmentItem) {
        ModelManager.getModelMgr().getOrgModel().buildDeptList(organizationDepartmentItem.getDeptId());
    }

    @NotificationHandler(name = "REMOVE_FREQ_DEPTS_RESULT")
    void onRemFreqResult(long organizationDepartmentId, boolean success) {
        if (success) {
            for (int i = 0; i < deptList.size(); i++) {
                OrgDeptInfo deptInfo = deptList.get(i);
                if (deptInfo.getDeptId() == organizationDepartmentId) {
                    deptList.remove(deptInfo);
                    allDeptIds.remove(deptInfo.getDeptId());
                    break;
                }
            }
            adapter.buildWithDepts(deptList);
            showHint("删除常用部门成功", true);
        } else {
            showHint("删除常用部门失败，请检查网络", false);
        }
        refreshEmptyState(deptList);
    }

    /**
     * Merges the selected and unselectable ids in order without duplicates. For example, selected
     * [1, 2] and unselectable [2, 3] give [1, 2, 3]. The merged list marks adapter rows and drives
     * the user fetch that fills the chip bar.
     */
    private void syncSelection(ArrayList<Long> selectedIds, ArrayList<Long> unselectableIds) {
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.addAll(selectedIds);
        for (long id : unselectableIds) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        adapter.setSelectedIds(ids);
        adapter.addUnSelectableIds(unselectableIds);
        // The second argument names the notification that delivers the result, which is
        // onFetchPrefixUserInfos above.
        ModelManager.getModelMgr().getOrgModel().getUsersByIds(ids, "onFetchPrefixUserInfos");
    }

    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    public void onCreateMultipleSessionSuccess(boolean success, SessionInfo sessionInfo) {
        progressDialog.dismiss();
        if (success && sessionInfo != null) {
            Navigator.gotoChat(this, sessionInfo.getSessionId());
        } else {
            showHint("创建失败," + getResources().getString(R.string.server_conect_error), false);
        }
    }

    @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
    public void onCreateSingleSessionSuccess(boolean success, SessionInfo sessionInfo) {
        progressDialog.dismiss();
        if (success && sessionInfo != null) {
            Navigator.gotoChat(this, sessionInfo.getSessionId());
        } else {
            showHint("创建失败," + getResources().getString(R.string.server_conect_error), false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the department picker's successful result is handled. Its chosen ids are added in
        // one call, and ADD_FREQ_DEPTS_RESULT follows.
        if (requestCode == 4097 && resultCode == RESULT_OK && data != null) {
            ArrayList<Long> selectedIds = (ArrayList<Long>) data.getSerializableExtra("ORG_DEPT_IDS");
            ModelManager.getModelMgr().getCollectionModel().addDepartments(selectedIds);
        }
    }

    @NotificationHandler(name = "ADD_FREQ_DEPTS_RESULT")
    void onAddFreqDepts(boolean success) {
        if (success) {
            ModelManager.getModelMgr().getCollectionModel().fetchDepartments();
        }
    }

    /**
     * Row index of the last long press, read again by onListDialogClick when a dialog action is
     * chosen.
     */
    int longPressPosition = 0;
}
