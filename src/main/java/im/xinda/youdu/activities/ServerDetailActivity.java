/*
 * Shows the stored enterprise server settings and lets the user clear them. The buin, IP and port
 * are read from LoginManager into a header view added to a list that has no item adapter. The
 * clear button wipes the setting and then logs out. If the last account is authenticated, the
 * logout runs through the app model behind an undismissable loading dialog, and onLogoutResult
 * then moves to the login screen. Otherwise the user goes straight to the login screen.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ServerSetting;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.AccountManager;
import im.xinda.youdu.model.LoginManager;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.widget.LoadingDialog;

/**
 * 服务器信息界面
 */
public class ServerDetailActivity extends BaseActivity {

    private ListView listView;
    private TextView buinText;
    private TextView ipText;
    private TextView portText;
    private TextView clearButton;

    /**
     * Created only when a logout is started from this screen; onLogout uses its presence to tell
     * that case apart.
     */
    private LoadingDialog logoutDialog;

    private Context context = this;
    private ServerSetting serverSetting;
    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.account;
    }

    @Override
    public void initSetting(ActionBarSettings setting) {
        setting.visible = true;
        setting.title = "企业版服务器信息";
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        listView = (ListView) findViewById(R.id.listView);

        View header = View.inflate(context, R.layout.server_detail_view, null);
        buinText = (TextView) header.findViewById(R.id.buin_textview);
        ipText = (TextView) header.findViewById(R.id.ip_textview);
        portText = (TextView) header.findViewById(R.id.port_textview);
        // The clear button is inside the header view, so it is looked up there and not in the
        // activity layout.
        clearButton = (TextView) header.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginManager.getInstance().clearServerSetting();
                // The server setting is cleared before logging out, so the login screen that
                // follows no longer has the old setting in LoginManager.
                logout();
            }
        });
        listView.addHeaderView(header);
        listView.setAdapter(null);
    }

    @Override
    public void bindDataAndSetListeners() {
        // Values are read once when the screen is bound and are not refreshed while it stays open.
        serverSetting = LoginManager.getInstance().getServerSetting();
        buinText.setText(serverSetting.buin);
        ipText.setText(serverSetting.ip);
        portText.setText(serverSetting.port);
    }

    @Override
    public void setPart() {

    }

    private void logout() {
        // An authenticated session must be ended through the app model, and the result comes back
        // as an onLogoutResult notification; without one, the login screen opens at once.
        if (AccountManager.getInstance().getLastAccountInfo().IsAuthed()) {
            if (logoutDialog == null) {
                logoutDialog = new LoadingDialog(this);
                logoutDialog.setUnDismissable();
            }
            logoutDialog.show("正在退出登录");
            ModelManager.getAppModel().logOut();
        } else {
            Navigator.gotoLogin(this);
        }
    }

    @NotificationHandler(name = "onLogoutResult")
    private void onLogout(int reason) {
        // Acts only when this screen started the logout, and ignores the reason code.
        if (logoutDialog != null) {
            logoutDialog.dismiss();
            Navigator.gotoLogin(this);
        }
    }
}
