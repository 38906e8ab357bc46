/*
 * Builds a dialog with an optional heading, a content area filled by the subclass, and up to two
 * text buttons. Callers set text, colours and a listener through the chained setters before the
 * first show, because onCreate reads those fields once to build the views. Each button reports its
 * own label text to the shared listener and then dismisses. A cancel by back key or an outside tap
 * reports an empty string instead. Subclasses supply the content through createContentView, which
 * runs inside onCreate after the heading view has been found and its visibility set.
 */
package im.xinda.youdu.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;

public abstract class BaseDialog extends Dialog {

    protected Context context;

    protected String title;

    protected String positiveText;

    protected String negativeText;

    protected TextView titleView;

    protected FrameLayout contentContainer;

    protected LinearLayout buttonBar;

    protected Button positiveButton, negativeButton;

    /**
     * Receives the pressed button's text, or "" when the dialog is cancelled, so callers tell the
     * buttons apart by comparing labels.
     */
    protected OnButtonClickListener listener;

    /**
     * Defaults to the logo_blue colour and is applied only to the positive button, and only when
     * highlightPositive is set.
     */
    protected int highlightColor;

    protected boolean highlightPositive;

    /**
     * Lets a caller hide a heading that has been set, without clearing its text.
     */
    protected boolean titleVisible = true;



    ///////////////////////////////////////////////////////////////////////////
    // 方法
    ///////////////////////////////////////////////////////////////////////////

    public BaseDialog(Context context) {
        super(context, R.style.Translucent);
        this.context = context;
        highlightColor = ContextCompat.getColor(context, R.color.logo_blue);
        // Touching outside the dialog cancels it, which fires the cancel listener set in onCreate.
        setCanceledOnTouchOutside(true);
    }

    public BaseDialog setHighlightColor(int highlightColor){
        this.highlightColor = highlightColor;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_material);

        titleView = (TextView) findViewById(R.id.dialog_title);

        // If the heading is hidden, subclasses see titleView as GONE when createContentView runs
        // just below.
        if (hasHeading()) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        contentContainer = (FrameLayout) findViewById(R.id.dialog_material_content);

        // Subclass content views are created here, so their fields stay null until the dialog is
        // first shown.
        contentContainer.addView(createContentView());

        buttonBar = (LinearLayout) findViewById(R.id.dialog_material_bottom_ll);

        positiveButton = (Button) findViewById(R.id.dialog_one);

        // A null or empty text hides the button. For example, a dialog with only "OK" shows a
        // single button and the listener receives "OK".
        if (positiveText != null && positiveText.length() > 0) {

            positiveButton.setText(positiveText);

            if (highlightPositive) {

                positiveButton.setTextColor(highlightColor);

            }

            // The lambda reads positiveText when the button is clicked, so the listener gets the
            // stored text even if the label was changed with setPositiveLabel.
            positiveButton.setOnClickListener(v -> {

                if (listener != null) {

                    listener.onClick(positiveText);

                }

                dismiss();

            });
        } else {

            positiveButton.setVisibility(View.GONE);

        }

        negativeButton = (Button) findViewById(R.id.dialog_two);

        if (negativeText != null && negativeText.length() > 0) {

            negativeButton.setText(negativeText);

            negativeButton.setOnClickListener(v -> {

                if (listener != null) {

                    listener.onClick(negativeText);

                }

                dismiss();

            });
        } else {

            negativeButton.setVisibility(View.GONE);

        }

        // With neither text set, the whole bar is removed so no empty strip is left under the
        // content.
        if (positiveButton.getVisibility() == View.GONE
                && negativeButton.getVisibility() == View.GONE) {
            buttonBar.setVisibility(View.GONE);
        }

        // A dismiss from a button does not trigger this cancel callback, so each close reports
        // once: the button text or "".
        setOnCancelListener(dialog -> {
            if (listener != null) {

                listener.onClick("");

            }
        });

    }

    /**
     * Called once from onCreate. The returned view is added to the content container.
     */
    protected abstract View createContentView();

    protected boolean hasHeading() {
        return titleVisible && title != null && title.length() > 0;
    }

    /**
     * Mirrors the visibility checks in onCreate, so it stays correct even before the views exist.
     */
    protected boolean hasButtons() {
        return (positiveText != null && positiveText.length() > 0)
                || (negativeText != null && negativeText.length() > 0);
    }

    /**
     * Stores the heading text only. It has effect only if called before onCreate, since onCreate
     * copies it into titleView once.
     */
    public BaseDialog setHeading(String title) {
        this.title = title;
        return this;
    }

    public BaseDialog setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public BaseDialog setNegativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    /**
     * Writes straight to the button, so it works only after onCreate. It leaves positiveText, and
     * so the listener's value, unchanged.
     */
    protected BaseDialog setPositiveLabel(String text) {
        this.positiveButton.setText(text);
        return this;
    }

    public String getPositiveText() {
        return this.positiveText;
    }

    public BaseDialog setHighlightPositive(boolean highlightPositive) {
        this.highlightPositive = highlightPositive;
        return this;
    }

    public BaseDialog setListener(OnButtonClickListener listener) {
        this.listener = listener;
        return this;
    }

    // Other names the callers give the setters above.

    public void dismissIfShowing() {
        if (isShowing()) {
            dismiss();
        }
    }

    public BaseDialog setTitleText(String title) {
        return setHeading(title);
    }

    /**
     * false hides the heading even when one is set.
     */
    public BaseDialog setTitleVisible(boolean visible) {
        this.titleVisible = visible;
        return this;
    }

    public BaseDialog setPrimaryButtonText(String text) {
        return setPositiveText(text);
    }

    public BaseDialog setPositiveButton(String text) {
        return setPositiveText(text);
    }

    public BaseDialog setConfirmText(String text) {
        return setPositiveText(text);
    }

    public BaseDialog setOkText(String text) {
        return setPositiveText(text);
    }

    public BaseDialog setSecondaryButtonText(String text) {
        return setNegativeText(text);
    }

    public BaseDialog setNegativeButton(String text) {
        return setNegativeText(text);
    }

    public BaseDialog setCancelText(String text) {
        return setNegativeText(text);
    }

    public BaseDialog setOnButtonClickListener(OnButtonClickListener listener) {
        return setListener(listener);
    }


}
