package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.ui.adapter.EnterpriseServerInfoAdapter;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.widget.LoadingDialog;
import im.xinda.youdu.utils.CommonUiUtils;
import im.xinda.youdu.utils.ResourceUtils;

public class EnterpriseServerInfoSearchActivity extends BaseActivity {

    private AutoCompleteTextView searchInput;
    private ListView resultList;
    private EnterpriseServerInfoAdapter resultAdapter;

    private MenuItem searchMenuItem;
    private ImageView clearButton;

    private LoadingDialog loadingDialog;
    /**
     * Set when a search or logout starts; both notification handlers use it to keep the dialog
     * visible at least 1000 ms.
     */
    private long searchStartTime;
    private TextView tipsView;
    private RelativeLayout noResultLayout;

    private boolean searchExpanded;

    @Override
    public boolean consumeIntent(Intent intent) {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_enterprise_search;
    }

    @Override
    public void onPauseHook() {

    }

    @Override
    public void configureToolbar(ToolbarConfig config) {
        config.visible = true;
        config.title = ResourceUtils.getString(R.string.search_with_qrcode);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initView() {
        resultList = (ListView) findViewById(R.id.listview);
        tipsView = (TextView) findViewById(R.id.tips);
        noResultLayout = (RelativeLayout) findViewById(R.id.result_no_rl);
        noResultLayout.setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        // Starts with no data, so the list stays empty until the first successful search.
        resultAdapter = new EnterpriseServerInfoAdapter(this, null);
        resultList.setAdapter(resultAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflaterflater = getMenuInflater();

        menuInflaterflater.inflate(R.menu.menu_search, menu);
        searchMenuItem = menu.findItem(R.id.actionSearch);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setIconified(false);
        CommonUiUtils.instance.styleSearchView(EnterpriseServerInfoSearchActivity.this, searchView);

        // Only tracks whether the search view is expanded; returning true lets expand and collapse
        // proceed.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                searchExpanded = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                searchExpanded = false;
                return true;
            }
        });

        // search_src_text and search_close_btn are the SearchView's own child views, fetched to
        // set the hint and drive the clear button by hand.
        searchInput = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        clearButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        clearButton.setVisibility(View.GONE);
        searchInput.setHint(ResourceUtils.getString(R.string.search_ent_name));
        searchInput.setHintTextColor(ContextCompat.getColor(this, R.color.text_gary));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Searches run only on submit and with the query lowercased; text changes are
                // consumed without searching.
                performSearch(query.toLowerCase());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        // Clears the text only when there is some, leaving an empty field untouched.
        clearButton.setOnClickListener((view) -> {
            if (!(searchInput.getText().length() == 0)) {
                searchInput.setText("");
            }
        });

