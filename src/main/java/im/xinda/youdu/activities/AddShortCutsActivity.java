/*
 * Edits the shortcut list of the single AppGroup passed in the intent. Loading fills appInfos with
 * the group's apps, and collectAppIds indexes their keys. The header entries open selectors
 * limited to the remaining capacity. onActivityResult and onFetchUserInfos turn the returned apps,
 * sessions, departments or users into AppInfo entries and merge them through addOrRemove. Each
 * handled result ends in saveShortCuts, which broadcasts and stores the list, then closes the
 * screen.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;

import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.item.AppGroup;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.lib.task.Executors;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.widget.CustomHorizontalScrollView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddShortCutsActivity extends BaseActivity  implements View.OnClickListener,CustomHorizontalScrollView.RemoveListener{

    private AppGroup group;
    private ListView listView;
    /**
     * Once appInfos reaches this size, the click handler refuses to open any selector.
     */
    private int maxCount = 8;

    /**
     * The group's current shortcuts. A finished load replaces the whole list, and addOrRemove
     * edits it in place.
     */
    private List<AppInfo> appInfos = new ArrayList<>();
    private Set<String> appIds = new HashSet<>();
    /**
     * Entries that addOrRemove appended on this screen. The RemoveListener callbacks undo entries
     * from this list.
     */
    private List<AppInfo> addedApps = new ArrayList<>();
    /**
     * collectAppIds fills these key lists for loaded entries that have no app id. gidList filters
     * out users who already have a shortcut.
     */
    private ArrayList<Long> deptIdList = new ArrayList<>();
    private ArrayList<Long> gidList = new ArrayList<>();
    private ArrayList<String> sessionIdList = new ArrayList<>();
    /**
     * Holds only the intent's group, so a load reads the first result pair.
     */
    List<AppGroup> groups = new ArrayList<>();
    @Override
    public boolean handleIntent(Intent intent) {
        group = intent.getParcelableExtra("group");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.add_shortcut;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.showNavigation = true;
        settings.title = "添加快捷方式";
        settings.navigationIcon = BaseActivity.NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        listView = (ListView) findViewById(R.id.listView);
        View headerView = View.inflate(this, R.layout.add_shortcuts_header, null);
        listView.addHeaderView(headerView);
        headerView.findViewById(R.id.llAddEntry).setOnClickListener(clickListener);
        headerView.findViewById(R.id.llAddWeb).setOnClickListener(clickListener);
        headerView.findViewById(R.id.llAddEntApp).setOnClickListener(clickListener);
        listView.setAdapter(null);
    }

    @Override
    public void bindDataAndSetListeners() {
        groups.add(group);
        loadAppsForGroups(groups);
    }

    @Override
    public void setPart() {

    }


    @Override
    public void onClick(View view) {

    }

    private void saveShortCuts(){
        // Listeners receive the group and the full list before it is stored. Because finish
        // follows, every handled result closes this activity.
        NotificationCenter.post("kGroupDataHasChanged", new Object[]{group,appInfos});
        ModelManager.getModelMgr().getCollectionModel().resetShortCutsByGroup(group,appInfos);
        finish();
    }
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // At 8 or more entries, only the limit hint is shown.
            if (appInfos.size()>=maxCount){
                showHint("超过上限",false);
            }else {
                switch (view.getId()){
                    case R.id.llAddEntApp://添加企业app
                        // The last argument is the room left: for example, 5 existing shortcuts
                        // allow 8 - 5 = 3 more.
                        Navigator.gotoAppSelector(AddShortCutsActivity.this,group,4097,4105,maxCount-appInfos.size());
                        break;
                    case R.id.llAddWeb://添加web网页入口
                        Navigator.gotoAddWebUrl(AddShortCutsActivity.this);
                        break;
                    case R.id.llAddEntry://添加其他入口
                        Navigator.gotoAppSelector(AddShortCutsActivity.this,group,4098,4105,maxCount-appInfos.size());
                        break;
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A 4097 result carries one AppInfo under webEntry. It is merged as add-only and saved at
        // once.
        if (requestCode == 4097 && resultCode == RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            AppInfo appInfo = bundle.getParcelable("webEntry");
            addAppInfo(appInfo);
            saveShortCuts();
        }else if (requestCode == 4103 && resultCode == -1 && data != null) {
            // Picked users who already have shortcuts in gidList are dropped first, then the
            // signed-in user's own gid.
            ArrayList<Long> gids = (ArrayList) data.getSerializableExtra("SELECTED_IDS");
            for (int i = 0; i < gids.size(); i++) {
                if (gidList.contains(gids.get(i))) {
                    // remove(int) removes by index, and i-- stops the next element from being
                    // skipped. For example, with gidList {7} and gids [7, 9], 7 goes at index 0,
                    // then index 0 is checked again and 9 is kept.
                    gids.remove(i);
                    i--;
                }
            }
            if (gids.contains(ModelManager.getModelMgr().getYdAccountInfo().getGid())) {
                // Long.valueOf selects remove(Object), which deletes the gid value rather than an
                // index.
                gids.remove(Long.valueOf(ModelManager.getModelMgr().getYdAccountInfo().getGid()));
            }
            // The fetch is asynchronous; the named notification delivers the users to
            // onFetchUserInfos.
            ModelManager.getModelMgr().getOrgModel().getUsersByIds(gids,"konFetchPrefixUserInfosAppPluginManage");
        }else if (requestCode==4098&&resultCode==RESULT_OK&&data!=null){
            ArrayList<String> array = (ArrayList<String>)data.getSerializableExtra("sessionIds");
            for (int i=0;i<array.size();i++){
                AppInfo appInfo = new AppInfo();
                appInfo.setAppType(4);
                // The param is unwrapped Base64 of {"sessionId":"<id>"}.
                appInfo.setParam(Base64.encodeToString(("{\"sessionId\":\""+array.get(i)+"\"}").getBytes(), Base64.NO_WRAP));
                addAppInfo(appInfo);
            }
            saveShortCuts();
        }else if (requestCode==4104&&resultCode==RESULT_OK&&data!=null){
            ArrayList<Long> array = (ArrayList<Long>) data.getSerializableExtra("ORG_DEPT_IDS");
            for (int i=0;i<array.size();i++){
                AppInfo appInfo = new AppInfo();
                appInfo.setAppType(5);
                // Here the department id is written as a JSON string, {"deptId":"<id>"}.
                appInfo.setParam(Base64.encodeToString(("{\"deptId\":\""+array.get(i)+"\"}").getBytes(), Base64.NO_WRAP));
                addAppInfo(appInfo);
            }
            saveShortCuts();
        }else if (requestCode==4105&&resultCode==RESULT_OK&&data!=null){
            // Each chosen app is merged as add-only, so ids already present are kept rather than
            // toggled.
            ArrayList<AppInfo> array = data.getParcelableArrayListExtra("selectApps");
            for (int i=0;i<array.size();i++){
                addAppInfo(array.get(i));
            }
            saveShortCuts();
        }
    }

    @NotificationHandler(name = "konFetchPrefixUserInfosAppPluginManage")
    public void onFetchUserInfos(ArrayList<UserInfo> userInfos) {
        // Adds one type 6 shortcut per fetched user, then calls saveShortCuts.
        for (UserInfo userInfo:userInfos){
            AppInfo appInfo = new AppInfo();
            appInfo.setAppType(6);
            // The gid is written as a bare JSON number. A user already present is kept, because
            // addAppInfo is add-only.
            appInfo.setParam(Base64.encodeToString(("{\"gid\":"+userInfo.getGid()+"}").getBytes(), Base64.NO_WRAP));
            addAppInfo(appInfo);
        }
        saveShortCuts();
    }
    /**
     * With the add-only flag, an existing match stays in place and nothing is appended.
     */
    public void addAppInfo(AppInfo appInfo){
        addOrRemove(appInfo,true);
    }
    @Override
    public void onRemoveAll() {
        // Without the flag, addOrRemove removes each added entry's match from appInfos. The list
        // is cleared only after the index loop finishes.
        for (int i=0;i<addedApps.size();i++){
            addOrRemove(addedApps.get(i));
        }
        addedApps.clear();
    }

    @Override
    public void onRemove(Object o) {
        addedApps.remove(o);
        addOrRemove(((AppInfo)o));
    }

    private void loadAppsForGroups(List<AppGroup> groups) {
        ModelManager.getModelMgr().getCollectionModel().fetchAppsByGroup(groups, new ResultCallback<List<Pair<AppGroup, List<AppInfo>>>>() {
            @Override
            public void onFinished(final List<Pair<AppGroup, List<AppInfo>>> pairs) {
                Executors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
						// A null list keeps the current appInfos and key lists.
						List<AppInfo> appInfos = pairs.get(0).second;
                        if (appInfos != null) {
                            AddShortCutsActivity.this.appInfos = appInfos;
                            collectAppIds();
                        }
                    }
                });
            }
        });
    }

    @NotificationHandler(name = "kNotificationAppInfoListUpdated")
    void onAppChange() {
        loadAppsForGroups(groups);
    }
    /**
     * Clears the id sets and refills them, so a reload drops older entries.
     */
    private void collectAppIds(){
        appIds.clear();
        sessionIdList.clear();
        deptIdList.clear();
        gidList.clear();
        for (AppInfo appInfo:appInfos){
            // Entries with an app id are indexed by id only. Others go to the list for type 4, 5
            // or 6, and any other type is not indexed.
            if (!StringUtils.isEmptyOrNull(appInfo.getAppId())){
                appIds.add(appInfo.getAppId());
            }else {
                switch (appInfo.getAppType()){
                    case 4:
                        sessionIdList.add(appInfo.getSessionId());
                        break;
                    case 5:
                        deptIdList.add(appInfo.getDeptId());
                        break;
                    case 6:
                        gidList.add(appInfo.getGid());
                        break;
                }
            }
        }
    }
    // flag[0] true: only add, an entry already present is kept instead of being removed
    public void addOrRemove(AppInfo appInfo,boolean ...flag){
        // Entries without an app id are matched on type plus key: session id by equals, department
        // id and gid by ==.
        if (appInfo.getAppId()==null){
            boolean isfind = false;
            for (int i=0;i<appInfos.size();i++){
                AppInfo appInfo1 = appInfos.get(i);
                if (appInfo1.getAppType()==appInfo.getAppType()){
                    switch (appInfo1.getAppType()){
                        case 4:
                            if (appInfo.getSessionId().equals(appInfo1.getSessionId())){
                                isfind = true;
                                if (flag.length>0&&flag[0]){
                                    // This break leaves only the switch; the isfind check below
                                    // then ends the loop at the first match.
                                    break;
                                }
                                appInfos.remove(i);
                            }
                            break;
                        case 5:
                            if (appInfo.getDeptId()==appInfo1.getDeptId()){
                                isfind = true;
                                if (flag.length>0&&flag[0]){
                                    break;
                                }
                                appInfos.remove(i);
                            }
                            break;
                        case 6:
                            if (appInfo.getGid()==appInfo1.getGid()){
                                isfind = true;
                                if (flag.length>0&&flag[0]){
                                    break;
                                }
                                appInfos.remove(i);
                            }
                            break;
                    }
                    if (isfind){
                        break;
                    }
                }
            }
            // With no match, the entry is appended and recorded as added. For example, a new
            // session s2 joins the list, and a later call for s2 without the flag removes it
            // again.
            if (!isfind){
                appInfos.add(appInfo);
                addedApps.add(appInfo);
                appIds.add(appInfo.getAppId());
            }
        }else {
            // For entries with an app id, appIds decides: an unseen id is appended and recorded.
            if (!appIds.contains(appInfo.getAppId())){
                appInfos.add(appInfo);
                addedApps.add(appInfo);
                appIds.add(appInfo.getAppId());
            }else {
                // A seen id without the add-only flag removes the first entry with that id and
                // drops the id from appIds. addedApps is left to the caller.
                if (flag.length<=0||!flag[0]){
                    for (int i=0;i<appInfos.size();i++){
                        AppInfo appInfo1 = appInfos.get(i);
                        if (appInfo.getAppId().equals(appInfo1.getAppId())){
                            appInfos.remove(i);
                            appIds.remove(appInfo1.getAppId());
                            return;
                        }
                    }
                }
            }
        }
    }

}
