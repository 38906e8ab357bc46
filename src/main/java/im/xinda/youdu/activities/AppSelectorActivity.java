/*
 * Lets the user pick apps from a grouped list and hands the picks back to the caller. handleIntent
 * reads the selection cap, the starting group and the mode. bindDataAndSetListeners then asks the
 * collection model for the apps of those groups and fills the adapter on the main executor.
 * Selection is kept in step both ways: adapter callbacks add or remove chips in the horizontal
 * container, and the container's remove callbacks clear or toggle the adapter's selection. Each of
 * these paths then refreshes the confirm button, which returns the adapter's added-app list under
 * "selectApps" with RESULT_OK.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;

import im.xinda.youdu.adapter.AppListAdapter;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.AppGroup;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.lib.executor.Executors;
import im.xinda.youdu.lib.executor.Task;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.widget.ColorGradButton;
import im.xinda.youdu.widget.CustomHorizontalScrollView;
import im.xinda.youdu.widget.DividerDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppSelectorActivity extends BaseActivity implements AppListAdapter.AppSelectionListener, CustomHorizontalScrollView.RemoveListener {

    private RecyclerView recyclerView;
    private CustomHorizontalScrollView selectedContainer;
    private ColorGradButton confirmButton;
    AppListAdapter adapter;
    DividerDecoration divider;
    // 4097: add enterprise apps, 4098: add shortcut entries
    private int mode = 4097;
    private AppGroup group;

    /**
     * Cap on picks, default 8 unless the intent's "maxSelect" extra overrides it; it reaches the
     * adapter through setMaxSelect when the adapter is built.
     */
    private int maxSelect = 8;

    @Override
    public boolean handleIntent(Intent intent) {
        maxSelect = intent.getIntExtra("maxSelect", 8);
        group = intent.getParcelableExtra("group");
        mode = intent.getIntExtra("mode", 4097);
        return false;
    }

    @Override
    public void initSetting(ActionBarSettings actionBarSettings) {
        // The action bar is left off here; the toolbar title is set per mode in
        // bindDataAndSetListeners, and only modes 4097 and 4098 get one there.
        actionBarSettings.enabled = false;
        actionBarSettings.title = "添加企业应用";
        actionBarSettings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public int getContentViewId() {
        return R.layout.app_selector;
    }

    @Override
    public void findViewIds() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        selectedContainer = (CustomHorizontalScrollView) findViewById(R.id.selectedContainer);
        selectedContainer.setOnRemoveAllListener(this);
        confirmButton = (ColorGradButton) findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(confirmClickListener);
    }

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // Reads the selection straight from the adapter rather than from the chip container.
            intent.putParcelableArrayListExtra("selectApps", adapter.getAddAppList());
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    public void bindDataAndSetListeners() {
        divider = new DividerDecoration(this, LinearLayoutManager.VERTICAL,
                getResources().getDrawable(R.drawable.listview_divider));
        divider.setHeight(1);
        List<AppGroup> allAppGroups = new ArrayList<AppGroup>();
        // The passed group goes first, so its result can be recognised later by group id and shown
        // as unselected items.
        allAppGroups.add(group);

        if (mode == 4097) {
            AppGroup entGroup = new AppGroup();
            // The extra group id is "entAppList:" followed by the account's buin, so the model can
            // tell it apart from the passed group.
            entGroup.setGroupId("entAppList:" + ModelManager.getModelMgr().getYdAccountInfo().getBuin());
            entGroup.setGroupName("企业应用");
            allAppGroups.add(entGroup);/** 企业应用 */
            this.setToolbar("添加企业应用", NavigationIcon.BACK);
        } else if (mode == 4098){
            this.setToolbar("添加快捷入口", NavigationIcon.BACK);
        }

        ModelManager.getModelMgr().getCollectionModel().fetchAppsByGroup(allAppGroups, new ResultCallback<List<Pair<AppGroup, List<AppInfo>>>>() {
            @Override
            public void onFinished(final List<Pair<AppGroup, List<AppInfo>>> results) {
                // UI work is posted to the main executor so views and the adapter are only touched
                // on the main thread.
                Executors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        for (int i = 0; i < results.size(); i++) {
                            Pair<AppGroup, List<AppInfo>> result = results.get(i);
                            AppGroup group = result.first;
                            List<AppInfo> appItems = result.second;
                            // The adapter and RecyclerView setup run once, on the first result;
                            // later results reuse the same adapter.
                            if (adapter == null) {
                                adapter = new AppListAdapter(AppSelectorActivity.this, AppSelectorActivity.this);
                                adapter.setiSelectMode(true);
                                recyclerView.setHasFixedSize(true);
                                adapter.setMaxSelect(maxSelect);
                                recyclerView.setLayoutManager(new LinearLayoutManager(AppSelectorActivity.this));
                                // Divider is inserted at decoration index 0 with a height of 1.
                                recyclerView.addItemDecoration(divider, 0);
                                recyclerView.setAdapter(adapter);
                            }

                            // A group whose app list is null is skipped and triggers no refresh.
                            if (appItems != null) {
                                // Compares against the field group, not the local one of the same
                                // name: the passed group's apps go in unsorted as unselected
                                // items, while every other group is sorted by AppInfo's natural
                                // order first.
                                if (AppSelectorActivity.this.group.getGroupId().equals(group.getGroupId())) {
                                    adapter.setUnSelectedItems(appItems);
                                } else {
                                    Collections.sort(appItems);
                                    adapter.setItems(appItems);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                        // In mode 4098 the items are replaced afterwards by the entries from
                        // makeYouduEntries, after all groups are processed.
                        if( mode == 4098) {
                            loadCollectionEntries();
                        }
                    }
                });
            }
        });

    }

    private void loadCollectionEntries() {
        List<AppInfo> list = ModelManager.getModelMgr().getDataManager().getCollectionDataManager().makeYouduEntries();
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * Button state follows the chip count, e.g. 3 chips give an enabled, focused "保存(3)", and 0
     * gives a disabled plain "保存".
     */
    private void refreshConfirmButton() {
        if(selectedContainer.getSelectCount() > 0) {
            confirmButton.setFocus(true);
            confirmButton.setEnabled(true);
            confirmButton.setText(String.format("%s(%d)", "保存", selectedContainer.getSelectCount()));
        } else {
            confirmButton.setFocus(false);
            confirmButton.setEnabled(false);
            confirmButton.setText("保存");
        }
    }

    @Override
    public void setPart() {

    }

    @Override
    public void onSelect(AppInfo appInfo) {
        selectedContainer.addNewItemForApp(appInfo);
        refreshConfirmButton();
    }

    @Override
    public void unSelect(AppInfo appInfo) {
        selectedContainer.deleteOldItem(appInfo.getAppId());
        refreshConfirmButton();
    }
    @Override
    public void onItemClick(AppInfo appInfo) {
    }

    @Override
    public void outOfBound() {
        showHint("超出上限", false);
    }

    @Override
    public void onRemoveAll() {
        // Every chip was removed in the container, so the adapter's whole selection is cleared to
        // match.
        adapter.clearSelected();
        refreshConfirmButton();
    }

    @Override
    public void onRemove(Object o) {
        // A single chip was removed, so the same AppInfo is toggled in the adapter to drop its
        // check mark.
        adapter.selectOrUnSelect((AppInfo) o);
        refreshConfirmButton();
    }
}
