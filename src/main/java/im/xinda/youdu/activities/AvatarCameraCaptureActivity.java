/*
 * Takes one photo for an avatar with a CameraPreview, saves the JPEG bytes to a temp file on a
 * background executor, then swaps the live camera view for a zoomable PhotoView under a crop
 * overlay. The crop button sends the cropped bitmap on to the avatar preview screen.
 * pictureDrawable is the shared state between the capture path, onResume and onActivityResult:
 * once it is set, the camera stays closed, and a cancelled return rebuilds the layout and shows
 * the picture again. Flash and camera switching act on the open camera, and setting the flash is
 * retried until that camera exists.
 */
package im.xinda.youdu.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.helper.Navigator;
import im.xinda.youdu.helper.BitmapUtils;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.lib.task.Executors;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.utils.BaseActivity;

import io.togoto.imagezoomcrop.cropoverlay.CropOverlayView;
import io.togoto.imagezoomcrop.photoview.PhotoView;
import io.togoto.imagezoomcrop.photoview.c;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AvatarCameraCaptureActivity extends BaseActivity implements View.OnClickListener {

    private CameraPreview cameraPreview;
    private ImageView takePictureButton;
    private PhotoView photoView;
    private RelativeLayout cameraContainer,pictureContainer;
    private TextView cropButton, cancelButton,titleView;
    private CropOverlayView cropOverlay;
    /**
     * Parameters last read from the open camera in applyFlashMode, changed there and written back
     * to the same camera.
     */
    private Camera.Parameters cameraParameters;
    /**
     * Current flash mode string; onClick cycles it through "auto", "off" and "on", and
     * applyFlashMode can also take it from the camera.
     */
    private String flashMode;
    private ImageView flashModeButton;
    private ImageView switchCameraButton;
    /**
     * Null until showPicture runs; once set, onResume leaves the camera closed and a cancelled
     * return shows this picture again.
     */
    private Drawable pictureDrawable;

    //是否是前置摄像头
    private int cameraId = 0;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.avatar_camera_capture;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {

    }

    @Override
    public void findViewIds() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        takePictureButton = (ImageView) findViewById(R.id.ivTakePicture);
        cameraPreview = (CameraPreview)findViewById(R.id.cameraView);
        photoView = (PhotoView) findViewById(R.id.ivPicture);
        cameraContainer = (RelativeLayout) findViewById(R.id.cameraContainer);
        cropButton = (TextView) findViewById(R.id.cropImage);
        cropOverlay = (CropOverlayView) findViewById(R.id.overLay);
        cancelButton = (TextView) findViewById(R.id.tvCancle);
        flashModeButton = (ImageView) findViewById(R.id.flashMode);
        switchCameraButton = (ImageView) findViewById(R.id.switchCamera);
        pictureContainer = (RelativeLayout) findViewById(R.id.ivPictureLL);

        takePictureButton.setOnClickListener(this);
        cropButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        flashModeButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);

        // PhotoView gets its image bounds from the crop overlay, so zoom and pan are measured
        // against the visible crop window.
        photoView.setImageBoundsListener(new c() {
            @Override
            public Rect getImageBounds() {
                return cropOverlay.getImageBounds();
            }
        });
    }

    @Override
    public void bindDataAndSetListeners() {
        // Opens the camera preview; applyFlashMode below retries by itself if the camera is not
        // open yet.
        cameraPreview.resume();
        applyFlashMode("auto");

        // The switch button is made visible only when the device reports more than one camera.
        if (Camera.getNumberOfCameras() > 1){
            switchCameraButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Uses the first non-null argument as the mode, or with none keeps the camera's current mode,
     * then sets the icon and writes the mode to the camera. If no camera instance exists it does
     * nothing. If the instance exists but its camera is not open, it reposts itself every 500 ms
     * with the same arguments until the camera opens. Example: applyFlashMode() on a camera
     * already set to "on" shows the on icon and writes "on" back.
     */
    private void applyFlashMode(final String...flashModes){
        if (cameraPreview.getCameraInstance() != null) {
            if (cameraPreview.getCameraInstance().getCameraManager().getCamera() == null) {
                // camera not opened yet, retry later
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyFlashMode(flashModes);
                    }
                }, 500);
            } else {
                // Parameters are read fresh each time, so the camera's other settings are kept
                // when they are written back below.
                cameraParameters = cameraPreview.getCameraInstance().getCameraManager().getCamera().getParameters();
                // 设置相机的闪光灯模式
                //auto
                //off
                //on
                if (flashModes != null && flashModes.length > 0 && flashModes[0] != null) {
                    flashMode = flashModes[0];
                }else {
                    flashMode = cameraParameters.getFlashMode();
                }

                // "off" and "on" each get their own icon; any other value, "auto" included, gets
                // the third icon.
                if (flashMode.equals("off")) {
                    flashModeButton.setImageResource(R.drawable.a1000_007);
                } else if (flashMode.equals("on")) {
                    flashModeButton.setImageResource(R.drawable.a1000_005);
                } else  {
                    flashModeButton.setImageResource(R.drawable.a1000_006);
                }
                cameraParameters.setFlashMode(flashMode);
                cameraPreview.getCameraInstance().getCameraManager().getCamera().setParameters(cameraParameters);
            }
        }
    }

    @Override
    public void setPart() {

    }

    @Override
    protected void onResume() {
            super.onResume();
        // The camera released in onPause opens again unless a captured picture is shown.
        if (pictureDrawable == null) {
            cameraPreview.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground; onResume reopens it only
        // while no picture is shown.
        cameraPreview.pause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK for request 4097 closes this screen as well.
        if (requestCode == 4097 && resultCode == Activity.RESULT_OK) {
            finish();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Setting the content view again creates new view objects, so findViewIds must run to
            // rebind the fields and attach the listeners to them.
            setContentView(getContentViewId());
            findViewIds();
            // With no picture taken yet, only the fresh camera layout is shown; onResume then
            // reopens the camera.
            if (pictureDrawable != null && photoView != null) {

                // Same view state that showPicture sets, rebuilt on the new views from the kept
                // drawable instead of decoding the file again.
                takePictureButton.setEnabled(false);
                pictureContainer.setVisibility(View.VISIBLE);
                cameraContainer.setVisibility(View.GONE);
                cropButton.setVisibility(View.VISIBLE);
                takePictureButton.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                flashModeButton.setVisibility(View.GONE);
                switchCameraButton.setVisibility(View.GONE);
                photoView.setImageDrawable(pictureDrawable);
                // Scale limits are the fit scale times 1, 2 and 3; with a fit scale of 0.5 the
                // picture starts at 0.5, with medium 1.0 and maximum 1.5.
                float min = photoView.setMinimumScaleToFit(pictureDrawable);
                photoView.setMediumScale(2.0F * min);
                photoView.setMaximumScale(3.0F * min);
                photoView.setScale(min);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flashMode:
                // Steps auto, then off, then on, then back to auto; any other value is left as it
                // is and applied again.
                if(flashMode == "auto"){
                    flashMode = "off";
                }else if(flashMode == "off"){
                    flashMode = "on";
                }else if(flashMode == "on"){
                    flashMode = "auto";
                }
                applyFlashMode(flashMode);
                break;
            case R.id.switchCamera:
                // The preview is paused so the camera closes, and resume then opens the camera id
                // set in the settings.
                cameraPreview.pause();
                CameraSettings cameraSettings = cameraPreview.getCameraSettings();
                // Toggles between camera ids 1 and 0, starting from 0.
                if (cameraId == 1) {
                    cameraSettings.setRequestedCameraId(0);
                    cameraId =0;
                }else {
                    cameraSettings.setRequestedCameraId(1);
                    cameraId =1;
                }
                cameraPreview.setCameraSettings(cameraSettings);
                cameraPreview.resume();
                break;
            case R.id.tvCancle:
                finish();
                break;
            case R.id.ivTakePicture:
                // With no open camera the tap is ignored and the button stays enabled.
                if (cameraPreview.getCameraInstance() == null || cameraPreview.getCameraInstance().getCameraManager().getCamera() == null) {
                    break;
                }
                // Disabled so a second tap cannot start another capture; it is enabled again only
                // when writing the file fails.
                takePictureButton.setEnabled(false);
                // Camera.takePicture takes shutter, raw and JPEG callbacks in that order; only the
                // third, the JPEG data, is used.
                cameraPreview.getCameraInstance().getCameraManager().getCamera().takePicture(new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                    }
                }, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {

                    }
                }, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(final byte[] data, Camera camera) {
                        // File work runs on the global executor rather than the camera callback
                        // thread.
                        Executors.getGlobalExecutor().post(new Task() {
                            @Override
                            public void run() {
                                // The temp file is named after CipherHttp.FileIdFromBinary of the
                                // image bytes.
                                String fileId = CipherHttp.FileIdFromBinary(data);

                                String tmpFolder = ModelManager.getModelMgr().getDataManager().getFileDirectory(FileUtils.PathType.Tmp);
                                // Creates the temp folder if needed before the file is opened in
                                // it.
                                FileUtils.mkdirs(tmpFolder);

                                final String filePath = FileUtils.combineFilePath(tmpFolder, fileId);

                                FileOutputStream outStream = null;
                                try {
                                    outStream = new FileOutputStream(filePath);
                                    outStream.write(data);
                                } catch (IOException e) {
                                    // On a write failure no picture is shown and capture is
                                    // allowed again.
                                    e.printStackTrace();
                                    Executors.getMainExecutor().post(new Task() {
                                        @Override
                                        public void run() {
                                            takePictureButton.setEnabled(true);
                                        }
                                    });
                                    return;
                                } finally {
                                    // The finally block also runs after the return in the catch,
                                    // so the stream is closed on both paths.
                                    if (outStream != null) {
                                        try {
                                            outStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // View changes are posted to the main executor, since this task
                                // runs off the UI thread.
                                Executors.getMainExecutor().post(new Task() {
                                    @Override
                                    public void run() {

                                        showPicture(filePath);
                                    }
                                });
                            }
                        });
                    }
                });
                break;

            case R.id.cropImage:
                // The crop is taken from PhotoView and passed to Navigator, which opens the
                // preview screen with the bitmap.
                Bitmap b = photoView.getCroppedImage();
                Navigator.gotoAvatarPreview(AvatarCameraCaptureActivity.this, b);
                break;

        }
    }

    /**
     * 图片显示
     *
     * @param filePath 图片本地存储路径
     */
    private void showPicture(String filePath) {
        // The camera is closed while the picture is shown; only the capture button is disabled,
        // the rest of the controls are hidden.
        cameraPreview.pause();
        takePictureButton.setEnabled(false);
        pictureContainer.setVisibility(View.VISIBLE);
        cameraContainer.setVisibility(View.GONE);
        cropButton.setVisibility(View.VISIBLE);
        takePictureButton.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        flashModeButton.setVisibility(View.GONE);
        switchCameraButton.setVisibility(View.GONE);

        // The saved file is decoded back into a bitmap rather than decoding the byte array in
        // memory.
        Bitmap bitmap = BitmapUtils.getBitmap(this, Uri.fromFile(new File(filePath)));
        Bitmap newBitmap = null;
        // changeBitmap is given 90 for camera 0 and 270 for camera 1.
        if (cameraId == 0) {
            newBitmap = BitmapUtils.changeBitmap(bitmap, 90);
        }else {
            newBitmap = BitmapUtils.changeBitmap(bitmap, 270);
        }

        // Kept in the field so onResume knows a picture is shown and onActivityResult can show it
        // again.
        pictureDrawable = new BitmapDrawable(getResources(), newBitmap);
        // The bitmap is set before the scales, from the same rotated bitmap that pictureDrawable
        // wraps, so the re-show path in onActivityResult displays the same image.
        photoView.setImageBitmap(newBitmap);
        // The fit scale is measured from the drawable; medium and maximum scale are set to 2 and 3
        // times that value.
        float min = photoView.setMinimumScaleToFit(pictureDrawable);
        photoView.setMediumScale(2.0F * min);
        photoView.setMaximumScale(3.0F * min);

        photoView.setScale(min);
    }

}
