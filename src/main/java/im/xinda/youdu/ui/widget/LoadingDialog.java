/*
 * Wraps a styled Dialog that shows a spinning loading image and an optional tip text. show either
 * updates the tip of a dialog already on screen, or starts the animation and shows the dialog.
 * Unless disableCancel was called, it also posts dismissIfShowing on handler to run after 15
 * seconds.
 */
package im.xinda.youdu.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.utils.StringUtils;

public class LoadingDialog {
	private Context context;

	private Dialog dialog;

	TextView tipView;

    private boolean timeoutEnabled = true;

    /**
     * Created with the constructing thread's Looper, so this object must be built on a thread that
     * has one.
     */
    Handler handler = new Handler();

    private final Runnable timeoutRunnable = () -> dismissIfShowing();

	public LoadingDialog(Context context) {
		this.context = context;
        dialog = new Dialog(context, R.style.progressDialog);
        dialog.setContentView(R.layout.loading_indicator_dialog);
        tipView = (TextView) dialog.findViewById(R.id.tip);
	}

    public void show(String tip) {
        // An empty or null tip hides the text view.
        tipView.setVisibility(StringUtils.isEmpty(tip) ? View.GONE : View.VISIBLE);
        if (dialog.isShowing()) {
            tipView.setText(tip);
        } else {
            ImageView view = (ImageView) dialog.findViewById(R.id.loading);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading);
            view.startAnimation(animation);
            tipView.setText(tip);
            dialog.show();

            if (timeoutEnabled) {
                // The timer is only posted for a fresh show, not for tip updates. disableCancel
                // must run before show to prevent it, since a timer already posted stays.
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 15000L);
            }
        }
    }

    public void disableCancel() {
        timeoutEnabled = false;
        // Also stops the back key and outside touches from cancelling the dialog.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

	public void dismissIfShowing() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private Dialog getDialog() {
		return dialog;
	}

	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}
}
