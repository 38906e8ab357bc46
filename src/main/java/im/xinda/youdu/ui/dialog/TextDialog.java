/*
 * Shows a plain text message as the content of a BaseDialog. The text can be set before or after
 * the dialog is created.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.utils.AppCommonUtils;

public class TextDialog extends BaseDialog {

    //////////////////////////////////////////////////////////////////////
    // 属性
    //////////////////////////////////////////////////////////////////////

    private TextView textView;

    private String text;

    //////////////////////////////////////////////////////////////////////
    // 方法
    //////////////////////////////////////////////////////////////////////

    public TextDialog(Context context) {
        super(context);
    }

    public TextDialog setMessage(String text) {
        return setText(text);
    }

    public TextDialog setMessageText(String text) {
        return setText(text);
    }

    /**
     * Before onCreate the text is only stored. Afterwards the live view is updated too.
     */
    public TextDialog setText(String text) {
        this.text = text;
        if (textView != null) {
            textView.setText(text);
        }
        return this;
    }

    @Override
    protected View createContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_text_layout, null);

        textView = (TextView) view.findViewById(R.id.textdialog_content);

        textView.setText(text);

        // Relies on BaseDialog having set the heading's visibility before calling
        // createContentView. With a heading, the text gets 20 dp of side padding.
        if (titleView.getVisibility() == View.VISIBLE) {

            final int padding = AppCommonUtils.dpToPx(context, 20.0F);

            textView.setPadding(padding, 0, padding, 0);

        }

        return view;
    }

}
