/*
 * Asks for a line of text under an optional icon and title, with a confirm button and an optional
 * cancel button. Settings are stored by the setters and applied once in onCreate, so they must be
 * set before the first show. Confirm passes the typed text to the listener and closes. Cancel just
 * closes.
 */
package im.xinda.youdu.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.ResourceUtils;

/**
 * [反馈对话框]
 *
 */
public class FeedbackDialog extends Dialog {
    private Context context;

    protected Button confirmButton;
    private EditText inputView;
    private ImageView iconView;
    private Button cancelButton;
    private LinearLayout cancelLayout;
    private TextView titleView;

    private OnButtonClickListener listener;
    private int iconRes;
    private String titleText;
    private String hintText;
    private String cancelText;
    private boolean numericInput = false;

    public FeedbackDialog(Context context) {
        super(context, R.style.Translucent);
        this.context = context;
        // Neither the back key nor an outside tap closes it. Only the two buttons do.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback_dialog);

        cancelLayout = findViewById(R.id.llCancel);
        cancelButton = findViewById(R.id.btnCancel);

        iconView = findViewById(R.id.icon);
        titleView = findViewById(R.id.dialog_title);
        confirmButton = findViewById(R.id.btnConfirm);
        inputView = findViewById(R.id.confirm_edittext);

        // Unlike BaseDialog, the listener gets the input field's contents, not a button label.
        confirmButton.setOnClickListener(v -> {
            if (listener != null) {
                String inputText = inputView.getText().toString();
                listener.onClick(inputText);
            }
            dismiss();
        });

        // Cancelling never calls the listener, so callers hear only about confirmations.
        cancelButton.setOnClickListener(v -> dismiss());

        // Without cancel text, the cancel area is hidden and confirm spans the bottom with rounded
        // corners. Otherwise confirm uses the right-hand button background.
        if (StringUtils.isEmpty(cancelText)) {
            cancelButton.setText(ResourceUtils.getString(R.string.cancel));
            cancelLayout.setVisibility(View.GONE);
            confirmButton.setBackgroundResource(R.drawable.shape_white_bottom_round);
        } else {
            cancelLayout.setVisibility(View.VISIBLE);
            confirmButton.setBackgroundResource(R.drawable.right_btn_selector);
        }

        // 0 means no icon, and the image view is removed.
        if (iconRes != 0) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(iconRes);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // A null or empty title or hint keeps whatever the layout defines.
        if (!StringUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }

        if (!StringUtils.isEmpty(hintText)) {
            inputView.setHint(hintText);
        }

        // Only switching to numbers is done here. false leaves the layout's input type.
        if (numericInput) {
            inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    public void setListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    public void setNumericInput(boolean numericInput) {
        this.numericInput = numericInput;
    }

}
