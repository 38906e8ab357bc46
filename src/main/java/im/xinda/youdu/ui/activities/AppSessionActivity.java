/*
 * Chat screen of one session. handleIntent reads the session id, input hint and more-panel flag,
 * then initData builds the message list and input row, and loadData fills the list from history
 * once. The RECEIVE_NEW_MSG and DELETE_SINGLE_MESSAGE handlers keep the list current. Text goes
 * out from the send button, and pictures, camera shots and files go out from onActivityResult.
 * onResume and onPause publish the session as NotificationService.currentSessionId, which also
 * decides whether incoming messages are marked read, and the CHAT image provider registered in
 * initData is unregistered in onDestroy.
 */
package im.xinda.youdu.ui.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.adapter.ChatMessageAdapter;
import im.xinda.youdu.ui.adapter.ImageItemAdapter;
import im.xinda.youdu.ui.fragment.PhotoPreviewFragment;
import im.xinda.youdu.ui.loader.ChatFileSource;
import im.xinda.youdu.ui.loader.ChatImageSource;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.service.NotificationService;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat screen of an app (service) session: the app's messages (ChatMessageAdapter) and an
 * input row. Opened with the extras "sessionId", "tip" (the input hint) and "showCustom" (whether
 * the more panel is offered; the problem report opens without it).
 */
public class AppSessionActivity extends BaseActivity {

    /**
     * How many history messages loadData asks for in its one request.
     */
    private static final int PAGE_SIZE = 20;

    private String sessionId;
    private String tip;
    private boolean showCustom;

    private RecyclerView messageListView;
    private LinearLayoutManager layoutManager;
    private ChatMessageAdapter adapter;
    private EditText inputEdit;
    private TextView sendButton;
    private View moreButton;
    private GridView morePanel;
    private View selectionBar;
    private View selectionForward;
    private View selectionDelete;
    private PhotoPreviewFragment photoFragment;
    /**
     * Handed to the picture viewer when showPhotoPreview first creates it.
     */
    private ChatImageSource imageList = new ChatImageSource();

