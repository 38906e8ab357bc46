/*
 * Shows a screen for starting the service. Tapping the phone number offers a single "call" choice,
 * which opens the dialer with that number. Submitting asks for a work email in an input dialog. A
 * valid address shows a loading dialog, records the submit time and hands the address to
 * ServiceModelImpl.sendStartGuideToEmail. The outcome arrives later through the
 * NOTIFICATION_SUBMIT_EMAIL handler, which uses that recorded time before closing the loading
 * dialog and showing a success or failure hint.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.dialog.InputDialog;
import im.xinda.youdu.dialog.ListDialog;
import im.xinda.youdu.dialog.PromptDialog;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.helper.Navigator;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskManager;
import im.xinda.youdu.model.ServiceModelImpl;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.CheckUtils;
import im.xinda.youdu.utils.KeyboardUtils;
import im.xinda.youdu.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class EstablishYDServiceActivity extends BaseActivity {

    private TextView phoneView;
    private TextView copyrightView;
    LoadingDialog loadingDialog;
    InputDialog inputDialog;
    /**
     * Time in milliseconds of the last accepted email submission, or 0 before any; onSubmitResult
     * measures elapsed time against it.
     */
    private long submitTime = 0;
    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.establish_service;
    }

    @Override
    public void initSetting(ActivitySetting settings) {
        settings.showToolbar = true;
        settings.title = "开通服务";
        settings.navigationIcon = NavigationIcon.CLOSE;
    }

    @Override
    public void findViewIds() {

        phoneView = (TextView) findViewById(R.id.phone);
        phoneView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // The dialog offers one item, and its label is matched again in the click handler
                // below.
                List<String> list = new ArrayList<String>();
                list.add("呼叫");
                final ListDialog dialog  = new ListDialog(EstablishYDServiceActivity.this, list);
                dialog.setOnItemClickListener(new ListDialog.OnItemClickListener(){

                    @Override
                    public void onItemClick(String item) {
                        // tapping outside the dialog reports this marker item
                        if(item.equals("/out_side")) {
                            return;
                        }

                        // Any real item closes the dialog before it is acted on; the outside
                        // marker returned early above.
                        dialog.dismiss();
                        if("呼叫".equals(item)) {
                            // The number is whatever text the phone view shows; ACTION_DIAL opens
                            // the dialer with it filled in rather than placing the call.
                            Uri number = Uri.parse("tel:" + phoneView.getText().toString());
                            Intent dial = new Intent(Intent.ACTION_DIAL, number);
                            startActivity(dial);
                        }
                    }

                });
                dialog.show();

            }
        });
        copyrightView = (TextView) findViewById(R.id.copy_right_textview);

    }

    @Override
    public void bindDataAndSetListeners() {

        // The terms text is hidden purely by a boolean resource, so builds can differ without code
        // changes.
        if (getResources().getBoolean(R.bool.hide_terms)) {
            copyrightView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setPart() {

    }

    public void onClickQuickStart(View view){
        Navigator.gotoQuickStart(this);

    }

    public void onSubmit(View view){
        // The soft keyboard is closed first so it does not sit over the input dialog.
        KeyboardUtils.hideKeyboard(this, view);

        inputDialog = new InputDialog(this);
        inputDialog.setTitle("请输入您的工作邮箱\n以便获取开通指南");
        inputDialog.setHint("邮箱地址");
        inputDialog.setCancelTitle("取消");
        inputDialog.setDialogButtonClick(new InputDialog.OnDialogButtonClick() {
            @Override
            public boolean onConfirm(String text) {
                // onConfirm returns true only for an address that passes CheckUtils.checkEmail; an
                // invalid one shows a prompt, returns false and sends nothing.
                if (CheckUtils.checkEmail(text)) {
                    // The loading dialog is created on first use and reused for later submissions.
                    if (loadingDialog == null) {
                        loadingDialog = new LoadingDialog(EstablishYDServiceActivity.this);
                    }
                    loadingDialog.show("正在提交");
                    // The time is stored before the request goes out, so the result handler
                    // measures the delay from the moment of submission.
                    submitTime  = System.currentTimeMillis();
                    ServiceModelImpl.sendStartGuideToEmail(text);
                    return true;
                } else {
                    new PromptDialog(EstablishYDServiceActivity.this)
                            .setContent("邮箱有误,请重新输入")
                            .setTitle("温馨提示")
                            .setOneButton("确认")
                            .show();
                    return false;
                }
            }
        });
        inputDialog.show();
    }

    // keeps the loading dialog visible for at least 1.5 seconds
    @NotificationHandler(name = "NOTIFICATION_SUBMIT_EMAIL")
    void onSubmitResult(final boolean success) {
        long now = System.currentTimeMillis();
        // Example: a result 400 ms after submission is reposted 1100 ms later; the rerun reads the
        // clock again, finds 1500 ms elapsed and takes the dismiss branch.
        if (now - submitTime < 1500) {
            TaskManager.getMainExecutor().postDelayed(new Task() {
                @Override
                public void run() {
                    onSubmitResult(success);
                }
            }, 1500 - (now - submitTime));
        } else {
            // Reached only after the minimum display time, and only after a submission has created
            // the loading dialog.
            loadingDialog.dismiss();
            if (success) {
                showHint("开通指南已发到您的邮箱", true);
            } else {
                showHint("发送失败", false);
            }

        }
    }
}
