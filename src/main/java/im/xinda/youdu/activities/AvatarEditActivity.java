/*
 * Shows an image from the path in the Intent's "path" extra in a zoomable PhotoView under a crop
 * overlay, so that a region can be cropped for an avatar. The image is decoded on the global
 * executor and set on the view on the main executor; if nothing decodes, the screen closes. Crop
 * sends the cropped bitmap to the avatar preview screen and cancel closes. RESULT_OK for request
 * 4097 also closes this screen, and a cancelled return with a loaded image rebuilds the layout and
 * shows the kept drawable again.
 */
package im.xinda.youdu.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.helper.Navigator;
import im.xinda.youdu.helper.BitmapUtils;
import im.xinda.youdu.lib.task.Executors;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.log.Logger;
import im.xinda.youdu.utils.BaseActivity;

import io.togoto.imagezoomcrop.cropoverlay.CropOverlayView;
import io.togoto.imagezoomcrop.photoview.PhotoView;
import io.togoto.imagezoomcrop.photoview.c;

import java.io.File;

/**
 * 图像裁剪
 * */
public class AvatarEditActivity extends BaseActivity {

    private PhotoView photoView;
    private CropOverlayView cropOverlay;
    private TextView cropButton, cancelButton;
    /**
     * Read from the Intent in handleIntent and decoded by the task in bindDataAndSetListeners.
     */
    private String imagePath;
    /**
     * Written on the background thread and read on the main thread; null means no image was
     * decoded.
     */
    private BitmapDrawable pictureDrawable;

    @Override
    public boolean handleIntent(Intent intent) {

        // A missing extra leaves this null; new File(null) then throws in the decode task, the
        // exception is logged, and the screen closes.
        imagePath = intent.getStringExtra("path");

        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.avatar_edit;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.withDefaultBackButton = true;
    }

    @Override
    public void findViewIds() {
        photoView = (PhotoView) findViewById(R.id.ivPicture);
        cropOverlay = (CropOverlayView) findViewById(R.id.overLay);

        // PhotoView gets its image bounds from the crop overlay, so zoom and pan match the visible
        // crop window.
        photoView.setImageBoundsListener(new c() {
            @Override
            public Rect getImageBounds() {
                return cropOverlay.getImageBounds();
            }
        });

        cropButton = (TextView) findViewById(R.id.cropImage);
        cancelButton = (TextView) findViewById(R.id.tvCancle);

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cropped region is taken from PhotoView and handed to Navigator to open the
                // preview screen.
                Bitmap b = photoView.getCroppedImage();
                Navigator.gotoAvatarPreview(AvatarEditActivity.this, b);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void bindDataAndSetListeners() {
        Executors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                BitmapUtils.getImageWidthAndHeight(imagePath);
                // A decode failure is only logged. pictureDrawable then stays null, and the
                // main-thread task closes this screen instead of showing it.
                try {
                    Bitmap bitmap = BitmapUtils.getBitmap(AvatarEditActivity.this, Uri.fromFile(new File(imagePath)));
                    if (bitmap != null) {
                        pictureDrawable = new BitmapDrawable(getResources(), bitmap);
                    }
                }catch (Exception e){
                    Logger.error(e);
                }
                Executors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        if (pictureDrawable == null) {
                            finish();
                            return;
                        }
                        photoView.setImageDrawable(pictureDrawable);
                        /**  PhotoView 缩放和居中显示 */
                        float min = photoView.setMinimumScaleToFit(pictureDrawable);
                        // Medium and maximum zoom are 2 and 3 times the fit scale; with a fit
                        // scale of 0.4 they are 0.8 and 1.2.
                        photoView.setMediumScale(2.0F * min);
                        photoView.setMaximumScale(3.0F * min);
                        photoView.setScale(min);
                    }
                });
            }
        });

    }

    @Override
    public void setPart() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4097 && resultCode == Activity.RESULT_OK) {
            finish();
        } else if (resultCode == Activity.RESULT_CANCELED && pictureDrawable != null && photoView != null) {
            // New views come from the reset layout, so findViewIds must rebind the fields, the
            // listeners and the bounds listener before the drawable is set.
            setContentView(getContentViewId());
            findViewIds();
            photoView.setImageDrawable(pictureDrawable);
            /**  PhotoView 缩放和居中显示 */
            float min = photoView.setMinimumScaleToFit(pictureDrawable);
            photoView.setMediumScale(2.0F * min);
            photoView.setMaximumScale(3.0F * min);
            photoView.setScale(min);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
