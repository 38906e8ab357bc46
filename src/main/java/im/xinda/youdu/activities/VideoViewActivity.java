/*
 * Plays a video attachment full-screen, from a path given in the intent or, when none is given, by
 * downloading it by file id first. bindDataAndSetListeners picks the source. loadAndDownload
 * fetches the file and a preview image on the global executor, posts view changes to the main
 * executor, and passes the downloaded path to preparePlayback. preparePlayback decrypts encrypted
 * files into the account's decryption directory before playUri sets up the VideoView. onPrepared
 * then starts playback and a 50 ms loop that copies the player position onto the seek bar and time
 * labels. Headset and noisy-audio broadcasts pause or resume playback, and onDestroy deletes the
 * decrypted copies and unregisters the receiver.
 */
package im.xinda.youdu.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.dialog.ListDialog;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.helper.ImageHelper;
import im.xinda.youdu.lib.log.Logger;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskManager;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.loader.VideoLoader;
import im.xinda.youdu.model.ModelProvider;
import im.xinda.youdu.model.PathUtils;
import im.xinda.youdu.model.TaskCallback;
import im.xinda.youdu.utils.AnimUtils;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.DisplayUtils;
import im.xinda.youdu.utils.TimeUtils;
import im.xinda.youdu.widget.LoadingDialog;
import im.xinda.youdu.widget.SectorProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoViewActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,  SeekBar.OnSeekBarChangeListener{

    /**
     * firstPlay is static, so one value is shared by every instance of this activity in the
     * process and carries over between launches. scheduleProgressUpdate posts only while it is
     * false, and onCompletion sets it back to true.
     */
    public static boolean firstPlay = true;

    private VideoView videoView;
    private String videoPath;

    /**
     * Set by the close tap and by onDestroy; the polling task reads it to stop reposting itself.
     */
    private boolean closed;

    private String fileId;
    private String fileName;

    private boolean seeking;

    private TextView durationText;
    private TextView tvCurPos;
    private SeekBar seekBar;
    private ImageView ivPlay;
    private FrameLayout flMain;
    private RelativeLayout layoutProgress;
    private LinearLayout layoutBottom;
    private VideoViewActivity.HeadsetReceiver headsetReceiver;

    private SectorProgressView progressChart;

    private ImageView imgPreview;
    /**
     * Output of the last decryption in preparePlayback. Once set, saveToAlbum saves this file
     * instead of the path it is given.
     */
    private String decryptedPath;

    /**
     * Blocks a second decryption while one is running. It is cleared on the main executor after
     * decryptFile returns.
     */
    private boolean decrypting;
    private LoadingDialog decryptDialog;

    @Override
    public boolean handleIntent(Intent intent) {
        // Any of the three extras may be missing. A null or empty videoPath makes
        // bindDataAndSetListeners download by fileId instead.
        fileId=intent.getStringExtra("fileId");
        fileName = intent.getStringExtra("fileName");
        videoPath = intent.getStringExtra("videoPath");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.videoview;
    }

    @Override
    public void initSetting(ActionBarSettings actionBar) {
        actionBar.enabled = true;
    }

    @Override
    public void findViewIds() {
        videoView = (VideoView) findViewById(R.id.videoView);
        tvCurPos = (TextView)findViewById(R.id.tvCurPos);
        durationText = (TextView)findViewById(R.id.tvDuration);
        seekBar=(SeekBar)findViewById(R.id.sbPlayCtrl);
        ivPlay=(ImageView)findViewById(R.id.ivPlay);
        flMain=(FrameLayout)findViewById(R.id.flMain);
        layoutProgress=(RelativeLayout)findViewById(R.id.rlProgress);
        layoutBottom = (LinearLayout) findViewById(R.id.ll_bottom);
        imgPreview = (ImageView) findViewById(R.id.video_img);

        // progressChart is looked up inside layoutProgress, so fading out layoutProgress also
        // hides the chart.
        progressChart = (SectorProgressView)layoutProgress.findViewById(R.id.progressChart);
        progressChart.setBorderColor(Color.rgb(230, 255, 255));
        progressChart.setProgressBarColor(Color.argb(230, 255, 255, 255));
        progressChart.setBorder(DisplayUtils.dip2px(this, 1.5f));
        progressChart.setProgressBarWidth(DisplayUtils.dip2px(this, 3f));
        progressChart.setTextColor(0xffffffff);
    }

    @Override
    public void bindDataAndSetListeners() {
        headsetReceiver = new HeadsetReceiver();
        // Both actions are handled by HeadsetReceiver, and onDestroy unregisters it. HEADSET_PLUG
        // is a sticky broadcast, so registering delivers the current plug state once right away.
        IntentFilter filter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
        filter.addAction("android.intent.action.HEADSET_PLUG");
        this.registerReceiver(headsetReceiver, filter);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(VideoViewActivity.this);
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    pauseVideo();
                } else {
                    playVideo();
                }
            }
        });
        flMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting closed first ends the progress polling chain on its next tick.
                closed = true;
                finish();
            }
        });
        flMain.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Passes videoPath as it stands at the moment of the press. It stays null until a
                // path arrives in the intent or a download finishes, and saveToAlbum ignores a
                // null path.
                showSaveMenu(videoPath);
                return true;
            }
        });
        if (StringUtils.isEmptyOrNull(videoPath)) {
            loadAndDownload();
        } else {
            preparePlayback(videoPath);
        }
    }

    /**
     * requestFile and getVideoPreviewPathAndDownload are called synchronously on the global
     * executor, and each view change is posted back to the main executor. If requestFile's path
     * fails PathUtils.pathIsOK, the chart is shown at 0%, and DOWNLOAD_ATTACHMENT_PROGRESS
     * notifications then move it.
     */
    private void loadAndDownload() {
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                final String filePath = ModelProvider.getModelMgr().getAttachmentModel().requestFile(fileId).getFilePath();
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        if (!PathUtils.pathIsOK(filePath)) {
                            layoutProgress.setVisibility(View.VISIBLE);
                            progressChart.setVisibility(View.VISIBLE);
                            progressChart.setPercent(0);
                        }
                    }
                });
                final String sourcePath = ModelProvider.getModelMgr().getAttachmentModel().getVideoPreviewPathAndDownload(fileId);
                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        Bitmap bitmap = ImageHelper.getVideoPreview(sourcePath);
                        imgPreview.setImageBitmap(bitmap);
                        imgPreview.setVisibility(View.VISIBLE);
                    }
                });
                // Playback is prepared only when the file state is neither NOT_EXIST_IN_SVR nor
                // FAILED. In those two cases a hint is shown and nothing plays.
                VideoLoader.downloadVideo(fileId, fileName, new TaskCallback<Attachment>() {
                    @Override
                    public void onFinished(Attachment attachment) {
                    progressChart.setVisibility(View.GONE);
                    if (attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                        showHint("服务器不存在", false);
                    } else if (attachment.getFileState() == Attachment.AttachmentState.FAILED.getValue()) {
                        showHint("视频下载失败", false);
                    } else {
                        videoPath = attachment.getFilePath();
                        preparePlayback(videoPath);
                    }
                    }
                });
            }
        });
    }

    /**
     * Receives progress for every attachment download. The fileId check keeps other downloads from
     * moving this chart, and percent is passed unchanged to setPercent.
     */
    @NotificationHandler(name = "DOWNLOAD_ATTACHMENT_PROGRESS")
    public void updateForDownload(final String fileId, int percent) {
        if (fileId.equals(this.fileId)) {
            layoutProgress.setVisibility(View.VISIBLE);
            progressChart.setVisibility(View.VISIBLE);
            progressChart.setPercent(percent);
        }
    }

    /**
     * The isPlaying check makes repeated pause requests, such as several headset events in a row,
     * a no-op.
     */
    private void pauseVideo(){
        if(videoView.isPlaying()){
            videoView.pause();
            ivPlay.setImageResource(R.drawable.a12000_009);
        }
    }

    /**
     * The progress loop is started here only when firstPlay is true again, which onCompletion
     * causes. After onPrepared it is false and the loop is already running.
     */
    private void playVideo(){
        if(!videoView.isPlaying()){
            videoView.start();
            ivPlay.setImageResource(R.drawable.a12000_010);
            if(firstPlay) {
                firstPlay = false;
                scheduleProgressUpdate();
            }
        }
    }

    /**
     * Setting the URI starts preparation in the VideoView, and the listeners set below send
     * onPrepared, onCompletion and onError back to this activity. The progress layout fades out
     * over 300 ms while the bottom bar fades in and is made VISIBLE when its animation ends.
     */
    private void playUri(String uriPath) {
        videoView.setVideoURI(Uri.parse(uriPath));
        videoView.requestFocus();

        // The params are RelativeLayout.LayoutParams, so the VideoView's parent must be a
        // RelativeLayout for them to apply.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(layoutParams);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        AnimUtils.setAlphaOut(layoutProgress, 300L);
        progressChart.setVisibility(View.GONE);
        AnimUtils.setAlphaIn(layoutBottom, 300L, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layoutBottom.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                return;
            }
        });
    }

    /**
     * Encrypted files are decrypted on the global executor into the "video" folder of the
     * account's decryption directory as video_view.mp4, then played from there on the main
     * executor. Plain files play directly. An encrypted path whose file does not exist, or any
     * call while decrypting is set, does nothing. The output name is fixed, so each decryption
     * overwrites the same file.
     */
    private void preparePlayback(final String path) {
        if (FileUtils.isEncryptionFile(path)) {
            if (!decrypting && new File(path).exists()) {
                decrypting = true;
                // The dialog is created once and reused for later decryptions.
                if (decryptDialog == null) {
                    decryptDialog = new LoadingDialog(this);
                }
                decryptDialog.show("正在解密视频...");
                TaskManager.getGlobalExecutor().post(new Task() {
                    @Override
                    public void run() {
                        final String videoDecryption = FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Decryption) + "/video";
                        decryptedPath = FileUtils.decryptFile(path, videoDecryption, "video_view.mp4");

                        TaskManager.getMainExecutor().post(new Task() {
                            @Override
                            public void run() {
                                decrypting = false;
                                if (decryptDialog != null) {
                                    decryptDialog.dismiss();
                                }
                                playUri(decryptedPath);
                            }
                        });
                    }
                });
            }
        } else {
            playUri(path);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closed = true;

        // Deletes the whole video decryption folder, which holds video_view.mp4 from
        // preparePlayback.
        File decryptionDirectory = new File(FileUtils.getCurrentAccountDirectory(FileUtils.PathType.Decryption) + "/video");
        FileUtils.deleteDirectory(decryptionDirectory);
        unregisterReceiver(headsetReceiver);
    }

    @Override
    public void setPart() {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The player is kept so the polling loop and the seek handler can read its position and
        // duration, both in milliseconds.
        this.mediaPlayer = mediaPlayer;
        duration = mediaPlayer.getDuration();
        // The duration is the bar's range; scheduleProgressUpdate keeps it current.
        seekBar.setMax(mediaPlayer.getDuration());
        tvCurPos.setText(TimeUtils.getTimeStr(mediaPlayer.getCurrentPosition()));

        durationText.setText(TimeUtils.getTimeStr(mediaPlayer.getDuration()));
        startPlayback();
    }

    /**
     * The video is started without an isPlaying check. firstPlay is cleared before scheduling
     * because scheduleProgressUpdate posts only when it is false.
     */
    private void startPlayback(){
        videoView.start();
        firstPlay = false;
        ivPlay.setImageResource(R.drawable.a12000_010);
        scheduleProgressUpdate();
    }

    /**
     * Reposts itself every 50 ms as long as firstPlay is false and closed is not set. Each call
     * while firstPlay is false starts another chain.
     */
    private void scheduleProgressUpdate() {
        if (!firstPlay) {
            // A 50 ms delay gives about 20 refreshes a second. An IllegalStateException from the
            // player skips only that tick; the chain still reposts.
            TaskManager.getMainExecutor().postDelayed(new Task() {
                @Override
                public void run() {
                    if (!closed) {
                        if (mediaPlayer != null) {
                            try {
                                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                                seekBar.setMax(mediaPlayer.getDuration());
                                tvCurPos.setText(TimeUtils.getTimeStr(mediaPlayer.getCurrentPosition()));
                                durationText.setText(TimeUtils.getTimeStr(mediaPlayer.getDuration()));
                            } catch (IllegalStateException e) {
                                // Do nothing
                            }
                        }
                        // The repost also happens while mediaPlayer is still null, so the chain
                        // ends only when closed is set or firstPlay becomes true.
                        scheduleProgressUpdate();
                    }
                }
            }, 50L);
        }
    }

    /**
     * Rewinds the video and the seek bar to 0 without starting playback.
     */
    private void resetPlayback(){
        if (videoView != null) {
            videoView.seekTo(0);
            seekBar.setProgress(0);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        // firstPlay is set to true after the reset, so the running poll chain stops on its next
        // call. A later playVideo then starts a new chain.
        this.mediaPlayer = mediaPlayer;
        ivPlay.setImageResource(R.drawable.a12000_009);
        resetPlayback();
        firstPlay=true;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        // Returning false reports the error as not handled here, which leaves it to VideoView's
        // default handling.
        return false;
    }

    /**
     * Duration in milliseconds, recorded in onPrepared.
     */
    long duration=0L;
    private MediaPlayer mediaPlayer;
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {

        // The polling loop's setProgress calls arrive with fromUser false, so they never feed back
        // into seekTo. The bar's max is the duration, so i is a position in ms: dragging to the
        // middle of a 60000 ms clip seeks to about 30000.
        if(fromUser&&videoView!=null&&mediaPlayer!=null){
            videoView.seekTo(i);
            tvCurPos.setText(TimeUtils.getTimeStr(mediaPlayer.getCurrentPosition()));
            durationText.setText(TimeUtils.getTimeStr(mediaPlayer.getDuration()));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking=true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking=false;
    }

    /**
     * Shows a one-item list. A click reported as "/out_side" is ignored and leaves the dialog
     * open; the item itself dismisses the dialog and saves.
     */
    private void showSaveMenu(final String path) {
        final List<String> items = new ArrayList<>();
        items.add("保存到相册");
        final ListDialog dialog = new ListDialog(VideoViewActivity.this, items);
        dialog.setOnItemClickListener(new ListDialog.OnItemClickListener() {
            @Override
            public void onItemClick(String item) {
                if (!item.equals("/out_side")) {
                    dialog.dismiss();
                    if (items.get(0).equals(item)) {
                        saveToAlbum(path);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Does nothing for a null path. When a decrypted copy exists, that copy is saved instead of
     * the given path. Only a TRUE result shows a hint; false or null shows nothing.
     */
    private void saveToAlbum(final String videoPath) {
        if (videoPath != null) {
            String pathToSave = videoPath;
            if (decryptedPath != null) {
                pathToSave = decryptedPath;
            }
            ModelProvider.getModelMgr().getAttachmentModel().saveVideoToAlbum(pathToSave, new TaskCallback<Boolean>() {
                @Override
                public void onFinished(Boolean success) {
                    if (Boolean.TRUE.equals(success)) {
                        showHint("保存成功", true);
                    }
                }
            });
        }
    }
    /**
     * For HEADSET_PLUG the "state" extra is 0 when unplugged and 1 when plugged. Unplugging pauses
     * and plugging resumes. Any other value, including the -1 default, is only logged.
     * AUDIO_BECOMING_NOISY also pauses.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        pauseVideo();
                        Logger.info("state:" + state);
                        break;
                    case 1:
                        Logger.info("state:" + state);
                        playVideo();
                        break;
                    default:
                        Logger.info("未知状态");
                }
            }
            if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
                pauseVideo();
            }
        }
    }
}
