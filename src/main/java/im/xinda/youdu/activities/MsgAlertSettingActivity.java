/*
 * Settings screen with four on/off switches for message alerts: sound, vibration, showing message
 * content and a global silent mode. setPart loads the stored values from the setting model and
 * draws them through setOptions. Each boolean field mirrors the image drawn on its button. Named
 * notification handlers redraw all switches when settings change elsewhere, or put back a single
 * switch when saving it failed.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.utils.BaseActivity;

public class MsgAlertSettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton soundButton;
    private ImageButton showContentButton;
    private ImageButton vibrationButton;
    private ImageButton silentModeButton;

    private ListView listView;
    private View headerView;

    private boolean soundOn;
    private boolean vibrationOn;
    private boolean showContentOn;
    private boolean silentModeOn;

    public boolean handleIntent(Intent intent) {
        return false;
    }

    public int getContentViewId() {
        return R.layout.activity_msg_alert_setting;
    }

    public void initSetting(ActionBarSettings settings) {
        settings.enabled = true;
        settings.title = this.getResources().getString(R.string.messageAlert);
        settings.navigationIcon = NavigationIcon.BACK;
    }

    public void findViewIds() {
        this.listView = (ListView) this.findViewById(R.id.listView);
        // The switches live in an inflated header view, not in the activity layout, so they are
        // looked up on headerView.
        this.headerView = LayoutInflater.from(this).inflate(R.layout.msg_alert_setting, null);
        this.showContentButton = (ImageButton) this.headerView.findViewById(R.id.ibShowContentOption);
        this.soundButton = (ImageButton) this.headerView.findViewById(R.id.ibSoundOpiton);
        this.silentModeButton = (ImageButton) this.headerView.findViewById(R.id.ibSilentModeOption);
        this.vibrationButton = (ImageButton) this.headerView.findViewById(R.id.ibVibrationOption);

    }

    public void bindDataAndSetListeners() {
        // The list has no adapter rows; it exists only to host the header that holds the switches.
        this.listView.addHeaderView(this.headerView);
        this.listView.setAdapter(null);
        this.showContentButton.setOnClickListener(this);
        this.soundButton.setOnClickListener(this);
        this.silentModeButton.setOnClickListener(this);
        this.vibrationButton.setOnClickListener(this);
    }

    public void setPart() {
        // Initial state comes from the setting model; setOptions then overwrites all four flags
        // and images at once.
        this.showContentOn = ModelManager.getModelMgr().getSettingModel().isNotificationShowMessageContent();
        this.soundOn = ModelManager.getModelMgr().getSettingModel().haveSound();
        this.vibrationOn = ModelManager.getModelMgr().getSettingModel().haveVibration();
        this.silentModeOn = ModelManager.getModelMgr().getSettingModel().getGlobalSlientMode();
        this.setOptions(this.soundOn, this.vibrationOn, this.showContentOn, this.silentModeOn);
    }

    /**
     * Each tap flips the local flag, redraws the switch, then persists the change. The Global*
     * handlers below restore the flag and the switch if the server update fails.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibSoundOpiton:
                this.soundOn = !this.soundOn;
                this.setSwitchImage(this.soundOn, (ImageButton) view);
                ModelManager.getModelMgr().getSettingModel().setSoundMode(this.soundOn);
                break;
            case R.id.ibVibrationOption:
                this.vibrationOn = !this.vibrationOn;
                this.setSwitchImage(this.vibrationOn, (ImageButton) view);
                ModelManager.getModelMgr().getSettingModel().setVibrationMode(this.vibrationOn);
                break;
            case R.id.ibShowContentOption:
                this.showContentOn = !this.showContentOn;
                this.setSwitchImage(this.showContentOn, (ImageButton) view);
                ModelManager.getModelMgr().getSettingModel().setNotificationShowMessageMode(this.showContentOn);
                break;
            case R.id.ibSilentModeOption:
                this.silentModeOn = !this.silentModeOn;
                this.setSwitchImage(this.silentModeOn, (ImageButton) view);
                ModelManager.getModelMgr().getSettingModel().setGlobalSlientMode(this.silentModeOn);
        }

    }

    /**
     * Swaps the drawable to match the flag; this is the only place a switch image is chosen, so
     * the flag and the picture stay in step.
     */
    private void setSwitchImage(boolean on, ImageButton button) {
        if (on) {
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.switch_on));
        } else {
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.switch_off));
        }

    }

    /**
     * Besides the direct call from setPart, the NOTIFICATION_NAME_MSG_SETTING notification calls
     * it with the four values in sound, vibration, showContent, silentMode order.
     */
    @NotificationHandler(
            name = "NOTIFICATION_NAME_MSG_SETTING"
    )
    void setOptions(boolean sound, boolean vibration, boolean showContent, boolean silentMode) {
        this.vibrationOn = vibration;
        this.setSwitchImage(this.vibrationOn, this.vibrationButton);
        this.soundOn = sound;
        this.setSwitchImage(this.soundOn, this.soundButton);
        this.showContentOn = showContent;
        this.setSwitchImage(this.showContentOn, this.showContentButton);
        this.silentModeOn = silentMode;
        this.setSwitchImage(this.silentModeOn, this.silentModeButton);
    }

    @NotificationHandler(
            name = "kGlobalShowContent"
    )
    private void onGlobalShowContent(boolean on) {
        this.showContentOn = on;
        this.setSwitchImage(on, this.showContentButton);
        this.showHint((on ? "关闭通知显示失败" : "打开通知显示失败") + "，请检查网络", false);
    }

    @NotificationHandler(
            name = "kGlobalSlient"
    )
    private void onGlobalSlient(boolean on) {
        // Restores the silent mode switch; when on is true, the hint reports that turning the
        // night rest mode off failed.
        this.silentModeOn = on;
        this.setSwitchImage(on, this.silentModeButton);
        this.showHint((on ? "关闭夜间休息模式失败" : "打开夜间休息模式失败") + "，请检查网络", false);
    }

    @NotificationHandler(
            name = "kGlobalSound"
    )
    private void onGlobalSound(boolean on) {
        // Restores the sound switch; when on is true, the hint reports that turning sound off
        // failed.
        this.soundOn = on;
        this.setSwitchImage(on, this.soundButton);
        this.showHint((on ? "关闭声音失败" : "打开声音失败") + "，请检查网络", false);
    }

    @NotificationHandler(
            name = "kGlobalVibration"
    )
    private void onGlobalVibration(boolean on) {
        // Restores the vibration switch; when on is true, the hint reports that turning vibration
        // off failed.
        this.vibrationOn = on;
        this.setSwitchImage(on, this.vibrationButton);
        this.showHint((on ? "关闭振动失败" : "打开振动失败") + "，请检查网络", false);
    }
}