    /**
     * Main-thread handler that runWhenReady posts its tasks to.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public boolean handleIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        tip = intent.getStringExtra("tip");
        showCustom = intent.getBooleanExtra("showCustom", true);
        // Returns true exactly when the session id extra is missing or empty. Without the other
        // extras the hint stays null and showCustom defaults to true.
        return StringUtils.isEmpty(sessionId);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_app_session;
    }

    @Override
    public void configureToolbar(ToolbarConfig config) {
        config.showToolbar = true;
        // Looks the title up from sessionId, so handleIntent must already have run.
        config.title = MessageUtils.getSessionNameById(sessionId);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        messageListView = (RecyclerView) findViewById(R.id.app_session_recycler_view);
        inputEdit = (EditText) findViewById(R.id.app_session_input_edit);
        sendButton = (TextView) findViewById(R.id.app_session_send_button);
        moreButton = findViewById(R.id.app_session_more_button);
        morePanel = (GridView) findViewById(R.id.app_session_more_panel);
        selectionBar = findViewById(R.id.app_session_selection_bar);
        selectionForward = findViewById(R.id.app_session_selection_forward);
        selectionDelete = findViewById(R.id.app_session_selection_delete);
        // The more panel and the selection bar start hidden.
        for (View v : new View[]{morePanel, selectionBar}) {
            // findViewById gives null for an id the layout lacks, so these optional views are
            // null-checked here and wherever they are used later.
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void initData() {
        // The rows' pictures and the other files they show through the CHAT flag.
        ImageLoader.getInstance().registerProvider(ImageLoader.Flag.CHAT, new ChatFileSource());
        // Starts empty; loadData and the message handlers fill it.
        adapter = new ChatMessageAdapter(this, new ArrayList<MessageItem>());
        adapter.setChatType(1);
        adapter.setGroupChat(false);
        // Rows of type 1 or 5 open the in-screen picture viewer at the tapped picture's place
        // among the session's pictures from getChatImages. Any other row opens the single-message
        // preview with the row's getDownloadedBytes value as its message id.
        adapter.setListener((index, view) -> {
            MessageItem message = adapter.getMessages().get(index);
            if (message.getType() == 1 || message.getType() == 5) {
                Pair<List<ChatImageInfo>, Integer> images = adapter.getChatImages(index, 0);
                showPhotoPreview(images.first, images.second, view);
            } else {
                ActivityLauncher.openSingleMessagePreview(this, sessionId, message.getDownloadedBytes());
            }
        });
        layoutManager = new LinearLayoutManager(this);
        // Anchors a short list to the bottom, so the newest rows sit next to the input row.
        layoutManager.setStackFromEnd(true);
        messageListView.setLayoutManager(layoutManager);
        messageListView.setAdapter(adapter);

        if (!StringUtils.isEmpty(tip)) {
            inputEdit.setHint(tip);
        }
        // Send starts disabled, and the watcher below enables it only while the text has a
        // non-space character. For example "  " trims to empty and keeps it disabled.
        sendButton.setEnabled(false);
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                sendButton.setEnabled(s.toString().trim().length() > 0);
            }
        });
        sendButton.setOnClickListener(v -> {
            String text = inputEdit.getText().toString();
            // Whitespace-only text is never sent, and the field is cleared only after a send.
            if (text.trim().length() > 0) {
                AppContext.instance.getModelManager().getCallModel().sendText(sessionId, text);
                inputEdit.setText("");
            }
        });
        if (morePanel != null) {
            // The tiles of the more panel; ChatMoreItem acts on each by its title.
            List<Integer> drawables = new ArrayList<>();
            List<String> tags = new ArrayList<>();
            drawables.add(R.drawable.chat_more_picture);
            tags.add(ResourceUtils.getString(R.string.picture));
            drawables.add(R.drawable.chat_more_camera);
            tags.add(ResourceUtils.getString(R.string.take_pic));
            drawables.add(R.drawable.chat_more_file);
            tags.add(ResourceUtils.getString(R.string.file));
            drawables.add(R.drawable.chat_more_log);
            tags.add(ResourceUtils.getString(R.string.log));
            // drawables and tags are parallel lists: entry i gives tile i its icon and its title,
            // so both must be added to in the same order.
            morePanel.setAdapter(new ImageItemAdapter(this, 0, drawables, tags));
        }
        if (moreButton != null) {
            // With showCustom false the button is hidden, and since the panel starts hidden it
            // can't be opened.
            moreButton.setVisibility(showCustom ? View.VISIBLE : View.GONE);
            moreButton.setOnClickListener(v -> {
                if (morePanel != null) {
                    // Toggles the panel. Opening it hides the soft keyboard first, and closing it
                    // leaves the keyboard as it is.
                    boolean show = morePanel.getVisibility() != View.VISIBLE;
                    if (show) {
                        AppCommonUtils.hideSoftInput(this, inputEdit);
                    }
                    morePanel.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
        if (selectionForward != null) {
            selectionForward.setOnClickListener(v -> {
                ArrayList<Long> ids = adapter.getSelectedIds();
                if (ids.size() > 0) {
                    // Nothing is shared for an empty selection, but selection mode is left either
                    // way.
                    ActivityLauncher.shareMessages(this, sessionId, ids, 7);
                }
                setSelectionMode(false);
            });
        }
        if (selectionDelete != null) {
            selectionDelete.setOnClickListener(v -> {
                ArrayList<Long> ids = adapter.getSelectedIds();
                // Deletes each picked message with its own call, then leaves selection mode even
                // when nothing was picked.
                for (int i = 0; i < ids.size(); i++) {
                    AppContext.instance.getModelManager().getMessageModel().deleteMessage(sessionId, ids.get(i));
                }
                setSelectionMode(false);
            });
        }
    }

    @Override
    public void loadData() {
        // Asks for up to PAGE_SIZE messages over the full id range. A null list, null entries and
        // deleted messages are skipped, and only the adapter update is posted to the main thread.
        AppContext.instance.getModelManager().getChatModel().loadHistoryMessages(sessionId, 0, Long.MAX_VALUE, PAGE_SIZE, infos -> {
            final List<MessageItem> items = new ArrayList<>();
            if (infos != null) {
                for (MessageInfo info : infos) {
                    if (info != null && !info.isDeleted()) {
                        items.add(MessageUtils.toMessageItem(info));
                    }
                }
            }
            TaskExecutors.mainThread().post(new Task() {
                @Override
                public void run() {
                    adapter.appendMessages(items);
                    adapter.notifyDataSetChanged();
                    // Scrolls to the last row only when something loaded, because an empty list
                    // would give position -1.
                    if (adapter.getItemCount() > 0) {
                        messageListView.scrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this session as the one in front, which onReceiveMessage checks, and clears what
        // arrived while the screen was away.
        NotificationService.currentSessionId = sessionId;
        AppContext.instance.getModelManager().getSessionModel().markSessionRead(sessionId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the id only if it is still this session's, so an id another screen has set since
        // is kept.
        if (sessionId.equals(NotificationService.currentSessionId)) {
            NotificationService.currentSessionId = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            // Cancelled or failed results do nothing and leave the more panel as it is.
            return;
        }
        switch (requestCode) {
            case 1: // camera, the same file name the chat screen uses
                if (ChatActivity2.photoFileName != null) {
                    // The shot is the file named by ChatActivity2.photoFileName in the camera
                    // directory, and it is sent only if that file exists.
                    String path = FileUtils.cameraDir + "/" + ChatActivity2.photoFileName;
                    if (new File(path).exists()) {
                        AppContext.instance.getModelManager().getMessageModel().sendImage(sessionId, path, false);
                    }
                }
                break;
            case 2: // album: "size", "isOrig", "path0".."path(size-1)"
                if (data != null) {
                    // For size 2 this sends path0 and path1, both with the same isOrig flag, and
                    // skips any missing path.
                    int size = data.getIntExtra("size", 0);
                    for (int i = 0; i < size; i++) {
                        String path = data.getStringExtra("path" + i);
                        if (path != null) {
                            AppContext.instance.getModelManager().getMessageModel().sendImage(sessionId, path, data.getBooleanExtra("isOrig", false));
                        }
                    }
                }
                break;
            case 3: // files from storage: "pathSize"/"path<i>", and stored files "idSize"/"id<i>"
                if (data != null) {
                    // One result can carry both lists. Storage paths are sent first, then the
                    // stored files by id.
                    int pathSize = data.getIntExtra("pathSize", 0);
                    for (int i = 0; i < pathSize; i++) {
                        String path = data.getStringExtra("path" + i);
                        if (path != null) {
                            AppContext.instance.getModelManager().getMessageModel().sendFile(sessionId, path);
                        }
                    }
                    int idSize = data.getIntExtra("idSize", 0);
                    for (int i = 0; i < idSize; i++) {
                        AppContext.instance.getModelManager().getMessageModel().sendStoredFile(sessionId, data.getLongExtra("id" + i, 0));
                    }
                }
                break;
        }
        // After any OK result, including an unknown request code, the more panel is closed.
        if (morePanel != null) {
            morePanel.setVisibility(View.GONE);
        }
    }

    @NotificationHandler(name = "RECEIVE_NEW_MSG")
    private void onReceiveMessage(MessageInfo info, Boolean isNew) {
        // Messages of other sessions are ignored.
        if (info == null || !sessionId.equals(info.getSessionId())) {
            return;
        }
        // Read only while the session is in front; onResume marks what came in while it was away.
        if (isNew && sessionId.equals(NotificationService.currentSessionId)) {
            AppContext.instance.getModelManager().getSessionModel().markSessionRead(sessionId);
        }
        // A message just sent still carries its client id: its pending row takes the server id.
        if (info.getTempId() < 0 && info.getMsgId() > 0 && adapter.updateSendResult(true, info.getTempId(), info.getMsgId())) {
            return;
        }
        MessageItem item = MessageUtils.toMessageItem(info);
        List<MessageItem> messages = adapter.getMessages();
        for (int i = 0; i < messages.size(); i++) {
            // A row whose getDownloadedBytes value equals the incoming one is replaced in place,
            // so a repeated delivery does not add a second row. Rows of type 4 are never matched.
            if (messages.get(i).getType() != 4 && messages.get(i).getDownloadedBytes() == item.getDownloadedBytes()) {
                messages.set(i, item);
                adapter.notifyItemChanged(i);
                return;
            }
        }
        // Messages not matched above are appended, and the list scrolls so the new row shows.
        adapter.appendMessage(item);
        messageListView.scrollToPosition(adapter.getItemCount() - 1);
    }

    @NotificationHandler(name = "DELETE_SINGLE_MESSAGE")
    private void onDeleteMessage(String sid, Long msgId) {
        if (sessionId.equals(sid)) {
            // Drops the row with that id. Deletions in other sessions are ignored.
            adapter.removeMessage(msgId);
        }
    }

    /**
     * The session's pictures full size in the chat screen's viewer over this screen, from the tapped
     * one; its more button opens the session's picture grid, whose pick pages the viewer there.
     */
    private void showPhotoPreview(List<ChatImageInfo> images, int index, View view) {
        // The viewer is created once, added over the whole content area, and reused for later
        // taps.
        if (photoFragment == null) {
            photoFragment = new PhotoPreviewFragment();
            photoFragment.setImageList(imageList);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, photoFragment).commit();
        }
        photoFragment.open(images, index, view, findViewById(android.R.id.content));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open picture viewer first.
        if (keyCode == KeyEvent.KEYCODE_BACK && photoFragment != null && photoFragment.isOpen()) {
            // Returning true consumes the key, so the screen stays open while the viewer closes.
            photoFragment.exitPreview();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setSelectionMode(boolean selection) {
        // Switching mode rebinds every row.
        adapter.setSelectionMode(selection);
        adapter.notifyDataSetChanged();
        if (selectionBar != null) {
            selectionBar.setVisibility(selection ? View.VISIBLE : View.GONE);
        }
        // Forward and delete are disabled on every switch. setSelectionActionEnabled, which the
        // other classes call, turns them on.
        setSelectionActionEnabled(false);
    }

    // ---- members ChatMessageAdapter, ChatMoreItem, ExpressionView and PhotoPreviewFragment call ----

    public EditText getInputEdit() {
        return inputEdit;
    }

    public void setSelectionActionEnabled(boolean enabled) {
        if (selectionForward != null) {
            selectionForward.setEnabled(enabled);
        }
        if (selectionDelete != null) {
            selectionDelete.setEnabled(enabled);
        }
    }

    public void resendMessage(int index) {
        // Resends by the row's getDownloadedBytes value, so index must be a valid adapter
        // position.
        MessageItem message = adapter.getMessages().get(index);
        AppContext.instance.getModelManager().getChatModel().resendMessage(sessionId, message.getDownloadedBytes());
    }

    public void onMessageMenuSelected(MessageItem message, String label) {
        long msgId = message.getDownloadedBytes();
        // Copy joins the titles of parts 0 to 2 with no separator and skips null parts or titles.
        // For example "Hi" and "there" give "Hithere". Labels are matched against the adapter's
        // static strings.
        if (label.equals(ChatMessageAdapter.copyText)) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                if (message.getPart(i) != null && message.getPart(i).getTitle() != null) {
                    text.append(message.getPart(i).getTitle());
                }
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text.toString()));
            showToast(ResourceUtils.getString(R.string.copy_successfully), true);
        } else if (label.equals(ChatMessageAdapter.repostText)) {
            ActivityLauncher.shareMessage(this, sessionId, msgId, 7);
        } else if (label.equals(ChatMessageAdapter.deleteText)) {
            AppContext.instance.getModelManager().getMessageModel().deleteMessage(sessionId, msgId);
        } else if (label.equals(ChatMessageAdapter.moreText)) {
            // The "more" entry switches to multi-select for forwarding or deleting.
            setSelectionMode(true);
        }
    }

    public void runWhenReady(Runnable task) {
        // Tasks are dropped once the screen is finishing. Otherwise they run later on the main
        // thread, even when the caller is already on it.
        if (!isFinishing()) {
            handler.post(task);
        }
    }

    // The mail rows link to every mail of the app: the app's page opens with this session.
    public void showEmailList() {
        // The app is found from the session id's base id.
        ActivityLauncher.openAppWithSession(this, AppContext.instance.getModelManager().getAppModel()
                .getAppInfo(im.xinda.youdu.datastructure.tables.Session.getBaseId(sessionId), false), sessionId);
    }

    public void sendLogFile(String path) {
        // Sends the file at path to this session, the same way picked storage files are sent.
        AppContext.instance.getModelManager().getMessageModel().sendFile(sessionId, path);
    }

    public Rect getImageRect(long msgId, String sha) {
        List<MessageItem> messages = adapter.getMessages();
        // Only visible rows are searched, so a message scrolled off screen gives null.
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        for (int i = Math.max(first, 0); i <= last && i < messages.size(); i++) {
            if (messages.get(i).getDownloadedBytes() == msgId) {
                // Child views are indexed from the first visible row. With first 3 and the match
                // at 5, child 2 is taken.
                View row = messageListView.getChildAt(i - first);
                View image = row == null ? null : row.findViewById(R.id.img);
                // A row with no picture view uses the whole row's bounds.
                if (image == null) {
                    image = row;
                }
                if (image == null) {
                    return null;
                }
                int[] loc = new int[2];
                image.getLocationOnScreen(loc);
                // Screen coordinates: location (40, 300) with a 200 by 150 view gives Rect(40,
                // 300, 240, 450).
                return new Rect(loc[0], loc[1], loc[0] + image.getWidth(), loc[1] + image.getHeight());
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the CHAT provider that initData registered.
        ImageLoader.getInstance().unregisterProvider(ImageLoader.Flag.CHAT);
    }
}
