/*
 * Lets the user pick the chat font size with a seek bar and previews it on three sample chat
 * messages shown through the chat adapter. setPart builds the sample list and the adapter, loads
 * the saved mode and moves the seek bar to it; each slider move then saves the new mode, updates
 * the description text and re-renders the preview through applyFontSize.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import im.xinda.youdu.adapter.ChatMsgAdapter;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ChatMsgInfo;
import im.xinda.youdu.model.AccountManager;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.utils.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class FontSettingActivity extends BaseActivity {
    private SeekBar seekBar;
    private ListView listView;
    TextView descriptionView;
    private ChatMsgAdapter adapter;
    /**
     * Indexed by the seek bar progress, so the bar's maximum must not exceed the last index of the
     * fontSizeDescriptions array.
     */
    String[] descriptions;
    /**
     * Starts at 0 and is replaced by the saved mode in setPart; the description shown in
     * bindDataAndSetListeners uses the value held at that time.
     */
    int fontSizeMode=0;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_font_setting;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.enabled = true;
        settings.title = getResources().getString(R.string.chatFontSize);
        settings.navigationIcon = NavigationIcon.BACK;

    }

    @Override
    public void findViewIds() {
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        listView = (ListView) findViewById(R.id.listView);
        descriptionView = (TextView) findViewById(R.id.tvFontDescription);
        descriptions = getResources().getStringArray(R.array.fontSizeDescriptions);
    }

    @Override
    public void bindDataAndSetListeners() {
        descriptionView.setText(descriptions[fontSizeMode]);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Every change is saved at once, with no confirm step, so leaving the screen keeps
                // the last position.
                fontSizeMode=progress;
                descriptionView.setText(descriptions[fontSizeMode]);
                ModelManager.getModelMgr().getSettingModel().setChatFontSizeMode(fontSizeMode);
                applyFontSize(fontSizeMode);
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
    public void setPart() {
        List<ChatMsgInfo> mChatMsgInfos=new ArrayList<>();
        // Shown as the user's own message because isMine is set and the sender is the gid of the
        // last account.
        ChatMsgInfo previewMsg=new ChatMsgInfo();
        previewMsg.setMsgType(0);
        previewMsg.setIsMine(true);
        previewMsg.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        previewMsg.setMsgId(1);
        previewMsg.setSender(AccountManager.getInstance().getLastAccountInfo().GetGid());
        previewMsg.getUiTextInfo().setContent("预览字体大小");
        ChatMsgInfo dragHintMsg=new ChatMsgInfo();
        dragHintMsg.setMsgType(0);
        dragHintMsg.setIsMine(false);
        // Sender 0 with isMine false makes the two hint messages appear as incoming; the ids 1 to
        // 3 keep the three entries distinct.
        dragHintMsg.setSender(0);
        dragHintMsg.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        dragHintMsg.setMsgId(2);
        dragHintMsg.getUiTextInfo().setContent("拖动下面的滑块,可以设置字体的大小");
        ChatMsgInfo noteMsg=new ChatMsgInfo();
        noteMsg.setMsgType(0);
        noteMsg.setIsMine(false);
        noteMsg.setSender(0);
        noteMsg.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        noteMsg.setMsgId(3);
        noteMsg.getUiTextInfo().setContent("设置后，会改变聊天内容里的字体大小,如果在使用过程中存在问题或意见可反馈给开发团队");
        mChatMsgInfos.add(previewMsg);
        mChatMsgInfos.add(dragHintMsg);
        mChatMsgInfos.add(noteMsg);
        adapter = new ChatMsgAdapter(this, mChatMsgInfos);
        listView.setAdapter(adapter);
        fontSizeMode=ModelManager.getModelMgr().getSettingModel().getChatFontSizeMode();
        // Moves the bar to the saved mode; the explicit applyFontSize call below makes sure the
        // preview uses that size either way.
        seekBar.setProgress(fontSizeMode);
        applyFontSize(fontSizeMode);
    }

    /**
     * Needs the adapter from setPart; notifyDataSetChanged makes the list redraw the sample
     * messages at the new size.
     */
    private void applyFontSize(int fontSizeMode) {
        adapter.setFontSize(fontSizeMode);
        adapter.notifyDataSetChanged();
    }
}
