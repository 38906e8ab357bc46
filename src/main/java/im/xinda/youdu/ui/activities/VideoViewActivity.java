/*
 * Plays a video attachment full screen, either from a path passed in the intent or after
 * downloading it by file id, showing download progress and a cover image in the meantime.
 * openVideo sends user files through a background decryption into a temporary copy.
 * startVideoPlayback then binds the VideoView to this activity's prepared, completion and error
 * callbacks. onPrepared captures the MediaPlayer and starts playback plus a 50 ms refresh loop,
 * which the static firstPlay flag starts and stops; onCompletion rewinds and re-arms it. Headset
 * broadcasts pause or resume playback, a tap closes the screen, a long press offers repost,
 * favourite and save, and notifications report download progress, recalls and favourite results.
 */
package im.xinda.youdu.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.storage.AttachmentDownloader;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.utils.ViewAnimations;
import im.xinda.youdu.ui.widget.LoadingDialog;
import im.xinda.youdu.ui.widget.SectorProgressView;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.CommonUiUtils;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TimeFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoViewActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private TextView currentPosText;
    private TextView durationText;
    private ImageView playButton;
    private ImageView coverImage;
    private VideoView videoView;
    /**
     * Length in milliseconds, set from the player in onPrepared.
     */
    long duration = 0;
    private boolean seeking;

    /**
     * Set by a tap on the main layout just before finish, so the refresh loop stops writing to the
     * views while the screen exits.
     */
    private boolean closing;
    /**
     * Player handed in by onPrepared and onCompletion; it stays null until the video is prepared,
     * which is why the refresh loop checks it before reading positions.
     */
    private MediaPlayer mediaPlayer;
    private FrameLayout mainLayout;
    private HeadsetReceiver headsetReceiver;
    private SectorProgressView progressView;

    private String sessionId;
    private long msgId;
    private String fileId;
    private String fileName;
    private String videoPath;
    /**
     * Path of the temporary decrypted copy; once set, saveToGallery saves this file instead of the
     * path it is given.
     */
    private String decryptedPath;

    /**
     * True while a background decryption runs; openVideo drops new requests until the main-thread
     * continuation clears it.
     */
    private boolean decrypting;
    /**
     * Read from the "message" extra with a default of true; together with sessionId it decides
     * whether repost and favourite are offered.
     */
    private boolean hasMessage;

    private RelativeLayout progressLayout;
    private LinearLayout bottomLayout;
    private LoadingDialog loadingDialog;
    /**
     * Static, so every instance of this activity shares it; true means no refresh loop is running,
     * and playVideo starts a loop only in that state.
     */
    public static boolean firstPlay = true;

    @Override
    public boolean parseIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        msgId = intent.getLongExtra("msgId", 0);
        fileId = intent.getStringExtra("fileId");
        fileName = intent.getStringExtra("fileName");
        videoPath = intent.getStringExtra("videoPath");
        hasMessage = intent.getBooleanExtra("message", true);
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.videoview;
    }

    @Override
    public void configureActivity(ToolbarConfig toolbarConfig) {
        toolbarConfig.fullScreen = true;
    }

    @Override
    public void applyEnterAnimation() {
        // Fades this screen in over an unmoving previous screen; finish plays the reverse fade.
        overridePendingTransition(R.anim.alpha_in, R.anim.none_animation);
    }

    @Override
    public void initViews() {
        CommonUiUtils.instance.setStatusBarColor(getWindow(), Color.BLACK, true);
        videoView = (VideoView) findViewById(R.id.videoView);
        currentPosText = (TextView) findViewById(R.id.tvCurPos);
        durationText = (TextView) findViewById(R.id.tvDuration);
        seekBar = (SeekBar) findViewById(R.id.sbPlayCtrl);
        playButton = (ImageView) findViewById(R.id.ivPlay);
        mainLayout = (FrameLayout) findViewById(R.id.flMain);
        progressLayout=findViewById(R.id.rlProgress);
        bottomLayout=findViewById(R.id.ll_bottom);
        coverImage=findViewById(R.id.video_img);
        // The ring lives inside progressLayout, so both views must be made visible for the
        // percentage to show.
        progressView = (SectorProgressView)progressLayout.findViewById(R.id.progressChart);
        progressView.setBorderColor(Color.rgb(230, 255, 255));
        progressView.setProgressBarColor(Color.argb(230, 255, 255, 255));
        progressView.setBorder(AppCommonUtils.dpToPx(this, 1.5f));
        progressView.setProgressBarWidth(AppCommonUtils.dpToPx(this, 3.0f));
        progressView.setTextColor(Color.WHITE);
    }

    @Override
    public void initData() {
        headsetReceiver = new HeadsetReceiver();
        // Becoming-noisy fires when audio output is about to fall back to the speaker, and
        // HEADSET_PLUG carries the plug state; the receiver is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, intentFilter);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(this);
        playButton.setOnClickListener((e) -> {
            if ((videoView.isPlaying())) {
                pauseVideo();
            }else{
                playVideo();
            }
        });
        mainLayout.setOnClickListener((e) -> {
            closing = true;
            finish();
        });
        mainLayout.setOnLongClickListener((e) -> {
            showOptions(videoPath);
            return true;
        });
        // Without a path the video is fetched by fileId; a given path skips the download, the
        // progress ring and the cover image.
        if (StringUtils.isEmpty(videoPath)) {
            loadVideo();
        } else {
            openVideo(videoPath);
        }
    }

    /**
     * Looks up the attachment's local path on the global executor, then posts to the main thread
     * to show a 0% ring only if the file is not on disk yet, and to decode and show the thumbnail
     * as a cover. It then hands fileId to AttachmentDownloader. The callback hides the ring and
     * stops with a toast if the server lacks the file or the download failed; otherwise it stores
     * the path and plays it.
     */
    private void loadVideo() {
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() {
                String localPath = AppContext.instance.getModelManager().getAttachmentModel().findAttachment(fileId).getFilePath();
                TaskExecutors.mainThread().post(new Task() {
                    @Override
                    public void run() {
                        if (!FileUtils.fileExists(localPath)) {
                            progressLayout.setVisibility(View.VISIBLE);
                            progressView.setVisibility(View.VISIBLE);
                            progressView.setPercent(0);
                        }
                    }
                });
                String coverImagePath=AppContext.instance.getModelManager().getAttachmentModel().getThumbnailPath(fileId);
                TaskExecutors.mainThread().post(new Task() {
                    @Override
                    public void run() {
                        Bitmap bitmap=ImageUtils.loadImage(coverImagePath);
                        coverImage.setImageBitmap(bitmap);
                        coverImage.setVisibility(View.VISIBLE);
                    }
                });
                AttachmentDownloader.download(fileId, fileName, attachment -> {
                    progressView.setVisibility(View.GONE);
                    if (attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                        showToast(ResourceUtils.getString(R.string.server_not_exists), false);
                        return;
                    }
                    if (attachment.getFileState() == Attachment.AttachmentState.FAILED.getValue()) {
                        showToast(ResourceUtils.getString(R.string.video_download_failed), false);
                        return;
                    }
                    videoPath = attachment.getFilePath();
                    openVideo(videoPath);
                });
            }

        });
    }

    /**
     * Receives progress for any download, and only the one whose id equals fileId moves the ring;
     * for example, (fileId, 40) shows 40%.
     */
    @NotificationHandler(name = "DOWNLOAD_ATTACHMENT_PROGRESS")
    public void updateForDownload(String id,int progress){
        if(id.equals(fileId)){
            progressLayout.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.VISIBLE);
            progressView.setPercent(progress);
        }
    }


    /**
     * Does nothing when already paused, so headset events and the play button can call it freely.
     */
    private void pauseVideo(){
        if ((videoView.isPlaying())) {
            videoView.pause();
            playButton.setImageResource(R.drawable.a12000_009);
        }

    }

    /**
     * Starts only when not playing, and restarts the refresh loop only while firstPlay is true,
     * meaning onCompletion stopped the old loop; otherwise a second loop would run next to the
     * first.
     */
    private void playVideo(){
        if (!videoView.isPlaying()) {
            videoView.start();
            playButton.setImageResource(R.drawable.a12000_010);
            if(firstPlay){
                firstPlay=false;
                scheduleProgressUpdate();
            }
        }
    }

    /**
     * Sets the source and registers this activity for prepared, completion and error, so playback
     * really starts in onPrepared; it also swaps the progress overlay for the bottom controls with
     * 300 ms fades.
     */
    private void startVideoPlayback(String videoUri) {
        videoView.setVideoURI(Uri.parse(videoUri));
        videoView.requestFocus();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(layoutParams);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        ViewAnimations.fadeOutAndHide(progressLayout,300);
        progressView.setVisibility(View.GONE);
        ViewAnimations.fadeInWithListener(bottomLayout, 300, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void openVideo(String path) {
        // The download callback can arrive after the user has left, so a finishing activity opens
        // nothing.
        if (isFinishing()) {
            return;
        }

        // Encrypted files are decrypted to a temporary copy before playback
        if (FileUtils.isUserFile(path)) {
            // A request made during decryption is dropped, and so is one for a file that is not on
            // disk, with no message either way.
            if (decrypting) {
                return;
            }

            if (!(new File(path).exists())) {
                return;
            }

            decrypting = true;

            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }

            loadingDialog.show(ResourceUtils.getString(R.string.decrypting_video));

            TaskExecutors.global().post(new Task() {
                @Override
                public void run() {
                    // Each decryption writes the same video_view.mp4 into the video directory
                    // under the decryption path, overwriting the last one; onDestroy deletes that
                    // directory.
                    String decryptPath = FileUtils.getPath(FileUtils.PathType.Decryption) + "/video";
                    decryptedPath = FileUtils.decryptFile(path, decryptPath, "video_view.mp4");
                    TaskExecutors.mainThread().post(new Task() {
                        @Override
                        public void run() {
                            // Runs on the main thread because it touches the dialog and the
                            // VideoView; the flag is cleared before playback so later requests are
                            // accepted again.
                            decrypting = false;
                            if (loadingDialog != null) {
                                loadingDialog.dismissIfShowing();
                            }
                            startVideoPlayback(decryptedPath);
                        }
                    });
                }
            });
        } else {
            startVideoPlayback(path);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the decrypted copies, asynchronously, so they do not outlive the screen.
        FileUtils.deleteRecursiveAsync(new File(FileUtils.getPath(FileUtils.PathType.Decryption) + "/video"));
        unregisterReceiver(headsetReceiver);
    }

    /**
     * Plug state 0 pauses and 1 resumes; a missing state (read as -1) or any other value is
     * ignored. Becoming-noisy always pauses.
     */
    private class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        pauseVideo();
                        break;
                    case 1:
                        playVideo();
                        break;
                    default:
                        break;
                }
            }

            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pauseVideo();
            }
        }
    }

    private void onVideoReady() {
        videoView.start();
        // firstPlay must be false before scheduleProgressUpdate runs, because its guard only posts
        // a tick in that state.
        firstPlay= false;
        playButton.setImageResource(R.drawable.a12000_010);
        scheduleProgressUpdate();
    }

    // Refreshes the seek bar and time labels every 50 ms until playback completes
    private void scheduleProgressUpdate() {
        // Each run reposts itself while firstPlay is false and the activity is neither finishing
        // nor destroyed (a rotation destroys it without finishing). Setting firstPlay to true in
        // onCompletion ends the loop after its next check.
        if (!firstPlay && !isFinishing() && !isDestroyed()) {
            TaskExecutors.mainThread().postDelayed(new Task() {
                @Override
                public void run() {
                    // After the user taps to close, the loop stops touching the views.
                    if (closing) {

                    } else if (mediaPlayer != null)
                        try {
                            // Positions are read fresh on each tick; an IllegalStateException from
                            // the player is swallowed and the loop still reposts.
                            seekBar.setProgress(mediaPlayer.getCurrentPosition());
                            // Max is the duration in milliseconds, the same unit as progress, so
                            // the bar maps one to one onto playback time.
                            seekBar.setMax(mediaPlayer.getDuration());
                            currentPosText.setText(TimeFormatter.formatDuration(mediaPlayer.getCurrentPosition()));
                            durationText.setText(TimeFormatter.formatDuration(mediaPlayer.getDuration()));
                        } catch (IllegalStateException ignored) {

                        }
                    // Reposts even when closing or when there is no player yet, so the loop waits
                    // instead of ending; only the guard above stops it.
                    scheduleProgressUpdate();
                }
            }, 50);
        }
    }

    private void resetPlayback() {
        if (videoView != null) {
            // Rewinds to the start and zeroes the bar, so the next tap on play starts over.
            videoView.seekTo(0);
            seekBar.setProgress(0);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Replaces the player stored by onPrepared with the one that just completed.
        this.mediaPlayer = mediaPlayer;
        playButton.setImageResource(R.drawable.a12000_009);
        resetPlayback();
        // Lets the running loop end at its next check, and lets the next playVideo start a fresh
        // loop.
        firstPlay = true;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false leaves the error unhandled, so VideoView applies its default error
        // handling.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        // For a 90-second clip this is 90000, giving the seek bar a range of 0 to 90000.
        duration = mediaPlayer.getDuration();
        seekBar.setMax((int) mediaPlayer.getDuration());
        currentPosText.setText(TimeFormatter.formatDuration(mediaPlayer.getCurrentPosition()));
        durationText.setText(TimeFormatter.formatDuration(mediaPlayer.getDuration()));
        onVideoReady();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek the video. Programmatic setProgress calls from the refresh loop
        // pass fromUser == false and are ignored.
        if (fromUser && videoView != null) {
            // Progress is in milliseconds, so dragging to the middle of a 90000 bar seeks to
            // 45000.
            videoView.seekTo(progress);
            currentPosText.setText(TimeFormatter.formatDuration(mediaPlayer.getCurrentPosition()));
            durationText.setText(TimeFormatter.formatDuration(mediaPlayer.getDuration()));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
    }

    /**
     * Options are matched back by their display text, so each label must differ from the others
     * for the click dispatch to pick the right action.
     */
    private void showOptions(final String path) {
        List<String> options = new ArrayList<>();

        // Repost needs a message and a session; favourite also needs a positive msgId; save to
        // gallery is always offered.
        if (hasMessage && sessionId != null) {
            options.add(ResourceUtils.getString(R.string.repost));
            if (msgId > 0) {
                options.add(ResourceUtils.getString(R.string.favorit));
            }
        }
        options.add(ResourceUtils.getString(R.string.save_to_gallery));
        final ListDialog dialog = new ListDialog(this, options);
        dialog.setItemClickListener((ListDialog.ItemClickListener) item -> {
            if (item.equals(ResourceUtils.getString(R.string.save_to_gallery))) {
                saveToGallery(path);
            } else if (item.equals(ResourceUtils.getString(R.string.favorit))) {
                AppContext.instance.getModelManager().getAppModel().addFavMessage(sessionId, msgId);
            } else if (item.equals(ResourceUtils.getString(R.string.repost))) {
                ActivityLauncher.shareMessage(VideoViewActivity.this, sessionId, msgId, 7);
            }
        });
        dialog.show();
    }

    private void saveToGallery(final String path) {
        // A null path does nothing. The decrypted copy is preferred when one exists, and only
        // success shows a toast; failure stays silent.
        if (path != null) {
            String p = path;
            if (decryptedPath != null) {
                p = decryptedPath;
            }
            AppContext.instance.getModelManager().getAttachmentModel().saveVideoToGallery(p,
                    result -> {
                        if (Boolean.TRUE.equals(result)) {
                            showToast(ResourceUtils.getString(R.string.save_successful), true);
                        }
                    });
        }
    }

    /**
     * Acts only when result is 0 and the recalled message has this screen's sessionId and msgId.
     * It pauses the video and shows a one-button dialog whose confirm closes the screen.
     */
    @NotificationHandler(name = "NONOTIFICATION_REVOCATION_MESSAGE")
    private void onRevocationMessage(Integer result, MessageInfo messageInfo) {
        if (result == 0 && messageInfo != null && !StringUtils.isEmpty(sessionId) && msgId > 0 &&
                messageInfo.getSessionId().equals(sessionId) && messageInfo.getMsgId() == msgId) {
            showChoiceDialog(ResourceUtils.getString(R.string.msg_recalled), choice -> {
                if (choice.equals(ResourceUtils.getString(R.string.determine))) {
                    finish();
                }
            }, ResourceUtils.getString(R.string.determine));
            videoView.pause();
        }
    }

    @NotificationHandler(name = "ADD_FAV_MSG_RESULT")
    private void onAddFavMsgResult(int type) {
        String message;
        // Codes 0 to 4 each map to their own toast, and any other code is ignored.
        switch (type) {
            case 0:
                message = ResourceUtils.getString(R.string.add_to_favourites_failed);
                showToast(message, false);
                break;
            case 1:
                message = ResourceUtils.getString(R.string.add_to_favourites_success);
                showToast(message, true);
                break;
            case 2:
                message = ResourceUtils.getString(R.string.add_favourite_failed_session_not_exists);
                showToast(message, false);
                break;
            case 3:
                message = ResourceUtils.getString(R.string.add_favourite_failed_msg_not_exists);
                showToast(message, false);
                break;
            case 4:
                message =   ResourceUtils.getString(R.string.already_in_favorites);
                showToast(message, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        // Applies the fade-out on every exit, including the tap and the recall dialog, pairing
        // with the fade-in from applyEnterAnimation.
        super.finish();
        overridePendingTransition(R.anim.none_animation, R.anim.alpha_out);
    }
}
