/*
 * Shows a form with mobile, QQ and email fields as the dialog content, under an optional summary
 * line. Callers read the entered values back through the getters, usually from the button
 * listener.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;

public class ContactDialog extends BaseDialog {

    private EditText mobileEdit, qqEdit, emailEdit;

    private TextView summaryView;

    /**
     * Shown above the fields when non-null. A null value hides the summary view.
     */
    private String summary;


    //////////////////////////////////////////////////////////////////////
    // 方法
    //////////////////////////////////////////////////////////////////////

    public ContactDialog(Context context) {
        super(context);
    }


    /**
     * Valid only once the dialog has been shown, because the field is created in
     * createContentView.
     */
    public String getMobile() {
        return mobileEdit.getText().toString();
    }

    public String getQq() {
        return qqEdit.getText().toString();
    }

    public String getEmail() {
        return emailEdit.getText().toString();
    }

    @Override
    protected View createContentView() {
        View resultView = LayoutInflater.from(context).inflate(R.layout.dialog_contact_comfirm_layout, null);
        mobileEdit = resultView.findViewById(R.id.dialog_contact_mobile_edittext);

        qqEdit =  resultView.findViewById(R.id.dialog_contact_QQ_edittext);
        emailEdit =  resultView.findViewById(R.id.dialog_contact_email_edittext);
        summaryView =  resultView.findViewById(R.id.dialog_contact_summary_textview);
        // An empty but non-null summary still leaves the view visible, with no text.
        summaryView.setVisibility(summary == null ? View.GONE : View.VISIBLE);
        summaryView.setText(summary);


        return resultView;
    }

}
