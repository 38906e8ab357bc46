/*
 * Shows the messages of one forwarded chat record in a list, and opens the image, file or video
 * behind a tapped entry. handleIntent stores the extras that the later calls use: the toolbar uses
 * title, and loadData asks the chat model for the record's messages by sessionId and msgId. The
 * items list is shared with the adapter. loadData refills it in place and then binds a new adapter
 * with the same tap listener that initData first set up over the empty list. onItemAction chooses
 * a screen from the tapped item's type.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.ui.adapter.ChatRecordAdapter;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A forwarded chat record: the messages packed into one record message (session "sessionId",
 * message "msgId"), opened from a chat or from the favourites ("isFromCollection"). The title is
 * the record's title without its chat-history suffix.
 */
public class ChatRecordActivity extends BaseActivity {

    private String title;
    private String sessionId;
    private long msgId;
    private boolean fromCollection;

    private ListView listView;
    private ChatRecordAdapter adapter;
    private List<MessageItem> items = new ArrayList<>();

    @Override
    public boolean handleIntent(Intent intent) {
        title = intent.getStringExtra("title");
        sessionId = intent.getStringExtra("sessionId");
        msgId = intent.getLongExtra("msgId", 0);
        fromCollection = intent.getBooleanExtra("isFromCollection", false);
        // The result is true only when the intent carries no sessionId. Title, msgId and the
        // collection flag may be absent, and msgId is then 0.
        return StringUtils.isEmpty(sessionId);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_chat_record;
    }

    @Override
    public void configureToolbar(ToolbarConfig config) {
        config.showToolbar = true;
        // An empty or missing title falls back to the chat history string, filled with an empty
        // argument.
        config.title = StringUtils.isEmpty(title) ? ResourceUtils.getString(R.string.fs_chat_history, "") : title;
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        listView = (ListView) findViewById(R.id.chat_record_listview);
    }

    @Override
    public void initData() {
        adapter = new ChatRecordAdapter(this, items);
        adapter.setListener((position, target, view) -> onItemAction(position, target, view));
        listView.setAdapter(adapter);
    }

    @Override
    public void loadData() {
        // The record message is unpacked into its messages by the chat model.
        AppContext.instance.getModelManager().getChatModel().loadMessageItems(sessionId, msgId, result -> {
            // Clearing first means a null result leaves an empty list rather than the messages of
            // an earlier load.
            items.clear();
            if (result != null) {
                items.addAll(result);
            }
            adapter = new ChatRecordAdapter(this, items);
            adapter.setListener((position, target, view) -> onItemAction(position, target, view));
            listView.setAdapter(adapter);
        });
    }

    private void onItemAction(int position, int target, View view) {
        // A position outside the current items, such as -1, is ignored before items.get could
        // throw.
        if (position < 0 || position >= items.size()) {
            return;
        }
        MessageItem item = items.get(position);
        switch (item.getType()) {
            case 1: // image
            case 5: // text with images
                // target selects the image within the item; if there is no image at that index,
                // nothing opens.
                if (item.getImageInfoAt(target) != null) {
                    ActivityLauncher.openSinglePhoto(this, item.getImageInfoAt(target).getDisplayPath(), null, 0);
                }
                break;
            case 2: // file
                // The file and video screens get the record's sessionId and msgId together with
                // the item's own file or video details.
                ActivityLauncher.openChatFile(this, item.getFileInfo(), sessionId, msgId);
                break;
            case 9: // video
                ActivityLauncher.openVideoView(this, sessionId, msgId, item.getVideoInfo().getFileId(), item.getVideoInfo().getFileName(), false);
                break;
            default:
                break;
        }
    }
}
