/*
 * Shows one favorited message, which is passed in through the static collectMessage. A list header
 * holds the sender's avatar, name and send time plus a content view built by ContentViewBinder,
 * and a footer shows when the message was favorited. Taps on the content open a file or video,
 * toggle voice playback through an AudioPlayer tied to a partial wake lock, or open a
 * PhotoPreviewFragment that animates out of the tapped thumbnail. The toolbar menu offers repost
 * and remove-favorite. The removal result comes back as a notification that closes the screen with
 * RESULT_OK, and the decrypted audio directory is deleted on destroy.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.item.IndexedText;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.loader.AudioPlayer;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.fragment.PhotoPreviewFragment;
import im.xinda.youdu.ui.loader.ChatImageSource;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.navigation.ContentViewBinder;
import im.xinda.youdu.ui.widget.ActionPopupMenu;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TimeFormatter;
import im.xinda.youdu.utils.VoiceAudioController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CollectDetailActivity extends BaseActivity implements View.OnClickListener, AudioPlayer.AudioPlayerListener {

    /**
     * Static, so the caller sets it before launching and every instance shares it. If it is null,
     * handleIntent finishes at once.
     */
    public static MessageItem collectMessage;

    private Context context = this;
    private ListView listView;
    private HeadPortraitView headView;
    private LinearLayout contentContainer;
    private TextView nameText;
    private TextView sendTimeText;
    private TextView collectTime;

    /**
     * Passed to the preview fragment when that is created. Its image list is replaced each time
     * the preview opens.
     */
    private ChatImageSource imageList = new ChatImageSource();
    private FrameLayout fragmentContainer;
    private FrameLayout fragmentBackground;
    private PhotoPreviewFragment photoFragment;
    /**
     * Screen rectangle of the tapped thumbnail, set in onClick; the preview's enter animation
     * starts from it.
     */
    private Rect thumbRect;
    /**
     * Makes the fragment lookup and creation in showPhotoPreview happen only once per activity
     * instance.
     */
    private boolean photoFragmentAdded;
    private List<ChatImageInfo> chatImages;
    private ActionPopupMenu popupMenu;

    /**
     * Assigned in bindMessage. initViews uses a local variable of the same name for the list
     * header, which is a different view from this field.
     */
    private View contentView;
    private ImageView voiceIcon;
    private ProgressBar voiceProgressBar;
    private VoiceAudioController audioWakeLock;
    private AudioPlayer audioPlayer;
    /**
     * True while no playback is in progress; updateVoiceProgress ignores progress while it is
     * true.
     */
    private boolean audioFinished = true;

    @Override
    public boolean handleIntent(Intent intent) {
        if (collectMessage == null) {
            finish();
            // Returns true after finishing when there is no message to show.
            return true;
        }
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.message_detail;
    }

    @Override
    public void applyOptions(ToolbarConfig config) {
        config.showToolbar = true;
        config.title = ResourceUtils.getString(R.string.favorit);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        listView = (ListView) findViewById(R.id.listView);

        View contentView = LayoutInflater.from(this).inflate(R.layout.collect_detail_content, null);
        View footerView = View.inflate(this, R.layout.collect_detail_content_footview, null);

        // The list gets a header and a footer but a null adapter, so it shows only those two views
        // and is used for scrolling.
        listView.addHeaderView(contentView);
        listView.addFooterView(footerView);
        listView.setAdapter(null);

        headView = (HeadPortraitView) contentView.findViewById(R.id.head_iamgeview);
        nameText = (TextView) contentView.findViewById(R.id.name);
        sendTimeText = (TextView) contentView.findViewById(R.id.sendTime);
        contentContainer = (LinearLayout) contentView.findViewById(R.id.contentContainer);
        collectTime = (TextView) footerView.findViewById(R.id.collectTime);

        fragmentContainer = (FrameLayout) findViewById(R.id.chat_frgment_contain);
        fragmentBackground = (FrameLayout) findViewById(R.id.chat_frgment_bg);
    }

    @Override
    public void initData() {
        audioPlayer = new AudioPlayer(this);
        // The partial wake lock is wrapped in a VoiceAudioController and handed to the player.
        final PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioRecThread");
        audioWakeLock = new VoiceAudioController(wakeLock);
        audioPlayer.setAudioController(audioWakeLock);

        // When playback completes, the progress bar is reset and the play icon is shown again.
        audioPlayer.setOnCompletionListener(() -> {
            audioFinished = true;
            voiceProgressBar.setProgress(0);
            voiceIcon.setImageResource(R.drawable.player_play_btn);
        });

        // Voice info is read here for every message type, not just voice messages.
        audioPlayer.prepare(collectMessage.getAudioInfo().getFileId(),
                null, collectMessage.isDownloaded());

        bindMessage();
    }

    private void bindMessage() {
        // findUserInfo returns a value now and also takes a callback that sets the name again
        // later. The value from collectMessage.getFileSize() is the key both here and for the
        // avatar.
        UserInfo userInfo = AppContext.instance.getModelManager().getOrgModel().getUser(collectMessage.getFileSize(), u -> {
            nameText.setText(MessageUtils.getDisplayName(u));
        });
        ImageLoader.getInstance().loadHeadPortrait(headView, collectMessage.getFileSize());
        nameText.setText(MessageUtils.getDisplayName(userInfo));
        sendTimeText.setText(TimeFormatter.format(collectMessage.getTimestamp()));

        // The favorite time in the footer is formatted from collectMessage.getDuration().
        String collectTimeFs = ResourceUtils.getString(R.string.fs_add_favorite_at, TimeFormatter.format(collectMessage.getDuration()));
        collectTime.setText(collectTimeFs);

        ContentViewBinder.BindOptions options = new ContentViewBinder.BindOptions();
        options.clickListener = this;
        options.imageFlag = ImageLoader.Flag.CHAT;
        contentView = ContentViewBinder.createContentView(this, collectMessage, options);
        // type 3: voice message
        if (collectMessage.getType() == 3) {
            // These views exist only in voice content. For any other type, voiceIcon and
            // voiceProgressBar stay null, so the voice click and progress paths assume type 3.
            voiceProgressBar = (ProgressBar) contentView.findViewById(R.id.voiceProgress);
            voiceIcon = (ImageView) contentView.findViewById(R.id.chat_voice_iamgeview);
        }
        // The container is cleared first so that binding again replaces the content view instead
        // of stacking another one.
        contentContainer.removeAllViews();
        contentContainer.addView(contentView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_more, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_file_ll:
                ActivityLauncher.openChatFile(context, collectMessage.getFileInfo(), collectMessage.getFileName(),
                        collectMessage.getDownloadedBytes());
                break;
            case R.id.chat_voice_rl:
                // The source is set and this activity registered as the progress listener only the
                // first time, while the player is not yet prepared.
                if (!audioPlayer.isPrepared()) {
                    audioPlayer.setListener(this);
                    audioPlayer.setSource(collectMessage.getAudioInfo().getFileId());
                }
                // Each tap toggles playback. Playing pauses and shows the play icon. Otherwise the
                // stop icon is shown and audioFinished is cleared so progress updates are
                // accepted.
                if (audioPlayer.isPlaying()) {
                    voiceIcon.setImageResource(R.drawable.player_play_btn);
                    audioPlayer.pause();
                } else {
                    voiceIcon.setImageResource(R.drawable.player_stop_btn);
                    audioFinished = false;
                    audioPlayer.play();
                }
                break;
            case R.id.img:
            case R.id.img1:
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                int left = location[0];
                // The top edge is moved up by the status bar height. Example: a 200×150 view at
                // screen (40, 300) with a 72-pixel status bar gives Rect(40, 228, 240, 378).
                int top = location[1] - AppCommonUtils.getStatusBarHeight(this);
                thumbRect = new Rect(left, top, left + v.getWidth(), top + v.getHeight());
                // The first image view opens the preview at index 0 and the second at index 1.
                showPhotoPreview(v.getId() == R.id.img ? 0 : 1);
                break;
            case R.id.video_img:
                String videoPath = collectMessage.getVideoInfo().getFileId();
                String videoThumb = collectMessage.getVideoInfo().getThumbId();
                ActivityLauncher.openVideoView(this, collectMessage.getFileName(), collectMessage.getDownloadedBytes(), videoPath, videoThumb, false);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers the case where handleIntent finished early, before initData
        // created the player.
        if (audioPlayer != null) {
            audioPlayer.stop(true);
        }
    }

    public void showPhotoPreview(int index) {
        if (!photoFragmentAdded) {
            // If the object returned for this tag is a PhotoPreviewFragment it is reused.
            // Otherwise a new one is created, given imageList, and passed with the container id
            // and the same tag.
            Fragment fragmentId = getSupportFragmentManager().findFragmentByTag("CollectDetailActivity-ChatPhotoFragment");
            if (fragmentId != null && fragmentId instanceof PhotoPreviewFragment) {
                photoFragment = (PhotoPreviewFragment) fragmentId;
            }
            if (photoFragment == null) {
                photoFragment = new PhotoPreviewFragment();
                photoFragment.setImageList(imageList);
                getSupportFragmentManager().beginTransaction().add(R.id.chat_frgment_contain, photoFragment, "CollectDetailActivity-ChatPhotoFragment").commit();
            }
            photoFragmentAdded = true;
        }

        // Only when the preview is closed: it builds the list from image 0, plus image 1 if that
        // has a file id. Example: with two images, tapping the second one opens a two-item list at
        // index 1.
        if (!photoFragment.isOpen()) {
            photoFragment.setAnimateBack(true);
            photoFragment.setButtonsEnabled(false);
            chatImages = new ArrayList<>();
            ChatImageInfo beforeSrc = ChatImageInfo.fromChatMessage(collectMessage, 0);
            chatImages.add(beforeSrc);
            if (collectMessage.getImageInfoAt(1).getFileId() != null){
                ChatImageInfo afterSrc = ChatImageInfo.fromChatMessage(collectMessage, 1);
                chatImages.add(afterSrc);
            }
            imageList.setImages(chatImages);

            // The animation ends at the full size of the fragment container.
            Rect endRect = new Rect(0, 0, fragmentContainer.getWidth(), fragmentContainer.getHeight());
            photoFragment.startEnterAnimation(thumbRect, endRect);
            photoFragment.reset(index);
        }
    }

    /**
     * Closes the open preview; the back key calls this.
     */
    public void selectSessionTab() {
        photoFragment.exitPreview();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open preview first and only leaves the screen when no preview is showing.
        if (keyCode == KeyEvent.KEYCODE_BACK && photoFragment != null && photoFragment.isOpen()) {
            selectSessionTab();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.system_more: {
                // Both items carry index 0, so the choice is made by comparing text. Anything
                // other than the remove_fav text is treated as repost.
                final List<IndexedText> items = new ArrayList<>();
                if (collectMessage.isShareable())
                    items.add(new IndexedText(0, ResourceUtils.getString(R.string.repost)));
                items.add(new IndexedText(0, ResourceUtils.getString(R.string.remove_fav)));
                popupMenu = new ActionPopupMenu(this, null, items,
                        position -> {
                            popupMenu.dismiss();
                            if (ResourceUtils.getString(R.string.remove_fav).equals(items.get(position).text)) {
                                AppContext.instance.getModelManager().getAppModel().removeFavMessage(collectMessage.getFileName(), collectMessage.getDownloadedBytes());
                            } else {
                                if (collectMessage.isReady()) {
                                    ActivityLauncher.shareMessage(this, collectMessage.getFileName(), collectMessage.getDownloadedBytes(), 7);
                                } else {
                                    showHintView(ResourceUtils.getString(R.string.unable_to_repost_undownloaded_file), false);
                                }
                            }
                        });
                // The menu is shown anchored to the base activity's toolbar.
                if (!popupMenu.isShowing()) {
                    popupMenu.show(((BaseActivity) context).toolbar);
                }
                break;
            }
        }
        // The base class still receives every item, including system_more.
        return super.onOptionsItemSelected(item);
    }

    @NotificationHandler(name = "REMOVE_FAV_MSG_RESULT")
    void onRemFavMsg(String fileName, long sendTime, boolean flag){
        // Matches on file name and on the getDownloadedBytes value passed as sendTime. Only a
        // successful removal of this exact message closes the screen. CollectionsActivity handles
        // the same notification.
        if (flag && fileName.equals(collectMessage.getFileName())
                && sendTime == collectMessage.getDownloadedBytes()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void updateVoiceProgress(int progress) {
        if (!audioFinished && audioPlayer.isPrepared()) {
            // The maximum is fixed at 100, so progress values are shown against a 0–100 range.
            voiceProgressBar.setMax(100);
            voiceProgressBar.setProgress(progress);
        }
    }

    @Override
    public void onPlayFinished() {
        // audioFinished is cleared before the call so that the reset to zero passes
        // updateVoiceProgress's guard.
        audioFinished = false;
        voiceIcon.setImageResource(R.drawable.player_stop_btn);
        updateVoiceProgress(0);
    }

    @Override
    public void onPlayProgress(int progress) {
        updateVoiceProgress(progress);
    }

    @NotificationHandler(name = "NOTIFICATION_REPOST_FINISH")
    void onRepostFinish(){
        showHintView(ResourceUtils.getString(R.string.sent), true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The decrypted audio directory is deleted asynchronously, so cleanup does not hold up
        // teardown.
        File path = new File(FileUtils.getPath(FileUtils.PathType.Decryption) + "/audio");
        FileUtils.deleteRecursiveAsync(path);
    }
}
