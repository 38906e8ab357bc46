/*
 * Lets the user pick a chat font size with a slider and previews it on three sample messages. Each
 * slider change stores the index in the settings model, updates the description text and passes
 * the size to the preview adapter. afterViews builds the preview first, then restores the stored
 * index to the slider and the preview.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.ui.adapter.ChatTextAdapter;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class FontSettingActivity extends BaseActivity {

    /**
     * Slider position, also used as the index into fontSizeDescriptions, so the slider range must
     * stay within that array's length.
     */
    int fontSizeIndex = 0;
    String[] fontSizeDescriptions;

    private SeekBar fontSeekBar;
    private ListView previewList;
    private ChatTextAdapter previewAdapter;
    TextView previewText ;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_font_setting;
    }

    @Override
    public void configureToolbar(ToolbarConfig config) {
        config.showToolbar = true;
        config.title = getResources().getString(R.string.font_size);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        fontSeekBar = (SeekBar) findViewById(R.id.seekBar);
        previewList = (ListView) findViewById(R.id.listView);
        previewText = (TextView) findViewById(R.id.tvFontDescription);
        fontSizeDescriptions = getResources().getStringArray(R.array.fontSizeDescriptions);
    }

    @Override
    public void initData() {
        previewText.setText(fontSizeDescriptions[fontSizeIndex]);
        fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and for setProgress calls that change the value, so the
                // setting is saved in both cases.
                fontSizeIndex = progress;
                previewText.setText(fontSizeDescriptions[fontSizeIndex]);
                AppContext.instance.getModelManager().getSettingModel().setFontSize(fontSizeIndex);
                refreshPreview(fontSizeIndex);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void afterViews(){
        // One outgoing message from the current user and two incoming ones from sender 0, with
        // distinct ids 1 to 3.
        List<MessageItem> items = new ArrayList<>();
        MessageItem msgItem1 = new MessageItem();
        msgItem1.setType(0);
        msgItem1.setSelf(true);
        msgItem1.setState(MessageInfo.MsgState.MSG_SUCC.getValue());
        msgItem1.setMsgId(1L);
        msgItem1.setSender(SettingsModel.getGid());
        msgItem1.getFirstPart().setTitle(ResourceUtils.getString(R.string.preview_font_size));

        MessageItem msgItem2 = new MessageItem();
        msgItem2.setType(0);
        msgItem2.setSelf(false);
        msgItem2.setSender(0L);
        msgItem2.setState(MessageInfo.MsgState.MSG_SUCC.getValue());
        msgItem2.setMsgId(2L);
        msgItem2.getFirstPart().setTitle(ResourceUtils.getString(R.string.drage_silder_to_set_font_size));

        MessageItem msgItem3 = new MessageItem();
        msgItem3.setType(0);
        msgItem3.setSelf(false);
        msgItem3.setSender(0L);
        msgItem3.setState(MessageInfo.MsgState.MSG_SUCC.getValue());
        msgItem3.setMsgId(3L);
        msgItem3.getFirstPart().setTitle(ResourceUtils.getString(R.string.font_size_setting_prompt));
        items.add(msgItem1);
        items.add(msgItem2);
        items.add(msgItem3);
        previewAdapter = new ChatTextAdapter(this, items);
        previewList.setAdapter(previewAdapter);

        fontSizeIndex = AppContext.instance.getModelManager().getSettingModel().getFontSize();
        fontSeekBar.setProgress(fontSizeIndex);
        // Called directly because setProgress does not notify the listener when the value is
        // unchanged, as when the stored index is 0.
        refreshPreview(fontSizeIndex);
    }

    /**
     * Pushes the size index to the adapter and redraws the sample rows; previewAdapter is created
     * earlier in afterViews.
     */
    private void refreshPreview(int fontSizeIndex) {
        previewAdapter.setFontSize(fontSizeIndex);
        previewAdapter.notifyDataSetChanged();
    }
}
