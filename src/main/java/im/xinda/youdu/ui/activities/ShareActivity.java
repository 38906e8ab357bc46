/*
 * Sends content to a session the user picks in ShareFragment. It is reached in two ways. When the
 * intent has an action (SEND, SEND_MULTIPLE or VIEW from outside), extractShareContent turns it
 * into URL texts or local file paths and switches to forward mode. When it has no action, a "type"
 * extra of 0 to 3 selects forwarding one session's messages, messages from several sessions, or
 * plain text. The fragment's pick listener runs forwardContent or sendToSessions, returns a
 * session id and finishes. onActivityResult request 1 preselects a session in the fragment.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.Toast;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.MessageAttachment;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.ui.fragment.ShareFragment;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ShareActivity extends BaseActivity {


    private int shareType;
    private boolean hasContent;
    private String sessionId, text;
    private ArrayList<String> sessionIds;
    private ArrayList<Long> msgIds, msgIdList;
    /**
     * Filled only from an external share intent; each entry is either URL text or a resolved local
     * path.
     */
    private ArrayList<String> contentList; // this list is only used when forwarding

    /**
     * Set as a side effect of extractShareContent and decides which send path the pick listener
     * takes.
     */
    private boolean isForward;

    private ShareFragment shareFragment;

    private FrameLayout fragmentContainer;

    @Override
    public boolean parseIntent(Intent intent) {
        if (intent.getAction() != null) {
            contentList = extractShareContent(intent);
            if (contentList.size() == 0) {
                finish();
            }
            hasContent = true;
        } else {
            // The index 0 in msgIdList.get(0) is read only for type 0, because the && stops on
            // type 1. Type 1 therefore never enables edit mode.
            shareType = getIntent().getIntExtra("type", 0);
            if (shareType == 0 || shareType == 1) {
                sessionId = intent.getStringExtra("sessionId");
                msgIdList = (ArrayList<Long>) intent.getSerializableExtra("msgId");
                hasContent = (shareType == 0 && MessageUtils.isSupportedMessage(sessionId, msgIdList.get(0)));
            } else if (shareType == 2) {
                // Type 2 takes two parallel lists; sendToSessions pairs them by index.
                sessionIds = (ArrayList<String>) intent.getSerializableExtra("sessionIds");
                msgIds = (ArrayList<Long>) intent.getSerializableExtra("msgIds");
                hasContent = true;
            } else if (shareType == 3) {
                text = getIntent().getStringExtra("text");
                hasContent = true;
            }
        }
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    public void configureToolbar(ToolbarConfig config) {
        config.showToolbar = true;
        config.title = ResourceUtils.getString(R.string.select);
        config.navigationIcon = NavigationIcon.CLOSE;
    }

    @Override
    public void findViews() {
        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_fl);
    }

    @Override
    public void setupViews() {
        ChatActivity2.ignoreCallbacks = true;
        shareFragment = new ShareFragment();
        // hasContent from parseIntent decides the fragment's edit mode.
        shareFragment.setEditMode(hasContent);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_fl, shareFragment).commit();
        shareFragment.setSessionPickListener(sessionKey -> {
            Intent data = new Intent();
            // Forward mode returns the picked session and shows a toast. Otherwise the original
            // sessionId is returned, not the picked one.
            if (isForward) {
                forwardContent(sessionKey);
                data.putExtra("sessionId", sessionKey);
                Toast.makeText(this, ResourceUtils.getString(R.string.shared), Toast.LENGTH_LONG).show();
            } else {
                sendToSessions(sessionKey);
                data.putExtra("sessionId", sessionId);
            }
            setResult(RESULT_OK, data);
            finish();
        });
    }

    public boolean isUrl(String msg) {
        return (msg != null && (msg.contains("http://") || msg.contains("https://")));
    }

    public ArrayList<String> extractShareContent(Intent intent) {
        isForward = true;
        String action = intent.getAction();
        final ArrayList<String> result = new ArrayList<>();
        // For SEND_MULTIPLE, a text list takes precedence; the streams are read only when there is
        // no text list. Unresolvable URIs are skipped.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<CharSequence> texts = intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT);
            if (texts != null) {
                for (int i = 0; i < texts.size(); i ++) {
                    result.add(texts.get(i).toString());
                }
            } else {
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null) {
                    for (int i = 0; i < uris.size(); ++i) {
                        final String path = resolveUriPath(uris.get(i));
                        if (path != null) {
                            result.add(path);
                        }
                    }
                }
            }
        } else {
            Uri uri = null;
            if (Intent.ACTION_SEND.equals(action)) {
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                // Single SEND text is kept only when it contains a URL. Otherwise the stream extra
                // is used, and plain text is dropped.
                if (text != null && isUrl(text.toString())) {
                    result.add(text.toString());
                } else {
                    uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                }
            } else if (Intent.ACTION_VIEW.equals(action)) {
                uri = intent.getData();
            }
            if (uri != null) {
                String path = resolveUriPath(uri);
                if (path != null) result.add(path);
            }
        }
        // Any other action yields an empty list.
        return result;
    }

    public String resolveUriPath(Uri uri) {
        String path = null;
        String decodedPath = Uri.decode(uri.toString());
        if (decodedPath.startsWith("file://")) {
            path = decodedPath.substring("file://".length(), decodedPath.length());
        } else if (decodedPath.startsWith("content://")) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor actualimagecursor = null;
            try {
                actualimagecursor = getContentResolver().query(uri, proj, null, null, null);
                if (actualimagecursor == null) return null;
                int actual_image_column_index = -1;
                if (actualimagecursor.moveToFirst()) {
                    actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    path = actualimagecursor.getString(actual_image_column_index);
                }
            } catch (Exception e) {
                LogUtils.error(e.toString());
                LogUtils.error("unkonwn uri :" + decodedPath);
            } finally {
                if (actualimagecursor != null) actualimagecursor.close();
            }
        }
        // A resolved path inside the app's own data directory is rejected.
        if (path != null && isInsideAppDataDir(path)) {
            LogUtils.error("share path not allowed :" + decodedPath);
            return null;
        }
        return path;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. Adding the
     * separator keeps a sibling such as "/data/data/pkg2/f" from matching base "/data/data/pkg". A
     * path that cannot be canonicalized counts as inside, so the caller drops it.
     */
    private boolean isInsideAppDataDir(String path) {
        try {
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    public void initData() {
        overridePendingTransition(R.anim.in_from_bottom, R.anim.none_animation);
    }


    public void forwardContent(final String sessionKey) {
        for (int i = 0; i < contentList.size(); ++i) {
            String msg = contentList.get(i);
            // Types are chosen from a lowercase copy: URL first, then image extensions, then .mp4,
            // then any other file. A URL ending in .png is therefore sent as text.
            String msgLower = msg.toLowerCase();

            if (isUrl(msgLower)) {
                AppContext.instance.getModelManager().getMessageModel().sendText(sessionKey, msg);
            } else if (msgLower.endsWith(".png") || msgLower.endsWith(".jpg")
                    || msgLower.endsWith(".jpeg") || msgLower.endsWith(".gif")
                    || msgLower.endsWith(".bmp")) {
                AppContext.instance.getModelManager().getMessageModel().sendImage(sessionKey, msg, false);
            } else if (msgLower.endsWith(".mp4")) {
                AppContext.instance.getModelManager().getMessageModel().sendVideo(sessionKey, msg);
            } else {
                boolean isMyAttach = false;
                // A file that FileUtils reports as a user file and that has a known non-audio
                // attachment is forwarded by file id rather than uploaded again. Every other case
                // falls back to sendFile.
                if (FileUtils.isUserFile(msgLower)) {
                    String key = ImageUtils.getFileBaseName(msg);
                    if (key != null) {
                        im.xinda.youdu.datastructure.tables.Attachment attachment = AppContext.instance.getModelManager().getAttachmentModel().findAttachment(key);
                        if (attachment != null && attachment.getAttachmentType() != MsgSegmentBase.ContentType.AUDIO.getValue()) {
                            isMyAttach = true;
                            AppContext.instance.getModelManager().getMessageModel().sendFile(sessionKey, msg);
                        }
                    }
                }
                if (!isMyAttach) {
                    AppContext.instance.getModelManager().getMessageModel().sendFile(sessionKey, msg);
                }
            }
        }
    }

    public void sendToSessions(final String sessionKey) {
        // Type 0 forwards each message separately, while type 1 forwards the whole list in one
        // call.
        if (shareType == 0) {
            for (int i = 0; i < msgIdList.size(); ++i) {
                AppContext.instance.getModelManager().getMessageModel().forwardMessage(sessionId, msgIdList.get(i), sessionKey);
            }
        } else if (shareType == 1) {
            AppContext.instance.getModelManager().getMessageModel().forwardMessages(sessionId, msgIdList, sessionKey);
        } else if (shareType == 2) {
            // Type 2 sends nothing unless both lists exist and have equal length. Each message is
            // forwarded from its own source session.
            if (sessionIds != null && msgIds != null && sessionIds.size() == msgIds.size()) {
                for (int i = 0; i < sessionIds.size(); ++i) {
                    AppContext.instance.getModelManager().getMessageModel().forwardMessage(sessionIds.get(i), msgIds.get(i), sessionKey);
                }
            }
        } else if (shareType == 3) {
            AppContext.instance.getModelManager().getMessageModel().sendText(sessionKey, text);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // A picked session id from request 1 is preselected in the fragment; an empty
                    // id is only logged.
                    String sessionId = data.getStringExtra("sessionId");
                    if (!StringUtils.isEmpty(sessionId))
                        shareFragment.selectSession(sessionId);
                    else
                        LogUtils.error("share activity received an empty sessionId ");
                }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the slide-down exit on every finish, matching the slide-in set in initData.
        overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom);
    }

}
