/*
 * Shows a list of strings with one radio selection, starting at the "position" extra, and reports
 * or saves the choice according to the "type" extra. Type 0 returns the tapped index as the
 * "position" result right away. Any other type adds a save button to the toolbar instead; type 1
 * saves the choice as the user's gender and type 2 as the app language. Saves run behind a
 * non-cancelable loading dialog that their callbacks dismiss.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.ui.adapter.RadioListAdapter;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.LoadingDialog;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Locale;

public class RadioListActivity extends BaseActivity {

    private ArrayList<String> list;
    private String title;
    private int position;
    private ListView listView;
    private RadioListAdapter adapter;
    private int type;

    private LoadingDialog loadingDialog;

    private Context context = this;

    /**
     * The "list" extra is read as a serialized ArrayList of strings; missing "position" and "type"
     * extras default to 0.
     */
    @Override
    public boolean handleIntent(Intent intent) {
        position = intent.getIntExtra("position", 0);
        list = (ArrayList<String>) intent.getSerializableExtra("list");
        title = intent.getStringExtra("title");
        type = intent.getIntExtra("type", 0);
        return false;
     }

    @Override
    public int getLayoutId() {
        return R.layout.activity_radio_list;
    }

    @Override
    public void applyOptions(ToolbarConfig opt) {
        opt.toolbarEnabled = true;
        opt.title = title;
        opt.navigationIcon = NavigationIcon.BACK;
    }


    @Override
    public void initViews() {
    listView = (ListView) findViewById(R.id.listView);
    }

    @Override
    public void initData() {
        // Only type 0 listens for taps; for other types the adapter's selection is read when save
        // is tapped.
        adapter = new RadioListAdapter(this, list, position);
        if (type == 0) {
            adapter.setListener((pos) -> {
                onSelectionConfirmed();
            });
        }
        listView.setAdapter(adapter);
    }

    @Override
    public void loadData() {

    }

    /**
     * The result is set on every tap, but the activity closes only when its title equals the
     * login_mode_select string; other lists stay open with the latest tapped index as their
     * pending result.
     */
    public void onSelectionConfirmed() {
        Intent intent = new Intent();
        intent.putExtra("position", adapter.getSelectedIndex());
        setResult(RESULT_OK, intent);
        if (title.equals(ResourceUtils.getString(R.string.login_mode_select))) {
            finish();
        }
    }

    /**
     * The save button appears only for non-zero types and is enabled from the start, so the
     * current selection can be saved even if unchanged.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (type != 0) {
            getMenuInflater().inflate(R.menu.menu_album, menu);
            MenuItem item = menu.findItem(R.id.album_send);
            View rootView = (View) item.getActionView();
            ColorGradButton sendButton = (ColorGradButton) rootView.findViewById(R.id.toolbar_text_button);
            sendButton.setText(ResourceUtils.getString(R.string.save));
            sendButton.setEnabled(true);
            sendButton.setOnClickListener(v -> {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(context);
                }
                loadingDialog.show(ResourceUtils.getString(R.string.saving));
                loadingDialog.setCancelable(false);
                switch (type) {
                    case 1:
                        saveGender();
                        break;
                    case 2:
                        saveLanguage();
                        break;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sends gid and the selected index as gender to updateUser; code 0 finishes with RESULT_OK,
     * 1045, 1044 and 404 get their own messages, and other codes are shown by number together with
     * the page title.
     */
    private void saveGender() {
        JSONObject orgJson = new JSONObject();
        orgJson.put("gid", SettingsModel.getGid());
        orgJson.put("gender", adapter.getSelectedIndex());

        AppContext.instance.getModelManager().getUserModel().updateUser(orgJson, (code) -> {
            if (loadingDialog != null) {
                loadingDialog.dismissIfShowing();
            }
            if (0 == code) {
                setResult(RESULT_OK);
                finish();
            } else if (1045 == code) {
                showMessage(ResourceUtils.getString(R.string.banned_on_profile_modification));
            } else if (1044 == code) {
                showMessage(ResourceUtils.getString(R.string.fs_not_support_due_to_rtx_running, ResourceUtils.getString(R.string.modify_profile)));
            } else if (404 == code) {
                showMessage(ResourceUtils.getString(R.string.server_too_old_please_contact_admin_to_upgrade));
            } else {
                showMessage(ResourceUtils.getString(R.string.fs2_failed_to_modify_try_again, title, code + ""));
            }
        });
    }

    /**
     * Index 1 selects US English and any other index Simplified Chinese; on success this page
     * closes and MainActivity starts in a new, cleared task, so every screen is created again.
     */
    private void saveLanguage() {
        AppContext.instance.getModelManager().getSettingModel().setLocale(adapter.getSelectedIndex() == 1 ? Locale.US : Locale.SIMPLIFIED_CHINESE, (success) -> {
            if (loadingDialog!= null) {
                loadingDialog.dismissIfShowing();
            }
            if (success) {
                finish();
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                showMessage( ResourceUtils.getString(R.string.failed_to_modify_try_again_later));
            }
        });
    }

}
