/*
 * Shows a text dialog whose positive label counts down once a second after show. At zero the
 * dialog dismisses itself and tells the listener "", just as a cancel does.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.os.Handler;

/**
 * 带倒计时功能的TextDialog
 *
 */
public class CountdownDialog extends TextDialog {

    private Handler handler = new Handler();

    private int remainingSeconds;

    public CountdownDialog(Context context) {

        super(context);

        // The countdown appears on the positive button, so that button is highlighted by default.
        highlightPositive = true;

    }

    ///////////////////////////////////////////////////////////////////////////
    // 方法
    ///////////////////////////////////////////////////////////////////////////

    public CountdownDialog setCountdown(int totalTime) {

        if (totalTime < 0) {

            new IllegalStateException("hintTime is < 0");

        }

        this.remainingSeconds = totalTime;

        return this;

    }

    @Override
    public void show() {

        super.show();

        // With no countdown set, or zero, the dialog behaves like a plain TextDialog.
        if (remainingSeconds > 0) {

            tick();

        }

    }

    ///////////////////////////////////////////////////////////////////////////
    // 内部方法
    ///////////////////////////////////////////////////////////////////////////

    private void tick() {

        // Once the dialog is dismissed, the chain of delayed ticks stops here.
        if (!isShowing()) {

            return;

        }

        // For example, with 3 seconds and "OK" the label reads "OK(3)", "OK(2)", "OK(1)", then the
        // dialog closes. The suffix does not pile up, because getPositiveText returns the stored
        // text, not the label.
        if (remainingSeconds > 0) {

            setPositiveLabel(getPositiveText() + "(" + remainingSeconds + ")");

            remainingSeconds--;

            handler.postDelayed(() -> tick(), 1000);

        } else if (remainingSeconds == 0) {

            if (isShowing()) {

                dismiss();

            }

            if (listener != null) {

                listener.onClick("");

            }

        }

    }

}
