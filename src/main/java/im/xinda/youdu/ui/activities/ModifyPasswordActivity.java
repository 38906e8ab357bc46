/*
 * Changes the user's password through a form with three fields: old, new and confirmed password.
 * The confirm button is enabled only while all three are non-empty, rechecked on every text
 * change. A click checks that new and confirmed match, shows a loading dialog and calls the user
 * model's updatePassword. Its result code either finishes with RESULT_OK or shows a message. The
 * keyboard is raised on the first field shortly after load and hidden on pause.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.LoadingDialog;
import im.xinda.youdu.ui.widget.YDFormView;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class ModifyPasswordActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private YDFormView formView;
    private ColorGradButton confirmButton;

    private LoadingDialog loadingDialog;
    private Context context = this;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_modify_password;
    }

    @Override
    public void applyOptions(ToolbarConfig opt) {
        opt.toolbarEnabled = true;
        opt.navigationIcon = NavigationIcon.BACK;
        opt.title = ResourceUtils.getString(R.string.modify_psw);
    }


    @Override
    public void initViews() {
        formView = (YDFormView) findView(R.id.modify_ydformview);
        confirmButton = (ColorGradButton) findView(R.id.modify_button);

    }


    /**
     * Field order matters: index 0 is the old password, 1 the new one and 2 the confirmation, and
     * every other method reads them by these indexes.
     */
    @Override
    public void initData() {

        formView.setTextWatcher(this);
        formView.setTitle(ResourceUtils.getString(R.string.modify_psw));
        List<YDFormView.FormItem> list = new ArrayList<>();
        list.add(new YDFormView.FormItem(ResourceUtils.getString(R.string.old_psw), ResourceUtils.getString(R.string.please_enter_old_psw), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        list.add(new YDFormView.FormItem(ResourceUtils.getString(R.string.new_psw), ResourceUtils.getString(R.string.please_enter_new_psw), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        list.add(new YDFormView.FormItem(ResourceUtils.getString(R.string.confirm_psw), ResourceUtils.getString(R.string.confirm_new_psw), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        formView.setFormItemInfoList(list);
        confirmButton.setText(ResourceUtils.getString(R.string.confirm_modification));
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Posts the keyboard request 150 ms later on the main thread rather than at once, giving the
     * form time to be shown before the first field takes input.
     */
    @Override
    public void loadData() {
        TaskExecutors.mainThread().postDelayed(new Task() {
            @Override
            public void run() {
                AppCommonUtils.showSoftInput(context, formView.getItemView(0).getEditText());
            }
        }, 150);
    }

    /**
     * For example old "a", new "b" and an empty confirmation keep the button disabled until the
     * third field gets a character.
     */
    public void updateConfirmButtonState() {
        if (formView.getItemText(0).length() > 0 && formView.getItemText(1).length() > 0 && formView.getItemText(2).length() > 0) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.modify_button:
                onConfirmClicked();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        updateConfirmButtonState();
    }

    /**
     * Hides the keyboard first, then checks only that new and confirmed passwords are equal; a
     * mismatch shows a dialog and returns false. Emptiness is already ruled out by the button
     * state.
     */
    public boolean isInputValid() {
        boolean valid = false;
        AppCommonUtils.hideSoftInput(context, formView.getItemView(0).getEditText());

        if (!formView.getItemText(1).equals(formView.getItemText(2))) {
            new TextDialog(context).setText(ResourceUtils.getString(R.string.new_psws_is_different)).setConfirmText(ResourceUtils.getString(R.string.confirm)).show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * The loading dialog is created once and reused across attempts, and the callback dismisses it
     * first whatever the code.
     */
    public void onConfirmClicked() {
        if (!isInputValid()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
        }
        loadingDialog.show(ResourceUtils.getString(R.string.loading));

        AppContext.instance.getModelManager().getUserModel().updatePassword(SettingsModel.getGid(), formView.getItemText(0), formView.getItemText(1),
                (code) -> {
                    if (loadingDialog != null) {
                        loadingDialog.dismissIfShowing();
                    }
                    // 0 closes with RESULT_OK; 1043, 1045, 1044 and 404 each show their own
                    // message, and any other code is shown by number in the generic failure text.
                    if (0 == code) {
                        setResult(RESULT_OK);
                        finish();
                    } else if (1043 == code) {
                        showMessage(ResourceUtils.getString(R.string.wrong_psw_please_enter_again_or_contact_admin));
                    } else if (1045 == code) {
                        showMessage(ResourceUtils.getString(R.string.banned_on_psw_modification));
                    } else if (1044 == code) {
                        showMessage(ResourceUtils.getString(R.string.fs_not_support_due_to_rtx_running, ResourceUtils.getString(R.string.modify_psw)));
                    } else if (404 == code) {
                        showMessage(ResourceUtils.getString(R.string.server_too_old_please_contact_admin_to_upgrade));
                    } else {
                        showMessage(ResourceUtils.getString(R.string.fs_failed_to_modify_psw, code + ""));
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        AppCommonUtils.hideSoftInput(context, formView.getItemView(0).getEditText());
    }
}
