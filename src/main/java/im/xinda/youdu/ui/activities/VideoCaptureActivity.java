/*
 * Records a video from a camera preview, lets the user replay or retake it, and returns its file
 * path as the activity result under "videoPath". CameraPreview2 is attached to the SurfaceView
 * holder as its callback, and VideoRecorder drives it and reports back through the RecordCallback
 * methods. The captured and paused flags decide whether the preview is restarted on resume or
 * retake. While recording, a 100 ms main-thread loop refreshes a countdown from 60 seconds.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.utils.ViewAnimations;
import im.xinda.youdu.ui.widget.CameraPreview2;
import im.xinda.youdu.ui.widget.VideoRecorder;
import im.xinda.youdu.utils.CommonUiUtils;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TimeFormatter;

/**
 * 摄像界面
 */

public class VideoCaptureActivity extends BaseActivity implements View.OnClickListener, VideoRecorder.RecordCallback {


    /**
     * Countdown shown while recording, reset to 60000 each time recording starts and lowered by
     * startCountdown, never below 0.
     */
    private long remainingMillis = 60 * 1000;

    private SurfaceView previewView;
    private SurfaceHolder previewHolder;
    private VideoRecorder videoRecorder;
    private CameraPreview2 cameraPreview;


    //控制
    private ImageView switchCameraButton;
    private ImageView flashButton;
    private ImageView recordButton;
    private TextView retryOrBackButton, confirmButton;


    //剩余的可以录制时间
    private TextView countdownView;
    /**
     * Path reported by the recorder. It is returned on confirm and deleted on retake, cancel or
     * discard.
     */
    private String videoPath;
    /**
     * True while a finished recording is on screen. It blocks the preview restart in onResume and
     * stops the camera buttons from fading back in.
     */
    private boolean captured;
    /**
     * Set in onPause so onResume only rebuilds the preview after a real pause.
     */
    private boolean paused;

    private ImageView playIcon;
    private ImageView thumbnailView;


    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getLayoutId() {
        // Keeping the screen on is set here, as the window is being set up, so a long recording
        // does not let the display sleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return R.layout.video_capture;
    }

    @Override
    public void configureActionBar(ToolbarConfig config) {
    }

    @Override
    public void initView() {
        CommonUiUtils.instance.setStatusBarColor(getWindow(), Color.BLACK, true);
        previewView = (SurfaceView) findViewById(R.id.video_preview);
        switchCameraButton = (ImageView) findViewById(R.id.switchCamera);
        flashButton = (ImageView) findViewById(R.id.flashMode);
        recordButton = (ImageView) findViewById(R.id.ivRecord);
        retryOrBackButton = (TextView) findViewById(R.id.tvRetryOrBack);
        confirmButton = (TextView) findViewById(R.id.tvConfirm);
        retryOrBackButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);

        countdownView = (TextView) findViewById(R.id.tvTitle);

