/*
 * Takes an avatar photo through a CameraFragment, shows it zoomable under a crop overlay and
 * passes the cropped image to the avatar preview screen. bindDataAndSetListeners adds the fragment
 * and reads the device's camera list, which decides whether the switch and flash buttons appear.
 * onPictureTaken writes the picture bytes to a temporary file on the global executor, then posts
 * showPreview to the main executor, which hides the camera and shows the picture. From the preview
 * screen, request code 4097 with RESULT_OK finishes this activity; a cancel rebuilds the views and
 * restores the kept picture.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.fragment.CameraFragment;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.helper.BitmapUtils;
import im.xinda.youdu.helper.Navigator;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.lib.executor.Executors;
import im.xinda.youdu.lib.executor.Task;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.utils.BaseActivity;

import io.togoto.imagezoomcrop.cropoverlay.CropOverlayView;
import io.togoto.imagezoomcrop.photoview.PhotoView;
import io.togoto.imagezoomcrop.photoview.c;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AvatarCamera2Activity extends BaseActivity implements View.OnClickListener, CameraFragment.PictureCallback {
    private RelativeLayout previewLayout;
    private PhotoView previewView;
    private TextView cancelButton;
    private TextView titleView;
    private ImageView takePictureButton;
    private ImageView switchButton;
    private ImageView flashButton;
    private LinearLayout cameraContainer;
    private TextView cropButton;
    private CropOverlayView cropOverlay;
    /**
     * Kept so a cancelled preview can restore the same picture after the views are rebuilt in
     * onActivityResult.
     */
    private Drawable previewDrawable;

    /**
     * Set only in initCamera from the first camera, so it reflects cameraIds[0] even after
     * switching.
     */
    private boolean hasFlash;
    // cycles 2 -> 0 -> 3 -> 2 on each tap of the flash button
    private int flashMode = 2;
    CameraFragment cameraFragment;
    private String currentCameraId;
    /**
     * Filled by initCamera; the switch button toggles between its first two entries.
     */
    private String[] cameraIds;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.avatar_camera2;
    }

    @Override
    public void initSetting(ActionBarSettings actionBarSettings) {
    }

    @Override
    public void findViewIds() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        cancelButton = (TextView) findViewById(R.id.tvCancle);
        flashButton = (ImageView) findViewById(R.id.flashMode);
        takePictureButton = (ImageView) findViewById(R.id.ivTakePicture);
        previewLayout = (RelativeLayout) findViewById(R.id.ivPictureLL);
        previewView = (PhotoView) findViewById(R.id.ivPicture);
        cropOverlay = (CropOverlayView) findViewById(R.id.overLay);
        cropButton = (TextView) findViewById(R.id.cropImage);
        switchButton = (ImageView) findViewById(R.id.switchCamera);
        cameraContainer = (LinearLayout) findViewById(R.id.cameraContainer);

        // The PhotoView takes its image bounds from the crop overlay, so zoom and crop are
        // measured against the overlay's frame.
        previewView.setImageBoundsListener(new c() {
            @Override
            public Rect getImageBounds() {
                return cropOverlay.getImageBounds();
            }
        });
        cropButton.setOnClickListener(this);
        takePictureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
    }

    @Override
    public void bindDataAndSetListeners() {
        cameraFragment = new CameraFragment();
        // replace leaves one camera fragment in the container; commitAllowingStateLoss lets the
        // commit go through even after state is saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.cameraContainer, cameraFragment).commitAllowingStateLoss();
        initCamera();
    }
    private void initCamera() {
        CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraIds = cm.getCameraIdList();
            // The first id is the starting camera; the switch button is only made visible when a
            // second id exists.
            currentCameraId = cameraIds[0];
            if(cameraIds.length > 1){
                switchButton.setVisibility(View.VISIBLE);
            }
            CameraCharacteristics cc = cm.getCameraCharacteristics(currentCameraId);
            Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // A missing FLASH_INFO_AVAILABLE value counts as no flash.
            hasFlash = flash == null ? false : flash;
            if (hasFlash) {
                flashButton.setVisibility(View.VISIBLE);
            } else {
                flashButton.setVisibility(View.GONE);
            }
        } catch (CameraAccessException e) {
            // On an access error the trace is printed and the button visibility is left as the
            // layout set it.
            e.printStackTrace();
        }
    }
    private void showPreview(String filePath) {
        // Disables capture and swaps the camera area for the preview, hiding switch and flash.
        takePictureButton.setEnabled(false);
        titleView.setVisibility(View.VISIBLE);
        switchButton.setVisibility(View.GONE);
        flashButton.setVisibility(View.GONE);
        previewLayout.setVisibility(View.VISIBLE);
        cameraContainer.setVisibility(View.GONE);
        Bitmap bitmap = BitmapUtils.getBitmap(this, Uri.fromFile(new File(filePath)));
        // Pictures taken while the current camera id is "1" are turned 180 degrees before display.
        if(currentCameraId.equals("1")){
            bitmap = BitmapUtils.changeBitmap(bitmap, 180);
        }
        previewDrawable = new BitmapDrawable(getResources(), bitmap);
        // Zoom levels derive from the fit scale, e.g. a fit of 0.5 gives medium 1.0 and maximum
        // 1.5, and the view starts at the fit.
        float minScale = previewView.setMinimumScaleToFit(previewDrawable);
        previewView.setMediumScale(minScale * 2);
        previewView.setMaximumScale(minScale * 3);
        previewView.setScale(minScale);
        previewView.setImageBitmap(bitmap);
        cropButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void setPart() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cropImage:
                cropAndPreview();
                break;
            case R.id.ivTakePicture:
                cameraFragment.takePicture(this);
                break;
            case R.id.tvCancle:
                finish();
                break;
            case R.id.flashMode: 
                if (flashMode == 2) {
                    flashMode = 0;
                } else if (flashMode == 0) {
                    flashMode = 3;
                } else if (flashMode == 3) {
                    flashMode = 2;
                }
                // The new mode is applied at once; with no flash it only changes the stored value.
                applyFlashMode(flashMode);
                break;
            case R.id.switchCamera:
                // Toggles between the first two camera ids and tells the fragment to reopen with
                // the chosen one.
                if(currentCameraId.equals(cameraIds[0])){
                    currentCameraId = cameraIds[1];
                    cameraFragment.setCameraId(cameraIds[1]);
                } else {
                    currentCameraId = cameraIds[0];
                    cameraFragment.setCameraId(cameraIds[0]);
                }
                break;
        }
    }

    private void applyFlashMode(int mode) {
        if (hasFlash) {
            // The same number goes to setAFMode and picks the matching button icon.
            cameraFragment.setAFMode(mode);
            if (mode == 2) {
                flashButton.setImageResource(R.drawable.a1000_006);
            } else if (mode == 0) {
                flashButton.setImageResource(R.drawable.a1000_007);
            } else if (mode == 3) {
                flashButton.setImageResource(R.drawable.a1000_005);
            }

        }
    }

    @Override
    public void onPictureTaken(final byte[] data) {
        // Hashing and file writing run on the global executor, away from the main thread.
        Executors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                // the file name is derived from the picture's content
                String md5 = CipherHttp.FileIdFromBinary(data);
                // The temporary directory is created first so the write does not fail on a missing
                // folder.
                String dir = ModelManager.getModelMgr().getDataManager().getFileDirectory(FileUtils.PathType.Tmp);
                FileUtils.mkdirs(dir);
                // Same picture bytes give the same path, so an earlier file with that name is
                // overwritten.
                final String filePath = FileUtils.combineFilePath(dir, md5);
                FileOutputStream out = null;
                try {
                    // A failed write is logged and no preview is posted.
                    out = new FileOutputStream(filePath);
                    out.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // showPreview touches views, so it goes back to the main executor.
                Executors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                         showPreview(filePath);
                    }
                });
            }
        });

    }

    private void cropAndPreview() {
        // The cropped bitmap comes from the PhotoView's current zoom and position.
        Navigator.gotoAvatarPreview(this, previewView.getCroppedImage());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 4097 && resultCode == RESULT_OK){
            // The avatar was accepted in the preview, so this screen closes too.
            finish();
        } else if(resultCode == RESULT_CANCELED){
            // Any cancel, whatever its request code, rebuilds the content view and rebinds views
            // and listeners, which replaces the earlier view objects.
            setContentView(getContentViewId());
            findViewIds();
            // With a kept picture, the rebuilt views are put back into preview state with the
            // fit-based zoom levels of showPreview.
            if(previewDrawable != null&&previewView != null){
                takePictureButton.setEnabled(false);
                previewLayout.setVisibility(View.VISIBLE);
                cameraContainer.setVisibility(View.GONE);
                cropButton.setVisibility(View.VISIBLE);
                takePictureButton.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                flashButton.setVisibility(View.GONE);
                switchButton.setVisibility(View.GONE);
                previewView.setVisibility(View.VISIBLE);
                previewView.setImageDrawable(previewDrawable);
                float minScale = previewView.setMinimumScaleToFit(previewDrawable);
                previewView.setMediumScale(minScale * 2);
                previewView.setMaximumScale(minScale * 3);
                previewView.setScale(minScale);
            }
        }
    }

}
