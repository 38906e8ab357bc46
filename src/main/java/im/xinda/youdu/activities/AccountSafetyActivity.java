/*
 * Shows the last account's buin, display name and mobile number in a list header, plus entries for
 * the device list and offline password settings. findViewIds builds the header, wires both entries
 * and starts an unread check for the device list. bindDataAndSetListeners then looks up the
 * account's user info asynchronously and fills the text fields when it arrives. The
 * setHasEnterDeviceList notification repeats the unread check, so the reminder follows the model.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.lib.task.Executors;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.AccountManager;
import im.xinda.youdu.model.LoginManager;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.utils.BaseActivity;

public class AccountSafetyActivity extends BaseActivity {
    private UserInfo userInfo;
    private TextView buinText;
    private TextView nameText;
    private TextView phoneText;
    /**
     * Set from AccountManager in bindDataAndSetListeners; showAccountDetails reads its buin.
     */
    AccountInfo accountInfo;
    private View headerView;
    private ListView listView;
    private TextView deviceListReminder;
    private TextView reminderText;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.account;
    }

    @Override
    public void initSetting(BaseActivity.ActionBarSettings settings) {
        settings.showNavigation = true;
        settings.title = getResources().getString(R.string.accountSafety);
        settings.navigationIcon = BaseActivity.NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        headerView = LayoutInflater.from(this).inflate(R.layout.account_view, null);
        listView = (ListView) findViewById(R.id.listView);
        reminderText = (TextView) headerView.findViewById(R.id.tvReminder);
        nameText = (TextView) headerView.findViewById(R.id.tvName);
        buinText = (TextView) headerView.findViewById(R.id.tvBuin);
        phoneText = (TextView) headerView.findViewById(R.id.tvPhone);
        // reminderText and deviceListReminder come from the same tvReminder id, so both fields
        // refer to one view.
        deviceListReminder = (TextView) headerView.findViewById(R.id.tvReminder);

        headerView.findViewById(R.id.ll_device_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reminder is hidden as soon as the entry is tapped, before the device list
                // opens.
                deviceListReminder.setVisibility(View.GONE);
                Navigator.gotoDeviceList(AccountSafetyActivity.this);
            }
        });

        headerView.findViewById(R.id.ll_offlline_psw_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.gotoOfflineSetting(AccountSafetyActivity.this);
            }
        });

        // With a null adapter the list shows just this header.
        listView.addHeaderView(headerView);
        listView.setAdapter(null);
        refreshDeviceUnread();
    }

    private void refreshDeviceUnread() {
        ModelManager.getModelMgr().getOtherModel().showDeviceUnread(new ResultCallback<Boolean>() {
            @Override
            public void onFinished(final Boolean isUnread) {
                // The callback may run off the main thread, so the visibility change is posted to
                // the main executor.
                Executors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        reminderText.setVisibility(isUnread ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void bindDataAndSetListeners() {
        accountInfo = AccountManager.getInstance().getLastAccountInfo();
        // User info is fetched by the account's gid. The callback stores the result and fills the
        // fields.
        ModelManager.getModelMgr().getOrgModel().getUserInfoById(accountInfo.GetGid(), new ResultCallback<UserInfo>() {
            @Override
            public void onFinished(UserInfo info) {
                userInfo = info;
                showAccountDetails();
            }
        });
    }

    @Override
    public void setPart() {

    }

    private void showAccountDetails() {
        // Nothing is shown until user info has loaded, and a null result leaves the fields
        // unchanged.
        if (userInfo != null) {
            buinText.setText(String.valueOf(accountInfo.GetBuin()));
            nameText.setText(OrgUtils.getOrgDisplayName(userInfo));
            // The mobile number comes from LoginManager's account info, not from userInfo. A null
            // mobile leaves the phone field as laid out.
            String mobile = LoginManager.getInstance().getAccountInfo().getMobile();
            if (mobile != null){
                phoneText.setText(mobile);
            }
        }
    }

    @NotificationHandler(name = "setHasEnterDeviceList")
    void onSetHasEnterDeviceList() {
        refreshDeviceUnread();
    }


}
