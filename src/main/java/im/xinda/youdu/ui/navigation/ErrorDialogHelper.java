/*
 * Turns login and server errors into dialogs and checks login form input. A single shared instance
 * holds a weak reference to the context last passed to getInstance, and each dialog is built on
 * that context; if it has been collected, buildDialog returns null and shows nothing. showError
 * picks buttons from the error code and cleans the server text in buildErrorMessage; the plain
 * confirm dialog sends the user to the login screen unless they are already on a login-related
 * screen.
 */
package im.xinda.youdu.ui.navigation;

import android.content.Context;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.ui.activities.CodeReceiverActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.VerifyPasswordActivity;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.dialog.BaseDialog;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TextFormatter;

import java.lang.ref.WeakReference;

public class ErrorDialogHelper {
    private static ErrorDialogHelper instance;
    /**
     * A weak reference, so the helper does not keep an Activity alive after it is gone.
     */
    private WeakReference<Context> contextRef;

    public Context getContext(){
        return contextRef == null ? null : contextRef.get();
    }

    public void setContext(Context context){
        contextRef = new WeakReference<>(context);
    }

    /**
     * Each call replaces the stored context, so later dialogs open on the most recent caller's
     * screen.
     */
    public static synchronized  ErrorDialogHelper getInstance(Context context){
        if(instance == null){
            instance = new ErrorDialogHelper();
        }
        instance.setContext(context);
        return instance;
    }

    private static String buildErrorMessage(int code, String serverError){
        String displayError = serverError;
        // For example, "jginfod:123:Bad password" loses its prefix to give "123:Bad password",
        // then everything up to the first colon to give "Bad password".
        if (serverError.startsWith("jginfod:")) {
            displayError = displayError.substring("jginfod:".length());
            int pos = displayError.indexOf(":");
            if (pos != -1) {
                displayError = displayError.substring(pos + 1, displayError.length());
            }
        }
        // Code -1 always shows the network message and discards the server text.
        if (code == -1) {
            displayError = ResourceUtils.getString( R.string.unable_to_connect_please_check_network_available);
        } else {
            // For example, code 5 with an empty message gives the fs_unknown_error text formatted
            // with "5".
            if (StringUtils.isEmpty(displayError)) {
                displayError = String.format(ResourceUtils.getString( R.string.fs_unknown_error), "" + code);
            }
        }
        return displayError;
    }

    /**
     * Show error base on the code
     * @param code error code
     * @param serverError error message
     */
    public void showError(int code, String serverError) {
        int buttonType = 0;
        // Code 302 gives the guide/reset buttons, code 3 the how-to-bind buttons, and any other
        // code the single confirm button.
        switch(code){
            case 302:
                buttonType = 1;
                break;
            case 3:
                buttonType = 2;
                break;
        }
        buildErrorDialog(buildErrorMessage(code,serverError),buttonType);
    }

    /**
     * Show error with title, message body is error Message with error Code
     * @param title Title
     * @param code error code
     * @param serverError error message
     */
    public void showErrorDetail(String title, int code, String serverError) {
        buildDialog(title,buildErrorMessage(code,serverError),0);
    }

    public BaseDialog buildLoginFailedDialog(String text) {
        return buildErrorDialog(text,0);
    }

    /**
     * Check if input is valid
     * @param code not checked
     * @param account User account
     * @param password User password
     * @return true if the input is valid, false if fail
     */
    public boolean checkAccountAndPassword(String code, String account, String password) {
        // Only the first problem found is shown, with the account checked before the password.
        if (account.length() == 0) {
            buildLoginFailedDialog(ResourceUtils.getString( R.string.fill_in_account));
        } else if (password.length() == 0) {
            buildLoginFailedDialog(ResourceUtils.getString( R.string.fill_in_psw));
        } else {
            return true;
        }
        return false;
    }

    public boolean checkPhoneAndCode(String code, String authCode) {
        if (code.length() == 0) {
            buildLoginFailedDialog(ResourceUtils.getString( R.string.fill_in_phone_num));
        } else if (authCode.length() == 0) {
            buildLoginFailedDialog(ResourceUtils.getString( R.string.fill_in_verification_code));
        } else if (!TextFormatter.isPhoneNumber(code)) {
            buildLoginFailedDialog(ResourceUtils.getString( R.string.wrong_phone_num_enter_again));
        } else {
            return true;
        }
        return false;
    }

    public BaseDialog buildErrorDialog(String message, int buttonType){
        return buildDialog(ResourceUtils.getString( R.string.login_failed),message,buttonType);
    }

    /**
     * Build the error message dialog
     * @param title title of the error message
     * @param message error message
     * @param buttonType 1 for button 'the start guide', 'reset', 2 for button 'how to bind', 'determine', other for button 'Confirm'
     * @return error dialog
     */
    public BaseDialog buildDialog(String title, String message, int buttonType) {
        Context context = getContext();
        // With no live context the method returns null and no dialog is shown.
        if(context == null ) return null;
        BaseDialog dialog = null;
        switch (buttonType){
            case 1:
                dialog = new TextDialog(context)
                        .setText(message)
                        .setHeading(title)
                        .setNegativeText(ResourceUtils.getString( R.string.start_guide))
                        .setPositiveText(ResourceUtils.getString( R.string.reset))
                        .setListener(buttonText -> {
                            // The pressed button is found by comparing its text with the resource
                            // strings, which relies on the two labels differing.
                            if (ResourceUtils.getString( R.string.start_guide).equals(buttonText)) {
                                ActivityLauncher.openFaq(context);
                            } else if (ResourceUtils.getString( R.string.reset).equals(buttonText)) {
                                ActivityLauncher.openServerSetting(context);
                            }
                        });
                break;
            case 2:
                dialog = new TextDialog(context)
                        .setText(message)
                        .setHeading(title)
                        .setNegativeText(ResourceUtils.getString( R.string.how_to_bind))
                        .setPositiveText(ResourceUtils.getString( R.string.determine))
                        .setListener(buttonText -> {
                            if (ResourceUtils.getString( R.string.how_to_bind).equals(buttonText)) {
                                ActivityLauncher.openFaq(context);
                            }
                        });
                break;
            default:
                dialog = new TextDialog(context)
                        .setText(message)
                        .setHeading(title)
                        .setPositiveText(ResourceUtils.getString( R.string.confirm));
                dialog.setListener(s -> {
                    // Any press of this dialog leads here, and the redirect is skipped while
                    // VerifyPasswordActivity is in front.
                    if (!(YouduApp.getCurrentActivity() instanceof VerifyPasswordActivity)) {
                        redirectToLogin();
                    }
                });
                break;
        }
        dialog.show();
        return dialog;
    }

    private void redirectToLogin() {
        // No redirect happens from LoginActivity or CodeReceiverActivity; otherwise the current
        // activity is used as the context for opening login.
        if (YouduApp.getCurrentActivity() instanceof LoginActivity) {
            return;
        }

        if (YouduApp.getCurrentActivity() instanceof CodeReceiverActivity) {
            return;
        }

        ActivityLauncher.openLoginAsLogout((Context)YouduApp.getCurrentActivity());
    }
}
