/*
 * Searches enterprise servers by name and lets the user switch to a chosen one. Submitting a query
 * lowercases it, shows a loading dialog that cannot be dismissed, records requestStartTime and
 * asks AccountManager to fetch matches. The result arrives through a notification and is shown no
 * earlier than one second after the request, either as an error tip or as a new list adapter.
 * onTouch turns a chosen server's JSON into an encoded server string and saves it. A return code
 * of 0 leads to doLogout, whose result arrives through another notification and goes to the login
 * screen. The search and logout flows share loadingDialog and requestStartTime.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.adapter.ServerInfoAdapter;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.lib.executor.Executors;
import im.xinda.youdu.lib.executor.Task;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.AccountManager;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.widget.LoadingDialog;

public class EnterpriseServerInfoSearchActivity extends BaseActivity {

    private ListView serverList;
    private MenuItem searchMenuItem;
    private ImageView clearButton;
    private AutoCompleteTextView searchText;
    private boolean searchExpanded;
    private TextView tipsText;
    private RelativeLayout noResultLayout;
    private ServerInfoAdapter serverAdapter;
    private LoadingDialog loadingDialog;//加载中框
    /**
     * Start time of the latest search or logout request, used to keep the dialog up for at least
     * one second.
     */
    private long requestStartTime;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_enterprise_search;
    }

    @Override
    public void initSetting(ActionBarSettings setting) {
        setting.notificationEnabled = true;
        setting.title = "二维码搜索";
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        serverList = (ListView) this.findViewById(R.id.listview);
        tipsText = (TextView) this.findViewById(R.id.tips);
        noResultLayout = (RelativeLayout) this.findViewById(R.id.result_no_rl);
        noResultLayout.setVisibility(View.GONE);
    }

    @Override
    public void bindDataAndSetListeners() {
        // Starts with null data, so the list is empty until a search succeeds.
        serverAdapter = new ServerInfoAdapter(this, null);;
        serverList.setAdapter(serverAdapter);
    }

    @Override
    public void setPart() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_search, menu);

        searchMenuItem = menu.findItem(R.id.actionSearch);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Opens the search field straight away instead of showing only the icon.
        searchView.setIconified(false);
        OrgUtils.customMadeSearchView(this, searchView);

        MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchExpanded = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchExpanded = false;
                return true;
            }
        });

        searchText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        clearButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        // The clear button stays hidden until a non-empty query has been submitted.
        clearButton.setVisibility(View.GONE);
        searchText.setHint("企业名称搜索");
        searchText.setHintTextColor(getResources().getColor(R.color.text_gary));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Typing alone does nothing; only submit starts a network search.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchServers(query.toLowerCase());
                return true;
            }

        });
        // Only empties the text; it does not rerun the search or clear results already shown.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EnterpriseServerInfoSearchActivity.this.searchText.getText().length() != 0)
                    EnterpriseServerInfoSearchActivity.this.searchText.setText("");
            }
        });
        return true;
    }

    private void searchServers(String query) {
        // Created once and reused by doLogout.
        if(loadingDialog==null){
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setUnDismissable();
        }
        loadingDialog.show("正在搜索");
        requestStartTime=System.currentTimeMillis();
        noResultLayout.setVisibility(View.GONE);
        clearButton.setVisibility(query.length()==0?View.GONE:View.VISIBLE);
        AccountManager.getInstance().fetchServerInfo(query);
    }

    @NotificationHandler(name = "kFetchServerInfoSucc")
    private void fecthServerInfo(final boolean succeeded,final String body){
        if(loadingDialog!=null){
            // For example, a reply after 300 ms gives a delay of 700 ms, so the dialog shows for
            // about one second in total; a reply after 1500 ms gives -500, which is clamped to 0.
            // If no dialog exists yet, the result is dropped.
            final long delta=1000-(System.currentTimeMillis()-requestStartTime);
            Executors.getMainExecutor().postDelayed(new Task() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                    if(!succeeded){
                        // On failure the body is parsed as a JSON object and its message becomes
                        // the tip. On success it is parsed as a JSON array, and a new adapter
                        // replaces the old one.
                        String err=JSONObject.parseObject(body).getString("message");
                        noResultLayout.setVisibility(View.VISIBLE);
                        tipsText.setText(err);
                    }else{
                        JSONArray serverInfos = JSONObject.parseArray(body);
                        serverAdapter = new ServerInfoAdapter(EnterpriseServerInfoSearchActivity.this, serverInfos);
                        serverList.setAdapter(serverAdapter);
                    }
                }

            }, Math.max(0,delta));
        }
    }

    public void onTouch(final JSONObject info) {
        Executors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                // 1 is reported as an invalid QR code when parsing fails
                int retCode = 1;
                try {
                    int buin = Integer.parseInt(info.getString("buin").trim());
                    String host = info.getString("addr").trim();
                    int port = Integer.parseInt(info.getString("port").trim());
                    String org = info.getString("name").trim();
                    JSONObject myJsonObject = new JSONObject();
                    myJsonObject.put("buin", buin);
                    myJsonObject.put("port", port);
                    myJsonObject.put("host", host);
                    myJsonObject.put("org", org);
                    String json = new String(Base64.encode(myJsonObject.toJSONString().getBytes(),Base64.NO_WRAP));
                    retCode = ModelManager.getModelMgr().getOtherModel().saveServerInfo("youdu_server://" + json, true);
                } catch (Exception e) {

                }
                final int result = retCode;
                Executors.getMainExecutor().post(new Task() {

                    @Override
                    public void run() {
                        switch (result) {
                            case 0:
                                doLogout();
                                break;
                            case 1:
                                showHint("错误二维码", false);
                                break;
                            case 2:
                                showHint("服务器信息相同", false);
                                break;
                        }

                    }
                });


            }
        });


    }

    public void doLogout() {
        // If the last account is not authed, it goes straight to login. Otherwise it shows the
        // dialog, records the start time and sets pendingSettingsDone from IsAuthed, which this
        // branch has just found to be true, before calling logOut.
        if(!AccountManager.getInstance().getLastAccountInfo().IsAuthed()){
            Navigator.gotoLogin(this);
        }else{
            if(loadingDialog==null){
                loadingDialog = new LoadingDialog(this);
                loadingDialog.setUnDismissable();
            }
            loadingDialog.show("正在退出登录");
            requestStartTime=System.currentTimeMillis();
            LoginActivity.pendingSettingsDone=AccountManager.getInstance().getLastAccountInfo().IsAuthed();
            ModelManager.getAppModel().logOut();
        }
    }

    @NotificationHandler(name = "onLogoutResult")
    private void onLogout(int type) {
        if(loadingDialog!=null){
            final long delta=1000-(System.currentTimeMillis()-requestStartTime);
            Executors.getMainExecutor().postDelayed(new Task() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                    Navigator.gotoLogin(EnterpriseServerInfoSearchActivity.this);
                }

            }, Math.max(0,delta));
        }
    }
}
