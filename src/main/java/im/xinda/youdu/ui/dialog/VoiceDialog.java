/*
 * Shows the voice recording overlay: a volume icon and a hint line. Callers switch between the
 * normal, swipe-to-cancel and too-short states. setVolume maps a raw volume onto 23 icons, but
 * only while the cancel state is off. The canceled flag starts true in createContentView, so the
 * first setCancelMode(false) switches to the slide-up hint and the lowest icon.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.utils.ResourceUtils;

/**
 * [录音展示对话框]
 */
public class VoiceDialog extends TranslucentDialog {
    /**
     * Changed only by its own getter and setter. It is separate from canceled, which drives the
     * display.
     */
    private boolean cancelled = false;

    private Context context;

    private ImageView volumeView;

    private TextView hintView;

    /**
     * 0 is the normal state, set by setCancelMode and setVolume. 1 is the too-short state, set by
     * showTooShort.
     */
    private int recordState;

    /**
     * True while the cancel or warning image is shown, so volume updates leave the icon alone.
     */
    private boolean canceled;

    private int level;

    private int[] volumeIcons = {
            R.drawable.v0,
            R.drawable.v1,
            R.drawable.v2,
            R.drawable.v3,
            R.drawable.v4,
            R.drawable.v5,
            R.drawable.v6,
            R.drawable.v7,
            R.drawable.v8,
            R.drawable.v9,
            R.drawable.v10,
            R.drawable.v11,
            R.drawable.v12,
            R.drawable.v13,
            R.drawable.v14,
            R.drawable.v15,
            R.drawable.v16,
            R.drawable.v17,
            R.drawable.v18,
            R.drawable.v19,
            R.drawable.v20,
            R.drawable.v21,
            R.drawable.v22
    };

    public VoiceDialog(Context context) {
        super(context);
        this.context = context;
        setCancelable(false);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * 设置是否为取消录音
     *
     * @param canceled 是否取消
     */
    public void setCancelMode(boolean canceled) {
        this.recordState = 0;
        if (hintView != null) {
            // Views change only when the state flips, so repeated calls with the same value do
            // nothing.
            if (canceled && !this.canceled) {
                hintView.setText(ResourceUtils.getString(R.string.release_and_cancel));
                volumeView.setImageDrawable(context.getResources().getDrawable(R.drawable.record_back_icon));
            }
            else if (!canceled && this.canceled) {
                hintView.setText(ResourceUtils.getString(R.string.slide_up_to_cancel));
                volumeView.setImageDrawable(context.getResources().getDrawable(volumeIcons[0]));
            }
            // Updated only once the views exist. Before the first show the flag keeps its old
            // value.
            this.canceled = canceled;
        }
    }

    public void showTooShort() {
        this.recordState = 1;
        // Set to true so later setVolume calls do not replace the warning icon.
        this.canceled = true;
        if (hintView != null) {
            hintView.setText(ResourceUtils.getString(R.string.speech_too_short));
            volumeView.setImageDrawable(context.getResources().getDrawable(R.drawable.record_warn_icon));
        }
        else {
            // With no views created yet, the dialog is closed instead of showing the warning.
            if (isShowing()) {
                dismiss();
            }
        }
    }

    public boolean isNormalState() {
        return this.recordState == 0;
    }

    /**
     * 设置语音音量
     */
    public void setVolume(int volume) {
        // For example, 30 gives 30/3-5 = 5, which is icon v5. 9 gives -2, clamped to 0. 90 gives
        // 25, clamped to 22, the last index of volumeIcons.
        volume = volume / 3 - 5;

        this.recordState = 0;

        level = Math.max(0, volume);
        level = Math.min(22, level);
        if (!this.canceled) {
            updateVolumeIcon();
        }
    }

    /**
     * Needs the views from createContentView. Called before the dialog is first shown, volumeView
     * is still null.
     */
    public void updateVolumeIcon() {
        volumeView.setImageDrawable(context.getResources().getDrawable(volumeIcons[level]));
    }

    @Override
    protected View createContentView() {
        // Starting with canceled true makes the first setCancelMode(false) set up the normal hint
        // and icon.
        canceled = true;
        View resultView = LayoutInflater.from(context).inflate(R.layout.dialog_voice_layout, null);
        hintView = (TextView) resultView.findViewById(R.id.dialog_voice_textview);
        volumeView = (ImageView) resultView.findViewById(R.id.dialog_voice_imageview);
        level = 0;
        return resultView;
    }
}
