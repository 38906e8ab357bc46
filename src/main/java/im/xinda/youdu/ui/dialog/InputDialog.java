/*
 * Shows a single text field with confirm and cancel buttons, reporting through Callback2 instead
 * of the raw label listener. The constructor installs a listener that hides the keyboard and then
 * sends confirm to onConfirm with the field text, and everything else to onCancel. show and
 * showWithText block cancelling and open the soft keyboard 300 ms after the window shows.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;

public class InputDialog extends BaseDialog {

    /**
     * Resolved once at class load. The listener compares against these same strings, so changing
     * the button text would route confirm to onCancel.
     */
    public final static String CONFIRM_TEXT = ResourceUtils.getString(R.string.determine);

    public final static String CANCEL_TEXT = ResourceUtils.getString(R.string.cancel);

    ///////////////////////////////////////////////////////////////////////////
    // 属性
    ///////////////////////////////////////////////////////////////////////////

    private EditText inputField;

    private String hint;

    private String inputText;

    private  Context       context;

    private Callback2 callback;

    private Handler handler = new Handler();



    /**
     * Routes through withHeading, which calls the base setter directly, so there is no recursion.
     */
    @Override
    public BaseDialog setHeading(String title) {
        withHeading(title);
        return this;
    }

    public InputDialog(Context context) {
        super(context);
        this.context = context;
        setPositiveText(CONFIRM_TEXT).setNegativeText(CANCEL_TEXT).setListener(text -> {
            AppCommonUtils.hideSoftInput(context, inputField);
            if (callback == null) {
                return;
            }
            // Any other text, including "" from a cancel, goes to onCancel.
            if (text.equals(CONFIRM_TEXT)) {
                String inputText = inputField.getText().toString();
                callback.onConfirm(inputText);
            } else {
                callback.onCancel();
            }
        });
    }

    public InputDialog withHeading(String title) {
        super.setHeading(title);
        return this;
    }


    public InputDialog setCallback(Callback2 callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void show() {
        // Set at each show, so the dialog can only be closed with its buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        super.show();
        // The keyboard request runs 300 ms after show, once the field exists.
        handler.postDelayed(() -> AppCommonUtils.showSoftInput(context, inputField), 300);
    }

     public void showWithText(String text){
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        super.show();
        // Runs after super.show, so inputField already exists. This text replaces any value from
        // setInputText.
        inputField.setText(text);
        handler.postDelayed(()->{
            AppCommonUtils.showSoftInput(context, inputField);
            inputField.setSelection(inputField.length());
        }, 300);
    }

    public void hideKeyboard() {
        AppCommonUtils.hideSoftInput(context, inputField);
    }

    /**
     * Like the other setters, used only by createContentView, so it must be set before the first
     * show.
     */
    public InputDialog setHint(String hint) {
        this.hint = hint;
        return this;
    }

    /**
     * Text the field starts with.
     */
    public InputDialog setInputText(String text) {
        this.inputText = text;
        return this;
    }

    @Override
    protected View createContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);
        inputField = view.findViewById(R.id.confirm_edittext);
        inputField.setHint(hint);
        // The cursor is placed at the end, e.g. after "abc" at position 3.
        if (inputText != null) {
            inputField.setText(inputText);
            inputField.setSelection(inputField.length());
        }
        return view;
    }

    public interface Callback2 {
        void onConfirm(String text);

        void onCancel();
    }
}
