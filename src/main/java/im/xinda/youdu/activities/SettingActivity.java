/*
 * Shows the settings screen as a header view inside a ListView with no adapter, and routes each
 * row tap to a settings screen through Navigator. The org-name preference label is set from stored
 * settings at startup. It is updated from the preference screen's activity result or from a
 * notification. An unread marker is fetched asynchronously and refreshed when the device list
 * notification arrives. Logout is confirmed in a dialog, then a loading dialog stays up until the
 * logout-result notification closes it and opens the login screen.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.app.YouduApp;
import im.xinda.youdu.dialog.ButtonDialog;
import im.xinda.youdu.dialog.MessageDialog;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.lib.task.Executors;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.log.Logger;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.widget.LoadingDialog;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private View headerView;
    private TextView orgPreferenceText;
    private TextView unreadText;
    private final String orgPreferenceNotificationName = "NOTIFICATIONAME_ORGNAME_PREFERENCE";
    private LoadingDialog loadingDialog;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.setting;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.showToolbar = true;
        settings.title = getResources().getString(R.string.setting);
        settings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        listView = (ListView) findViewById(R.id.listView);
        headerView = LayoutInflater.from(this).inflate(R.layout.setting_view, null);
        orgPreferenceText = (TextView) headerView.findViewById(R.id.tvOrgPreference);
        unreadText = (TextView) headerView.findViewById(R.id.settingUnRead);
        // The whole screen lives in this header; the null adapter leaves the list with only the
        // header to show.
        listView.addHeaderView(headerView);
        listView.setAdapter(null);

        headerView.findViewById(R.id.ll_messageAlert).setOnClickListener(this);
        headerView.findViewById(R.id.ll_conversationSetting).setOnClickListener(this);
        headerView.findViewById(R.id.ll_orgNamePreference).setOnClickListener(this);
        headerView.findViewById(R.id.ll_fileClear).setOnClickListener(this);
        headerView.findViewById(R.id.ll_general_setting).setOnClickListener(this);
        headerView.findViewById(R.id.logout_textview).setOnClickListener(this);
        headerView.findViewById(R.id.ll_account_mgr).setOnClickListener(this);
        headerView.findViewById(R.id.logout_textview).setOnClickListener(this);
        headerView.findViewById(R.id.ll_server_setting).setOnClickListener(this);

        ((TextView) headerView.findViewById(R.id.general_setting_textview)).setText(getString(R.string.app_name) + getString(R.string.autoLaunch));
    }

    private void refreshUnread() {
        // The model answers through a callback, so the view change is posted to the main executor
        // before touching unreadText.
        ModelManager.getModelMgr().getOtherModel().showDeviceUnread(new ResultCallback<Boolean>() {
            @Override
            public void onFinished(final Boolean unread) {
                Executors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        unreadText.setVisibility(unread ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void bindDataAndSetListeners() {
        refreshUnread();
    }

    @Override
    public void setPart() {
        // Initial label comes from the stored preference; later changes arrive through
        // onActivityResult or the notification handler.
        setOrgPreference(ModelManager.getModelMgr().getDataManager().getSettingDataManager().getOrgNamePreference());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_messageAlert:
                Navigator.gotoMessageAlertSetting(this);
                break;
            case R.id.ll_account_mgr:
                Navigator.gotoAccount(this);
                break;
            case R.id.ll_conversationSetting:
                Navigator.gotoConvSetting(this);
                break;
            case R.id.ll_orgNamePreference:
                // 4097 is the request code that onActivityResult checks to pick up the chosen
                // preference.
                Navigator.gotoOrgPreference(this, 4097);
                break;
            case R.id.ll_server_setting:
                Navigator.gotoServerSetting(this);
                break;
            case R.id.ll_fileClear:
                Navigator.gotoFileCacheClear(this);
                break;
            case R.id.ll_general_setting:
                // Sets the collection data manager's finished flag before opening the launch
                // permission screen.
                ModelManager.getModelMgr().getDataManager().getCollectionDataManager().setIsFinished(true);
                Navigator.gotoLaunchPermission(this);
                break;
            case R.id.logout_textview:
                showLogoutDialog();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4097 && resultCode == RESULT_OK) {
            if (data != null) {
                // A result with no "kOrgNamePreference" extra yields 0, which matches no case and
                // leaves the label unchanged.
                setOrgPreference(data.getIntExtra("kOrgNamePreference", 0));
            }

        }
    }

    @NotificationHandler(name = "NOTIFICATIONAME_ORGNAME_PREFERENCE")
    void setOrgPreference(int orgNamePreference) {
        // Only values 1 to 4 have a label; any other value keeps whatever text is already shown.
        switch (orgNamePreference) {
            case 1:
                orgPreferenceText.setText(R.string.namePrefered);
                break;
            case 2:
                orgPreferenceText.setText(R.string.accountPrefered);
                break;
            case 3:
                orgPreferenceText.setText(R.string.nameOnlyPrefered);
                break;
            case 4:
                orgPreferenceText.setText(R.string.accountOnlyPrefered);
                break;
        }
    }

    private void showLogoutDialog() {
        // Built on the app's current activity as context rather than on this instance.
        final MessageDialog dialog = new MessageDialog(YouduApp.currentActivity());
        dialog.setContent("退出后将收不到消息提醒，确认退出登录？").setTitle("提示")
                .setOneButton("确定").setTwoButton("取消")
                .setHintColor(getResources().getColor(R.color.red)).setOneButtonHint(true)
                .setDialogButtonClick(new ButtonDialog.DialogButtonListener() {

                    @Override
                    public void onClick(String text) {
                        dialog.dismiss();
                        // The text matches the first button's label, so only that button logs out;
                        // the other just closes the dialog.
                        if (text.equals("确定")) {
                            Logger.info("confirm logout");
                            logout();
                        }
                    }
                })
                .show();
    }

    private void logout() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            // Created once and made non-dismissable so the user cannot leave it while logout is
            // running.
            loadingDialog.setUnDismissable();
        }
        loadingDialog.show("正在退出登录");
        ModelManager.getAppModel().logOut();
    }

    @NotificationHandler(name = "onLogoutResult")
    private void onLogout(int result) {
        // The null check limits navigation to an instance that started logout itself; other
        // instances receiving the notification do nothing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            Navigator.gotoLogin(this);
        }
    }

    @NotificationHandler(name = "setHasEnterDeviceList")
    void onSetHasEnterDeviceList() {
        refreshUnread();
    }

}
