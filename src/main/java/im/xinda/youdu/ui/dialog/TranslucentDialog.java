/*
 * Provides a title-less dialog with the Translucent1 style. The subclass view is placed in a
 * RelativeLayout container, and outside taps never close it.
 */
package im.xinda.youdu.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import im.xinda.youdu.fjnx.R;

public abstract class TranslucentDialog extends Dialog {

    private Context context;

    private RelativeLayout contentLayout;

    public TranslucentDialog(Context context) {
        super(context, R.style.Translucent1);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_translucent);

        contentLayout = findViewById(R.id.dialog_content);
        // createContentView runs once, inside onCreate, so subclass views exist only after the
        // first show.
        contentLayout.addView(createContentView());

        // Called after the content is set, so an outside tap does not close the dialog.
        setCanceledOnTouchOutside(false);
    }

    protected abstract View createContentView();
}
