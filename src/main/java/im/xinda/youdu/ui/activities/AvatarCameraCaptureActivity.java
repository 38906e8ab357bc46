/*
 * Shows a live camera preview for taking an avatar photo, then turns the same screen into a crop
 * view of the shot. A shutter tap hands the picture bytes to a background task that writes them to
 * the temporary directory. It then posts showCapturedImage back to the main thread, which sets
 * inCropMode, swaps the views through updateViewState and loads the rotated bitmap into the
 * zoomable PhotoView. The inCropMode flag decides which views show and whether the preview runs,
 * so back and cancel leave crop mode before they close anything. Flash mode and camera facing are
 * kept in fields and pushed to the open camera.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.CommonUiUtils;

import io.togoto.imagezoomcrop.cropoverlay.CropOverlayView;
import io.togoto.imagezoomcrop.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AvatarCameraCaptureActivity extends BaseActivity implements View.OnClickListener {

    private CameraPreview cameraPreview;
    private ImageView takePictureButton;
    private TextView titleView;
    private PhotoView photoView;
    private TextView cropButton;
    private RelativeLayout cameraContainer;
    private CropOverlayView cropOverlay;
    /**
     * Holds the rotated capture only so PhotoView can compute its fit-to-view scale; the image
     * itself is set as a bitmap.
     */
    private Drawable previewDrawable;
    private TextView cancelButton;
    /**
     * Last flash mode written to the camera, one of auto, on or off once set, and reapplied when
     * switching back to the rear camera.
     */
    private String flashMode;
    private ImageView flashButton;
    private ImageView switchCameraButton;
    /**
     * Parameters last read from the open camera; setFlashMode rereads them on each call before
     * changing the flash mode.
     */
    private Camera.Parameters cameraParameters;
    /**
     * Facing of the camera currently requested. It also picks the rotation applied to a capture,
     * so it must match the camera that took the shot.
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * True while the captured shot is shown for cropping; updateViewState and onResume read it to
     * decide which views show and whether the preview runs.
     */
    private boolean inCropMode = false;
    private RelativeLayout pictureLayout;

    @Override
    public boolean readIntent(Intent intent) {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.avatar_camera_capture;
    }


    @Override
    public void applyConfig(ToolbarConfig config) {
    }

    @Override
    public void initViews() {
        CommonUiUtils.instance.setStatusBarColor(this.getWindow(), Color.BLACK, true);

        titleView = (TextView) findViewById(R.id.tvTitle);
        takePictureButton = (ImageView) findViewById(R.id.ivTakePicture);
        cameraPreview = (CameraPreview) findViewById(R.id.cameraView);

        photoView = (PhotoView) findViewById(R.id.ivPicture);
        cameraContainer = (RelativeLayout) findViewById(R.id.cameraContainer);
        cropButton = (TextView) findViewById(R.id.cropImage);
        cropOverlay = (CropOverlayView) findViewById(R.id.overLay);
        cancelButton = (TextView) findViewById(R.id.tvCancle);
        flashButton = (ImageView) findViewById(R.id.flashMode);
        switchCameraButton = (ImageView) findViewById(R.id.switchCamera);
        pictureLayout = (RelativeLayout) findViewById(R.id.ivPictureLL);
        takePictureButton.setOnClickListener(this);
        cropButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        // PhotoView gets the crop overlay's image bounds from this callback each time it asks, so
        // it follows the overlay's current frame.
        photoView.setImageBoundsListener(() -> cropOverlay.getImageBounds());
    }

    @Override
    public void initData() {
        // Opens the preview first; the flash call that follows may find the camera not yet open
        // and then retries on its own.
        cameraPreview.resume();
        setFlashMode("auto");
        // The switch button is only made visible when the device reports more than one camera; it
        // is not hidden here otherwise.
        if (Camera.getNumberOfCameras() > 1) {
            switchCameraButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Writes a flash mode to the open camera and shows its icon. Only the first argument is used;
     * with none, the camera's current mode is kept. Any value other than auto, on or off falls
     * back to auto, so torch, for example, ends as auto with the auto icon. While the camera is
     * not open it retries every 500 ms, and stops once the screen is finishing or has no camera
     * instance.
     */
    private void setFlashMode(final String... modes) {
        if (isFinishing() || cameraPreview.getCameraInstance() == null) return;
        Camera camera = cameraPreview.getCameraInstance().getCameraManager().getCamera();
        if (camera == null) {
            // The camera is not open yet; try again shortly.
            TaskExecutors.mainThread().postDelayed(new Task() {
                @Override
                protected void run() throws Exception {
                    setFlashMode(modes);
                }
            }, 500L);
            return;
        }

        cameraParameters = cameraPreview.getCameraInstance().getCameraManager().getCamera().getParameters();

        String newFlashMode = modes != null && modes.length > 0 ? modes[0] : cameraParameters.getFlashMode();

        switch (newFlashMode) {
            case "auto":
                newFlashMode = "auto";
                flashButton.setImageResource(R.drawable.a1000_006);
                break;
            case "on":
                newFlashMode = "on";
                flashButton.setImageResource(R.drawable.a1000_005);
                break;
            case "off":
                newFlashMode = "off";
                flashButton.setImageResource(R.drawable.a1000_007);
                break;
            default:
                newFlashMode = "auto";
                flashButton.setImageResource(R.drawable.a1000_006);
                break;
        }
        // The mode is set on the copy that was read and then written back as a whole; changing the
        // copy without setParameters would not reach the camera.
        cameraParameters.setFlashMode(newFlashMode);
        flashMode = newFlashMode;

        cameraPreview.getCameraInstance().getCameraManager().getCamera().setParameters(cameraParameters);
    }

    @Override
    public void onPostInit() {
    }



    @Override
    protected void onResume() {
        super.onResume();
        // In crop mode the preview stays paused, since the camera views are hidden;
        // updateViewState resumes it on leaving crop mode.
        if (!inCropMode) {
            cameraPreview.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paused in both modes so the camera is closed while the screen is not in front.
        cameraPreview.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first leaves crop mode and returns to the camera; only outside crop mode does it
        // close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (exitCropMode()) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for request 4097 closes this screen; other results leave the capture
        // or crop view as it was.
        if (requestCode == 4097 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.flashMode:

                // Cycles auto -> off -> on -> auto. flashMode is null until setFlashMode first
                // finds an open camera, so the tap is ignored until then.
                if (flashMode == null) {
                    break;
                }
                switch (flashMode) {
                    case "auto":
                        flashMode = "off";
                        break;
                    case "on":
                        flashMode = "auto";
                        break;
                    case "off":
                        flashMode = "on";
                        break;

                }

                // Applies the new mode and its icon; the guard above means the camera had been
                // found at least once.
                setFlashMode(flashMode);
                break;
            case R.id.tvCancle:
                // Cancel, labelled go back in crop mode, returns to the camera there and closes
                // the screen otherwise.
                if (!exitCropMode()) {
                    finish();
                }
                break;
            case R.id.switchCamera:
                // The preview is paused before its settings change and resumed afterwards, so the
                // camera reopens with the new id; back turns to front and front to back.
                cameraPreview.pause();

                CameraSettings currentSetting = cameraPreview.getCameraSettings();
                this.cameraFacing = this.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                currentSetting.setRequestedCameraId(cameraFacing);
                cameraPreview.setCameraSettings(currentSetting);
                cameraPreview.resume();
                // The front camera gets no flash control. Returning to the rear camera reapplies
                // the saved flash mode, since the reopened camera starts with its own parameters.
                if (this.cameraFacing != Camera.CameraInfo.CAMERA_FACING_BACK) {
                    flashButton.setVisibility(View.GONE);
                } else {
                    flashButton.setVisibility(View.VISIBLE);
                    setFlashMode(flashMode);
                }
                break;
            case R.id.cropImage:
                // The cropped bitmap from PhotoView is handed to the avatar preview; an OK result
                // from there closes this screen (see onActivityResult).
                Bitmap cropped = photoView.getCroppedImage();
                // Release the drawing cache before opening the preview.
                photoView.destroyDrawingCache();
                ActivityLauncher.openAvatarPreview(this, cropped);
                break;
            case R.id.ivTakePicture:
                // Ignored while no camera is open, for instance right after a switch or before the
                // first open.
                if (cameraPreview.getCameraInstance() == null || cameraPreview.getCameraInstance().getCameraManager().getCamera() == null) {
                    break;
                }
                // Disabled until the file is written. A write failure enables it again, while
                // success leaves it to updateViewState, which keeps it off in crop mode and
                // enables it on leaving.
                takePictureButton.setEnabled(false);
                cameraPreview.getCameraInstance().getCameraManager().getCamera().takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(final byte[] data, Camera camera) {

                        // The picture bytes are written on a background task so file I/O stays off
                        // the main thread; the callback itself only posts that task.
                        TaskExecutors.global().post(new Task() {
                            @Override
                            public void run() {
                                // The file is named by an id computed from the picture bytes and
                                // placed in the temporary directory, which is created first if
                                // missing.
                                String id = CipherHttp.FileIdFromBinary(data);
                                String tmpPath = AppContext.instance.getDataManager().getPath(FileUtils.PathType.Tmp);
                                FileUtils.ensureDirectory(tmpPath);
                                final String path = FileUtils.joinPath(tmpPath, id);
                                FileOutputStream fos = null;

                                try {
                                    fos = new FileOutputStream(path);
                                    fos.write(data);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    TaskExecutors.mainThread().post(new Task() {
                                        @Override
                                        public void run() {
                                            takePictureButton.setEnabled(true);
                                        }
                                    });
                                    return;
                                } finally {
                                    if (fos != null) {
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Views may only change on the main thread, so the crop view is
                                // shown from there.
                                TaskExecutors.mainThread().post(new Task() {
                                    @Override
                                    public void run() {
                                        showCapturedImage(path);
                                    }
                                });

                            }
                        });

                    }
                });

                break;
        }
    }

    /**
     * Switches every view between the camera layout and the crop layout from inCropMode alone.
     * Calling it after any change of that flag keeps the views, the cancel label and the preview's
     * running state in step.
     */
    private void updateViewState() {
        takePictureButton.setEnabled(!inCropMode);
        pictureLayout.setVisibility(inCropMode ? View.VISIBLE : View.GONE);
        cropButton.setVisibility(inCropMode ? View.VISIBLE : View.GONE);
        titleView.setVisibility(inCropMode ? View.VISIBLE : View.GONE);
        cameraContainer.setVisibility(inCropMode ? View.GONE : View.VISIBLE);
        takePictureButton.setVisibility(inCropMode ? View.GONE : View.VISIBLE);
        flashButton.setVisibility(inCropMode ? View.GONE : View.VISIBLE);
        switchCameraButton.setVisibility(inCropMode ? View.GONE : View.VISIBLE);
        cancelButton.setText(ResourceUtils.getStringResource(inCropMode ? R.string.goback : R.string.cancel));

        // Pausing in crop mode frees the camera while the still image is shown; leaving crop mode
        // resumes it, which is how the preview returns after go back.
        if (inCropMode) {
            cameraPreview.pause();
        } else {
            cameraPreview.resume();
        }
    }

    /**
     * Enters crop mode before decoding, so the camera is paused and the crop views are visible
     * while the bitmap loads on the main thread.
     */
    private void showCapturedImage(String path) {
        this.inCropMode = true;
        updateViewState();
        final Bitmap send = ImageUtils.loadBitmapFromUri(this, Uri.fromFile(new File(path)));

        // The rotation depends on which camera took the picture.
        Bitmap send2;
        // Back camera shots are turned 90 degrees and front camera shots 270 degrees.
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            send2 = ImageUtils.rotateBitmap(send, 90);
        } else {
            send2 = ImageUtils.rotateBitmap(send, 270);
        }

        previewDrawable = new BitmapDrawable(getResources(), send2);
        // Zoom limits are multiples of the fit scale: with a fit scale of 0.5 the medium scale is
        // 1.0 and the maximum 1.5, and the image starts fitted.
        float scale = photoView.setMinimumScaleToFit(previewDrawable);
        photoView.setMediumScale(2 * scale);
        photoView.setMaximumScale(3 * scale);
        photoView.setScale(scale);
        photoView.setImageBitmap(send2);
    }

    /**
     * Returns true when it left crop mode, so callers know the key press or tap was used; false
     * means the caller should close the screen.
     */
    private boolean exitCropMode() {
        if (inCropMode) {
            this.inCropMode = false;
            updateViewState();
            return true;
        }
        return false;
    }
}