        playIcon = (ImageView) findViewById(R.id.video_icon);
        thumbnailView = (ImageView) findViewById(R.id.video_img);
        playIcon.setVisibility(View.GONE);
        // Plays whatever path is current when tapped, not the path at setup time.
        playIcon.setOnClickListener((v) -> ActivityLauncher.openVideoPath(VideoCaptureActivity.this, videoPath));
        thumbnailView.setVisibility(View.GONE);
    }

    @Override
    public void initData() {

        previewHolder = previewView.getHolder();
        setupCamera();

        recordButton.setOnClickListener(this);

        flashButton.setOnClickListener(this);
    }

    /**
     * The holder callback must be registered before the surface exists so CameraPreview2 can open
     * the camera once the surface is created. The recorder wraps that same preview instance.
     */
    private void setupCamera() {
        cameraPreview = new CameraPreview2();
        previewHolder.addCallback(cameraPreview);
        videoRecorder = new VideoRecorder(cameraPreview);
        videoRecorder.setRecordCallback(this);
    }


    @Override
    public void loadData() {

    }

    @Override
    public void onRecordFinished(String videoPath) {
        // Finished, stopped and interrupted all keep the file and switch to the replay view. Only
        // canceled and discarded leave the recording screen in place.
        this.videoPath = videoPath;
        recordButton.setImageResource(R.drawable.a1000_013_001);
        showCapturedState();
    }

    @Override
    public void onRecordCanceled() {
        this.videoPath = null;
        recordButton.setImageResource(R.drawable.a1000_013_001);
        captured = false;
    }

    @Override
    public void onRecordStopped(String videoPath) {
        this.videoPath = videoPath;
        recordButton.setImageResource(R.drawable.a1000_013_001);
        showCapturedState();
    }

    @Override
    public void onRecordInterrupted(String videoPath) {
        this.videoPath = videoPath;
        recordButton.setImageResource(R.drawable.a1000_013_001);
        showCapturedState();
    }

    @Override
    public void onRecordDiscarded(String videoPath) {
        this.videoPath = videoPath;
        recordButton.setImageResource(R.drawable.a1000_013_001);
        // A discarded recording is removed from disk right away, but its path stays in videoPath.
        FileUtils.deleteFile(this.videoPath);
    }

    void showCapturedState() {
        retryOrBackButton.setText(ResourceUtils.getString(R.string.take_again));
        confirmButton.setVisibility(View.VISIBLE);
        // Stopping the preview freezes the camera while the thumbnail and play icon cover it.
        cameraPreview.stopPreview();
        captured = true;

        recordButton.setVisibility(View.GONE);
        playIcon.setVisibility(View.VISIBLE);
        thumbnailView.setVisibility(View.VISIBLE);
        loadThumbnail();
    }

    private void loadThumbnail() {
        // Decoding the thumbnail runs on the global executor, and only setImageBitmap is posted
        // back to the main thread.
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() {
                Bitmap bitmap = ImageUtils.loadVideoThumbnail(videoPath);
                TaskExecutors.mainThread().post(new Task() {
                    @Override
                    public void run() {
                        thumbnailView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        cameraPreview.stopPreview();
        // Removing the surface callback keeps the camera from being reattached while paused; it is
        // added back on resume or on retake.
        previewHolder.removeCallback(cameraPreview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a capture the preview stays stopped until the user chooses retake, which re-adds
        // the callback itself.
        if (paused && !captured) {
            previewHolder.addCallback(cameraPreview);
            // A surface lost while paused comes back through surfaceCreated, which opens the
            // camera again, so the device still held is released first.
            if (previewHolder.getSurface().isValid()) cameraPreview.startPreview(); else cameraPreview.stop();
        }
        paused = false;
    }

    private void returnResult(String result) {
        Intent data = new Intent();
        data.putExtra("videoPath", result);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flashMode:
                cameraPreview.toggleFlash();
                updateFlashIcon(cameraPreview.getFlashMode());
                break;
            case R.id.ivRecord:
                // The flag passed to stopRecording differs between this button (true) and the
                // cancel path below (false).
                if (!videoRecorder.isRecording()) {
                    retryOrBackButton.setText(ResourceUtils.getString(R.string.cancel));
                    videoRecorder.startRecording();
                    recordButton.setImageResource(R.drawable.a1000_013_002);
                } else {
                    videoRecorder.stopRecording(true);
                    recordButton.setImageResource(R.drawable.a1000_013_001);
                }
                // Called after the recorder state changes, so it reads the new isRecording value.
                updateControls();
                break;
            case R.id.switchCamera:
                cameraPreview.switchCamera();
                break;
            case R.id.tvConfirm:
                // Disabled at once so a second tap cannot return the result twice.
                confirmButton.setEnabled(false);
                returnResult(videoPath);
                break;
            case R.id.tvRetryOrBack:
                //返回
                retryOrBackButton.setText(ResourceUtils.getString(R.string.goback));
                // Runs before the branch, so the file is deleted on retake, on cancel during
                // recording, and on plain back.
                FileUtils.deleteFile(videoPath);
                if (captured) {
                    captured = false;
                    recordButton.setImageResource(R.drawable.a1000_013_001);
                    recordButton.setVisibility(View.VISIBLE);
                    confirmButton.setVisibility(View.GONE);
                    // Re-adding the callback undoes the removal made in onPause, so the preview
                    // can restart.
                    previewHolder.addCallback(cameraPreview);
                    cameraPreview.startPreview();
                    playIcon.setVisibility(View.GONE);
                    thumbnailView.setVisibility(View.GONE);
                }else if (videoRecorder.isRecording()) {
                    videoRecorder.stopRecording(false);
                } else {
                    finish();
                }
                updateControls();
                break;
            default:
                break;
        }
    }

    private void updateControls() {
        if (videoRecorder.isRecording()) {
            ViewAnimations.fadeOutAndHide(switchCameraButton, 200);
            ViewAnimations.fadeOutAndHide(flashButton, 200);
            countdownView.setVisibility(View.VISIBLE);
            // Each new recording restarts the display at 60 seconds, and the countdown start time
            // is taken now.
            remainingMillis = 60 * 1000;
            startCountdown(System.currentTimeMillis());
        } else {
            if (!captured) {
                ViewAnimations.fadeInWithListener(switchCameraButton, 200, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        switchCameraButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                ViewAnimations.fadeInWithListener(flashButton, 200, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        flashButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            countdownView.setVisibility(View.GONE);
        }
    }

    private void startCountdown(final long startTime) {
        if (videoRecorder.isRecording()) {
            // Reschedules itself every 100 ms and stops once isRecording turns false, so no
            // separate cancel is needed.
            TaskExecutors.mainThread().postDelayed(new Task() {
                @Override
                public void run() {
                    // The text is set before the decrement, so the display lags one tick. Starting
                    // at 60000, a tick about 100 ms later shows 1:00-style 60000 and leaves 59900.
                    countdownView.setText(TimeFormatter.formatDuration(remainingMillis));
                    remainingMillis -= (System.currentTimeMillis() - startTime);
                    if (remainingMillis < 0)
                        remainingMillis = 0;
                    // Passing the current time makes the next tick subtract only the time since
                    // this one, not since recording began.
                    startCountdown(System.currentTimeMillis());
                }
            }, 100);
        }

    }

    private void updateFlashIcon(String flashMode) {
        // Only the "torch" mode gets the lit icon, and every other mode string shows the off icon.
        if ("torch".equals(flashMode))
            flashButton.setImageResource(R.drawable.a1000_005);
        else
            flashButton.setImageResource(R.drawable.a1000_007);
    }
}
