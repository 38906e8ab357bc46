/*
 * Asks the user to approve or reject a login on another client, identified by the ctype and uuid
 * extras. The answer goes out through confirmQrcode, with 1 for approve and 0 for reject. The
 * screen closes only when the kNotificationConfirmQrCode result reports success. The one exception
 * is the home button, which closes it at once after sending a rejection.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.utils.BaseActivity;

public class ConfirmLoginActivity extends BaseActivity implements View.OnClickListener {

    private Button confirmButton;
    private TextView fromText;
    private ImageView iconView;
    private Button cancelButton;

    private int clientType;
    private String uuid;

    @Override
    public boolean handleIntent(Intent intent) {
        // A missing ctype falls back to 0, which shows the web-login text and icon.
        clientType = intent.getExtras().getInt("ctype", 0);
        uuid = intent.getExtras().getString("uuid");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.confirm_login;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.notificationEnabled = true;
        settings.title = "登录确认";
        settings.navigationIcon = NavigationIcon.CLOSE;
    }

    @Override
    public void findViewIds() {
        confirmButton = (Button) findViewById(R.id.btnConfirmLogin);
        fromText = (TextView) findViewById(R.id.tvLoginFrom);
        iconView = (ImageView) findViewById(R.id.ivIconWeb);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sends a rejection but does not finish; like confirm, it waits for the
                // notification to close the screen.
                ModelManager.getModelMgr().getOtherModel().confirmQrcode(clientType, uuid, 0);
            }
        });
    }

    @Override
    public void bindDataAndSetListeners() {
        confirmButton.setOnClickListener(this);

        // Client types 0, 1 and 2 each get their own prompt and icon; any other value gets a
        // generic text and keeps the layout's icon.
        if(clientType == 0) {
            fromText.setText("是否登录网页版?");
            iconView.setImageResource(R.drawable.a12000_007);
        }else if(clientType == 1) {
            fromText.setText("是否登录Windows客户端?");
            iconView.setImageResource(R.drawable.a12000_006);
        }else if(clientType == 2) {
            fromText.setText("是否登录Mac客户端");
            iconView.setImageResource(R.drawable.a12000_014);
        }else {
            fromText.setText("未知客户端登录");
        }
    }

    @Override
    public void setPart() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnConfirmLogin:
                ModelManager.getModelMgr().getOtherModel().confirmQrcode(clientType, uuid, 1);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                // The activity finishes first and the rejection is sent afterwards; the event is
                // still passed on to super.
                ModelManager.getModelMgr().getOtherModel().confirmQrcode(clientType, uuid, 0);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @NotificationHandler(name = "kNotificationConfirmQrCode")
    void onConfirm(boolean ok, int clientType, String uuid, int confirm) {
        if (ok) {
            finish();
        } else {
            showHint("登录信息获取失败，请重试",false);
            confirmButton.setText("重新登录");
        }
    }


}
