/*
 * Edits the login server setting and saves it through LoginServerSetting, mapping each field to a
 * ContactInfo member both when showing and when saving. showSetting fills the fields from the
 * stored setting at start, after a clear, and on return from the enterprise search or the QR scan,
 * which the reload flag marks. save checks the input and stores a new setting. It then either
 * closes the screen or, for a signed-in user, starts a logout; the result notification of that
 * logout opens the login screen once the loading dialog has been shown.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.LoginServerSetting;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.widget.LoadingDialog;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;

/**
 * The login server setting: enterprise number (buin), enterprise name, server address, intranet
 * address and port, kept by LoginServerSetting in a ContactInfo (avatarUrl the buin, title the
 * enterprise, name the server, phone the intranet server, email the port). From here the enterprise
 * search, the server QR scan and the server's own QR code open.
 */
public class ServerSettingActivity extends BaseActivity {

    private EditText buinEdit;
    private EditText enterpriseEdit;
    private EditText serverEdit;
    private EditText intranetEdit;
    private EditText portEdit;

    private LoadingDialog loadingDialog;
    /**
     * The time the logout started; onLogout uses it to keep the dialog up for at least one second.
     */
    private long logoutStartTime;
    // Set when the search or the scan opens; only their return refreshes the fields.
    private boolean reload;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_server_setting;
    }

    @Override
    public void configureToolbar(ToolbarConfig config) {
        config.showToolbar = true;
        config.title = ResourceUtils.getString(R.string.server_setting);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        buinEdit = (EditText) findViewById(R.id.server_setting_buin_edit);
        enterpriseEdit = (EditText) findViewById(R.id.server_setting_enterprise_edit);
        serverEdit = (EditText) findViewById(R.id.server_setting_server_edit);
        intranetEdit = (EditText) findViewById(R.id.server_setting_intranet_edit);
        portEdit = (EditText) findViewById(R.id.server_setting_port_edit);

        findViewById(R.id.server_setting_save_button).setOnClickListener(v -> save());
        findViewById(R.id.server_setting_clear_button).setOnClickListener(v -> {
            // Reset is followed by showSetting so the fields show the reset setting at once.
            LoginServerSetting.getInstance().reset();
            showSetting();
        });
        findViewById(R.id.server_setting_search_button).setOnClickListener(v -> {
            reload = true;
            ActivityLauncher.openEnterpriseServerSearch(this);
        });
        findViewById(R.id.server_setting_scan_button).setOnClickListener(v -> {
            reload = true;
            ActivityLauncher.startQrScanWithType(this, 1, false);
        });
        findViewById(R.id.server_setting_qrcode_button).setOnClickListener(v -> ActivityLauncher.openServerQrcode(this));
    }

    @Override
    public void initData() {
        showSetting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The search and the scan save a setting of their own; it shows on return. Any other
        // return keeps what the user typed.
        if (reload) {
            // Cleared first, so each search or scan causes exactly one refresh.
            reload = false;
            showSetting();
        }
    }

    private void showSetting() {
        ContactInfo setting = LoginServerSetting.getInstance().getServerSetting(false);
        // The empty setting holds buin "0" and port "-1"; both show as empty fields.
        buinEdit.setText("0".equals(setting.avatarUrl) || setting.avatarUrl == null ? "" : setting.avatarUrl);
        enterpriseEdit.setText(setting.title == null ? "" : setting.title);
        serverEdit.setText(setting.name == null ? "" : setting.name);
        intranetEdit.setText(setting.phone == null ? "" : setting.phone);
        portEdit.setText("-1".equals(setting.email) || setting.email == null ? "" : setting.email);
    }

    private void save() {
        String buin = buinEdit.getText().toString().trim();
        String server = serverEdit.getText().toString().trim();
        String intranet = intranetEdit.getText().toString().trim();
        String port = portEdit.getText().toString().trim();
        // At least one of the server and intranet addresses is needed; either one alone passes.
        if (StringUtils.isEmpty(server) && StringUtils.isEmpty(intranet)) {
            showToast(ResourceUtils.getString(R.string.please_input_server_address), false);
            return;
        }
        // The port is required and must be digits only: "8000" passes, while "80a" or an empty
        // field stops the save with a toast.
        if (StringUtils.isEmpty(port) || !AppCommonUtils.isDigitsOnly(port)) {
            showToast(ResourceUtils.getString(R.string.please_input_port), false);
            return;
        }
        // The buin may be left empty, but if given it must be digits only.
        if (!StringUtils.isEmpty(buin) && !AppCommonUtils.isDigitsOnly(buin)) {
            showToast(ResourceUtils.getString(R.string.please_input_buin), false);
            return;
        }
        // A fresh ContactInfo is built from the trimmed fields. An empty buin is stored as "0",
        // the value showSetting turns back into an empty field. The enterprise name is stored as
        // typed, even when empty.
        ContactInfo setting = new ContactInfo();
        setting.avatarUrl = StringUtils.isEmpty(buin) ? "0" : buin;
        setting.title = enterpriseEdit.getText().toString().trim();
        setting.name = server;
        setting.phone = intranet;
        setting.email = port;
        LoginServerSetting.getInstance().saveServerSetting(setting);

        // Without sign-in, the saved setting simply stands and the screen closes.
        if (!SettingsModel.isAuthed()) {
            finish();
        } else {
            // A signed-in user changed the server: log out, and ask to log in again.
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
                // The dialog cannot be cancelled, so it stays until onLogout dismisses it.
                loadingDialog.disableCancel();
            }
            loadingDialog.show(ResourceUtils.getString(R.string.logining_out));
            logoutStartTime = System.currentTimeMillis();
            // Set before logout is called, so it is already in place when onLogout opens the login
            // screen.
            LoginActivity.needLoginAgain = true;
            SettingsModel.getInstance().logout();
        }
    }

    /**
     * Runs on the "onLogoutResult" notification, and does nothing unless save's signed-in branch
     * created the dialog. The delay is 1000 ms minus the time since the logout started. A logout
     * of 300 ms waits 700 ms more. One of 1500 ms gives -500, which Math.max clamps to 0. So the
     * dialog shows for at least a second before the login screen opens.
     */
    @NotificationHandler(name = "onLogoutResult")
    private void onLogout(int result) {
        if (loadingDialog != null) {
            long time = 1000 - (System.currentTimeMillis() - logoutStartTime);
            TaskExecutors.mainThread().postDelayed(new Task() {
                @Override
                public void run() {
                    loadingDialog.dismissIfShowing();
                    ActivityLauncher.openLoginAsLogout(ServerSettingActivity.this);
                }
            }, Math.max(0, time));
        }
    }
}
