/*
 * Shows the conversation settings as a header view in an otherwise empty list. The header holds an
 * earphone-mode switch, an automatic image download switch, and a row that shows the chat font
 * size and opens the font screen. setPart loads the stored switch values and the font mode. Each
 * switch tap flips its field, redraws the icon and writes the new value back to the setting model.
 * setOptions also runs on NOTIFICATION_NAME_CONV_SETTING, so changes reported elsewhere refresh
 * both switches.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.utils.BaseActivity;

public class ConvSettingActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    private View headerView;

    private TextView fontSizeText;
    private ImageButton speakButton;
    private ImageButton imageDownloadButton;

    private boolean earphoneMode;
    private boolean autoDownloadImage;
    private boolean optionExtra;

    String[] fontSizeDescriptions;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.conv_setting;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.notificationEnabled = true;
        settings.title = getResources().getString(R.string.conversationSetting);
        settings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        // Loaded before anything reads it, since markSessionRead indexes this array by the stored
        // font mode.
        fontSizeDescriptions = getResources().getStringArray(R.array.fontSizeDescriptions);
        listView = (ListView) findViewById(R.id.listView);
        headerView = LayoutInflater.from(this).inflate(R.layout.conv_setting_header, null);
        imageDownloadButton = (ImageButton) headerView.findViewById(R.id.ibImageDownloadOption);
        speakButton = (ImageButton) headerView.findViewById(R.id.ibSpeakOpiton);
        fontSizeText = (TextView) headerView.findViewById(R.id.convSettingFontSize);

        // The header is added before setAdapter, and the null adapter leaves the header as the
        // list's only content.
        listView.addHeaderView(headerView);
        listView.setAdapter(null);
    }

    @Override
    public void bindDataAndSetListeners() {
        imageDownloadButton.setOnClickListener(this);
        speakButton.setOnClickListener(this);
        headerView.findViewById(R.id.llChatFontPreference).setOnClickListener(this);
    }

    @Override
    public void setPart() {
        autoDownloadImage = ModelManager.getModelMgr().getSettingModel().isAutoDownloadImage();
        earphoneMode = ModelManager.getModelMgr().getSettingModel().isEarphoneMode();
        // optionExtra is passed at its default false; setOptions does not read its third argument.
        setOptions(earphoneMode, autoDownloadImage, optionExtra);
        markSessionRead();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibSpeakOpiton: {
                // The field is flipped first, so the icon and the stored setting both receive the
                // new state.
                earphoneMode = !earphoneMode;
                updateSwitchIcon(earphoneMode, (ImageButton) v);
                ModelManager.getModelMgr().getSettingModel().setEarphoneMode(earphoneMode);
            }
            break;
            case R.id.ibImageDownloadOption: {
                autoDownloadImage = !autoDownloadImage;
                updateSwitchIcon(autoDownloadImage, (ImageButton) v);
                ModelManager.getModelMgr().getSettingModel().setDownloadImageMode(autoDownloadImage);
            }
            break;
            case R.id.llChatFontPreference:
                Navigator.gotoFontSetting(this);
                break;
            default:
                break;
        }
    }

    /**
     * Selected shows switch_on and anything else shows switch_off; the on/off state itself lives
     * only in the activity's fields.
     */
    private void updateSwitchIcon(boolean selected, ImageButton ibButton) {
        if (selected) {
            ibButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_on));
        } else {
            ibButton.setImageDrawable(getResources().getDrawable(R.drawable.switch_off));
        }
    }

    @NotificationHandler(name = "NOTIFICATION_NAME_CONV_SETTING")
    void setOptions(boolean earphoneModeOn, boolean autoImageDownloadOn, boolean convExtraOn) {
        earphoneMode = earphoneModeOn;
        updateSwitchIcon(earphoneMode, speakButton);
        autoDownloadImage = autoImageDownloadOn;
        updateSwitchIcon(autoDownloadImage, imageDownloadButton);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-reads the font mode whenever any result comes back, so the label reflects a size
        // chosen on another screen.
        markSessionRead();
    }

    private void markSessionRead(){
        int mode = ModelManager.getModelMgr().getSettingModel().getChatFontSizeMode();
        // The mode must be a valid index into fontSizeDescriptions; for example, mode 0 shows the
        // array's first entry.
        fontSizeText.setText(fontSizeDescriptions[mode]);
    }
}
