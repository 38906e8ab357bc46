/*
 * Records a short video, using CameraRecorder for the preview and VideoRecorderController to start
 * and stop recording; the controller reports results back through the listener callbacks. The
 * recorded flag and videoPath hold the state these steps share. The record button toggles
 * recording. The retry/back button either discards a finished clip and returns to live preview,
 * cancels a recording in progress, or closes the screen. When a clip ends by completion, maximum
 * duration or maximum file size, the preview state stops the recorder and loads a thumbnail off
 * the main thread. Confirm then returns the path as the "videoPath" extra with RESULT_OK. While
 * recording, a countdown from 60 seconds is redrawn about every 100 ms.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.g.BitmapUtils;
import im.xinda.youdu.g.Navigator;
import im.xinda.youdu.g.PermissionHelper;
import im.xinda.youdu.lib.b.Executors;
import im.xinda.youdu.lib.b.Task;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.utils.AnimUtils;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.TimeFormatter;
import im.xinda.youdu.widget.CameraRecorder;
import im.xinda.youdu.widget.LoadingDialog;
import im.xinda.youdu.widget.VideoRecorderController;

public class VideoCaptureActivity extends BaseActivity implements View.OnClickListener, VideoRecorderController.RecorderListener {

    private SurfaceView previewView;
    private SurfaceHolder surfaceHolder;
    /**
     * Starts at 60,000 ms and is reset to that value each time recording starts. startTimer lowers
     * it and clamps it at 0, and the countdown text shows it.
     */
    private long remainingMillis = 60 * 1000;
    private ImageView switchCameraButton;
    private ImageView flashModeButton;
    private ImageView recordButton;
    private TextView retryButton;
    private TextView confirmButton;
    private CameraRecorder recorder;
    private VideoRecorderController recordController;
    /**
     * True from showPreviewState until retry or an error clears it; while true, onResume does not
     * restart the preview and updateControls does not bring back the camera buttons.
     */
    private boolean recorded; // 是否已经录制过视频
    private String videoPath; // 录制的视频文件路径
    private TextView timerText; // 倒计时
    private LoadingDialog progressDialog;
    private ImageView videoIconView;
    private ImageView videoImageView;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        // Keeps the screen on for as long as this window is shown; the flag is added during the
        // layout lookup, before the content view is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return R.layout.video_capture;
    }

    @Override
    public void initSetting(ActionBarSettings ret) {}

    @Override
    public void findViewIds() {
        previewView = (SurfaceView) findViewById(R.id.video_preview);
        switchCameraButton = (ImageView) findViewById(R.id.switchCamera);
        flashModeButton = (ImageView) findViewById(R.id.flashMode);
        recordButton = (ImageView) findViewById(R.id.ivRecord);
        retryButton = (TextView) findViewById(R.id.tvRetryOrBack);
        confirmButton = (TextView) findViewById(R.id.tvConfirm);
        retryButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        timerText = (TextView) findViewById(R.id.tvTitle);

        videoIconView = (ImageView) findViewById(R.id.video_icon);
        videoImageView = (ImageView) findViewById(R.id.video_img);
        // The play icon and thumbnail stay hidden until a clip exists; tapping the icon opens the
        // player with whatever videoPath holds at that moment.
        videoIconView.setVisibility(View.GONE);
        videoIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.gotoVideoPlayer(VideoCaptureActivity.this, videoPath);
            }
        });
        videoImageView.setVisibility(View.GONE);
    }

    @Override
    public void bindDataAndSetListeners() {
        surfaceHolder = previewView.getHolder();
        initRecorder();
        recordButton.setOnClickListener(this);
        flashModeButton.setOnClickListener(this);
        // Asks for the video capture permissions with request code 6 once the recorder and
        // listeners are in place.
        PermissionHelper.checkPermission(activity, PermissionHelper.VIDEO_CAPTURE_PERMISSIONS, 6);
    }

    /**
     * The recorder gets the surface holder before the controller wraps it, and this activity
     * receives all of the controller's callbacks.
     */
    private void initRecorder(){
        recorder = new CameraRecorder();
        recorder.setSurfaceHolder(surfaceHolder);
        recordController = new VideoRecorderController(recorder);
        recordController.setRecorderListener(this);
    }

    @Override
    public void setPart() {

    }

    /**
     * Maximum duration, completion and maximum file size are all handled the same way: store the
     * path, reset the record icon and enter preview state.
     */
    @Override
    public void onReachMaxDuration(String videoPath) {
        this.videoPath = videoPath;
        recordButton.setImageResource(R.drawable.a1000_013_001);
        showPreviewState();
    }

    /**
     * Clears both the path and the recorded flag, so the retry/back button will close the screen
     * or the user can record again.
     */
    @Override
    public void onEncounterError() {
        videoPath = null;
        recordButton.setImageResource(R.drawable.a1000_013_001);
        recorded = false;
    }

    @Override
    public void onComplete(String videoPath) {
        this.videoPath = videoPath;
        recordButton.setImageResource(R.drawable.a1000_013_001);
        showPreviewState();
    }

    @Override
    public void onMaxFileSizeReached(String videoPath) {
        this.videoPath = videoPath;
        recordButton.setImageResource(R.drawable.a1000_013_001);
        showPreviewState();
    }

    /**
     * A cancelled clip is deleted and preview state is not entered, so recorded stays false.
     */
    @Override
    public void onCancel(String videoPath) {
        this.videoPath = videoPath;
        recordButton.setImageResource(R.drawable.a1000_013_001);
        FileUtils.deleteFile(videoPath);
    }

    /**
     * Stopping the recorder freezes the live preview behind the thumbnail, and setting recorded
     * keeps onResume from restarting it.
     */
    void showPreviewState(){
        retryButton.setText("重拍");
        confirmButton.setVisibility(View.VISIBLE);
        recorder.stop();
        recorded = true;
        recordButton.setVisibility(View.GONE);
        videoIconView.setVisibility(View.VISIBLE);
        videoImageView.setVisibility(View.VISIBLE);
        loadThumbnail();
    }

    /**
     * Decodes the frame on the global executor and hands the bitmap to the main executor, because
     * Android views may only be changed on the main thread; videoPath is read when the background
     * task runs.
     */
    private void loadThumbnail() {
        Executors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                final Bitmap frame = BitmapUtils.getVideoFrame(videoPath);
                Executors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        videoImageView.setImageBitmap(frame);
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        recorder.stop();
        // Stops the recorder and detaches it as a surface callback while the activity is hidden;
        // onResume hands the holder back to it again.
        surfaceHolder.removeCallback(recorder);
    }

    @Override
    protected void onResume() {
        super.onResume();
        recorder.setSurfaceHolder(surfaceHolder);
        // The surface may not exist yet on the first resume, so preview starts here only if the
        // surface is valid and no clip is waiting to be confirmed.
        if (!recorded && surfaceHolder.getSurface().isValid()) {
            recorder.startPreview();
        }
    }

    /**
     * The loading dialog is dismissed before finishing so it is not left attached to a closing
     * window.
     */
    private void finishWithResult(String videoPath) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Intent data = new Intent();
        data.putExtra("videoPath", videoPath);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flashMode:
                recorder.toggleFlashMode();
                updateFlashIcon(recorder.getFlashMode());
                break;
            case R.id.switchCamera:
                recorder.switchCamera();
                break;
            case R.id.tvRetryOrBack:
                // The label and the file deletion happen before branching, whatever state the
                // screen is in; the stored path is deleted even when a recording is in progress or
                // nothing has been recorded.
                retryButton.setText("返回");
                FileUtils.deleteFile(videoPath);
                // A finished clip sends the screen back to live preview, a running recording is
                // stopped with stopRecord(false), and otherwise the screen closes.
                if (recorded) {
                    recorded = false;
                    recordButton.setImageResource(R.drawable.a1000_013_001);
                    recordButton.setVisibility(View.VISIBLE);
                    confirmButton.setVisibility(View.GONE);
                    recorder.setSurfaceHolder(surfaceHolder);
                    recorder.startPreview();
                    videoIconView.setVisibility(View.GONE);
                    videoImageView.setVisibility(View.GONE);
                } else if(recordController.isRecording()){
                    recordController.stopRecord(false);
                } else {
                    finish();
                }
                updateControls();
                break;
            case R.id.ivRecord:
                if (!recordController.isRecording()) {
                    retryButton.setText("取消");
                    recordController.startRecord();
                    recordButton.setImageResource(R.drawable.a1000_013_002);
                } else {
                    recordController.stopRecord(true);
                    recordButton.setImageResource(R.drawable.a1000_013_001);
                }
                updateControls();
                break;
            case R.id.tvConfirm:
                // Disabled so repeated taps cannot call finishWithResult again while the dialog is
                // showing.
                confirmButton.setEnabled(false);
                if (progressDialog == null) {
                    progressDialog = new LoadingDialog(this);
                }
                progressDialog.show("");
                finishWithResult(videoPath);
                break;
        }
    }

    private void updateControls() {
        // While recording, the camera buttons fade out and the countdown is reset and started.
        // After recording, the buttons fade back in only if no clip is waiting, and they are made
        // visible only when the fade ends. The timer text is hidden in both non-recording cases.
        if (recordController.isRecording()) {
            AnimUtils.setAlphaOut(switchCameraButton, 200);
            AnimUtils.setAlphaOut(flashModeButton, 200);
            timerText.setVisibility(View.VISIBLE);
            remainingMillis = 60 * 1000;
            startTimer(System.currentTimeMillis());
        } else {
            if (!recorded) {
                AnimUtils.setAlphaIn(switchCameraButton, 200, new Animation.AnimationListener() {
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
                AnimUtils.setAlphaIn(flashModeButton, 200, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        flashModeButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            timerText.setVisibility(View.GONE);
        }
    }

    /**
     * 启动或者重启倒计时
     * @param startTimeMillis
     */
    private void startTimer(final long startTimeMillis) {
        // Each tick reschedules itself with a fresh start time, so only the time since the
        // previous tick is subtracted. The text shows the value before that subtraction: the first
        // tick, about 100 ms in, shows 60,000 and then leaves about 59,900. The chain ends at the
        // first tick after the controller stops recording.
        if (recordController.isRecording()) {
            Executors.getMainExecutor().postDelayed(new Task(){
                @Override
                public void run() {
                    timerText.setText(TimeFormatter.getTimeStr(remainingMillis));
                    remainingMillis = remainingMillis - (System.currentTimeMillis() - startTimeMillis);
                    if (remainingMillis < 0L) {
                        remainingMillis = 0L;
                    }
                    startTimer(System.currentTimeMillis());
                }
            }, 100);
        }
    }

    private void updateFlashIcon(String flashMode) {
        // The torch icon is shown only for FLASH_MODE_TORCH; any other mode, including null, shows
        // the other icon.
        if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            flashModeButton.setImageResource(R.drawable.a1000_005);
        } else {
            flashModeButton.setImageResource(R.drawable.a1000_007);
        }
    }
}