        return true;
    }

    /**
     * Starts a server info search for the given enterprise name.
     */
    private void performSearch(String query) {
        // The dialog is created once and reused for both searching and logging out.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.disableCancel();
        }
        loadingDialog.show(ResourceUtils.getString(R.string.searching));
        searchStartTime = System.currentTimeMillis();
        noResultLayout.setVisibility(View.GONE);
        // The clear button shows only for a non-empty query, e.g. it stays hidden after submitting
        // "".
        clearButton.setVisibility(query.length() == 0 ? View.GONE : View.VISIBLE);
        SettingsModel.getInstance().fetchServerInfo(query);
    }

    @NotificationHandler(name = "kFetchServerInfoSucc")
    private void fecthServerInfo(final boolean success, final String body) {
        if (loadingDialog != null) {
            // Example: a reply after 300 ms waits 700 ms more; one after 1500 ms gives -500,
            // clamped to 0 so it runs at once.
            long time = 1000 - (System.currentTimeMillis() - searchStartTime);
            TaskExecutors.mainThread().postDelayed(new Task() {
                @Override
                public void run() {
                    loadingDialog.dismissIfShowing();
                    if (!success) {
                        // On failure the body is read as a JSON object holding a message, shown in
                        // the no-result layout; on success it is a JSON array of servers, and a
                        // fresh adapter replaces the old one.
                        String message = JSONObject.parseObject(body).getString("message");
                        noResultLayout.setVisibility(View.VISIBLE);
                        tipsView.setText(message);
                    } else {
                        JSONArray array = JSONObject.parseArray(body);
                        resultAdapter = new EnterpriseServerInfoAdapter(EnterpriseServerInfoSearchActivity.this, array);
                        resultList.setAdapter(resultAdapter);
                    }
                }
            }, Math.max(0, time));
        }
    }

    /**
     * Builds a server QR payload from the selected search result and applies it.
     */
    public void saveServerInfo(final JSONObject info) {

        // Runs on the global executor because checkServer and saveServer are called synchronously
        // here; only the outcome is posted back to the main thread.
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() {
                Pair<Integer, ContactInfo> result;
                try {
                    // Fields are trimmed before parsing, so " 123 " becomes 123; a missing or
                    // non-numeric value throws and is reported as code 1.
                    int buin = Integer.parseInt(info.getString("buin").trim());
                    String host = info.getString("addr").trim();
                    int port = Integer.parseInt(info.getString("port").trim());
                    String org = info.getString("name").trim();
                    JSONObject json = new JSONObject();
                    json.put("buin", buin);
                    json.put("port", port);
                    json.put("host", host);
                    json.put("org", org);
                    String infoStr = "youdu_server://" +
                            new String(Base64.encode(json.toJSONString().getBytes(), Base64.NO_WRAP));
                    Pair<Integer, ContactInfo> returnPair = AppContext.instance.getModelManager().getClientModel().checkServer(infoStr, true);
                    // Only code 0 saves the server; the same pair is then passed on for the UI
                    // step.
                    if (returnPair.first == 0) {
                        AppContext.instance.getModelManager().getClientModel().saveServer(infoStr, returnPair.second);
                    }
                    result = returnPair;
                } catch (Exception e) {
                    result = new Pair<Integer, ContactInfo>(1, null);
                }
                final Pair<Integer, ContactInfo> pair = result;

                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() {
                        // Codes 1 and 2 show wrong_qrcode and same_server_info; 0 moves on to
                        // login; any other code shows nothing.
                        switch (pair.first) {
                            case 1:
                                showMessage(ResourceUtils.getString(R.string.wrong_qrcode), false);
                                break;
                            case 2:
                                showMessage(ResourceUtils.getString(R.string.same_server_info), false);
                                break;
                            case 0:
                                logoutOrLogin();
                                break;
                        }
                    }
                });

            }
        });

    }

    /**
     * Without an authenticated session it opens login directly; otherwise it logs out first and
     * leaves opening login to onLogout.
     */
    public void logoutOrLogin() {
        if (!SettingsModel.isAuthed()) {
            ActivityLauncher.openLoginAsLogout(EnterpriseServerInfoSearchActivity.this);
        } else {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
                loadingDialog.disableCancel();
            }
            loadingDialog.show(ResourceUtils.getString(R.string.logining_out));
            searchStartTime = System.currentTimeMillis();
            // In this branch isAuthed() was just true, so needLoginAgain is set to true before
            // logging out.
            LoginActivity.needLoginAgain = SettingsModel.isAuthed();
            SettingsModel.getInstance().logout();
        }
    }

    @NotificationHandler(name = "onLogoutResult")
    private void onLogout(int ret) {
        if (loadingDialog != null) {
            // Same one-second minimum as the search reply, measured from the logout start; ret is
            // not read, so login opens whatever the result.
            long time = 1000 - (System.currentTimeMillis() - searchStartTime);
            TaskExecutors.mainThread().postDelayed(new Task() {
                @Override
                public void run() {
                    loadingDialog.dismissIfShowing();
                    ActivityLauncher.openLoginAsLogout(EnterpriseServerInfoSearchActivity.this);

                }
            }, Math.max(0, time));
        }
    }
}
