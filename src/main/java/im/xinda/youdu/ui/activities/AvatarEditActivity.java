/*
 * Lets the user crop an existing image file for an avatar. The file named by the intent's path
 * extra is decoded on a background task, then shown on the main thread in a zoomable PhotoView
 * under a crop overlay. Confirm passes the cropped bitmap to the avatar preview. An OK result from
 * there closes this screen, while a cancel rebuilds the views with the drawable already loaded.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.TextView;

import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.ui.navigation.ActivityLauncher;

import io.togoto.imagezoomcrop.cropoverlay.CropOverlayView;
import io.togoto.imagezoomcrop.photoview.PhotoView;

import java.io.File;

public class AvatarEditActivity extends BaseActivity {

    private TextView cancelButton;
    private PhotoView photoView;

    private TextView confirmButton;
    private CropOverlayView cropOverlay;
    private String imagePath;
    /**
     * Written by the background load and read in the main-thread task it posts afterwards, and
     * again in onActivityResult to restore the view.
     */
    private BitmapDrawable avatarDrawable;

    @Override
    public boolean readIntent(Intent intent) {
        imagePath = intent.getStringExtra("path");
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.avatar_edit;
    }

    @Override
    public void applyConfig(ToolbarConfig config) {
        config.darkMode = true;
    }

    @Override
    public void initViews() {
        photoView = (PhotoView) findViewById(R.id.ivPicture);

        cropOverlay = (CropOverlayView) findViewById(R.id.overLay);
        photoView.setImageBoundsListener(() -> cropOverlay.getImageBounds());
        confirmButton = (TextView) findViewById(R.id.cropImage);
        cancelButton = (TextView) findViewById(R.id.tvCancle);
        // Passes the cropped area to the preview; this screen stays open until that screen reports
        // back.
        confirmButton.setOnClickListener(view -> {
            Bitmap cropped = photoView.getCroppedImage();
            ActivityLauncher.openAvatarPreview(this, cropped);
        });
        cancelButton.setOnClickListener(view -> finish());
    }

    @Override
    public void initData() {


        // Decoding runs on a background task; view changes happen only in the task posted to the
        // main thread afterwards.
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() {
                try {
                    ImageUtils.getImageSize(imagePath);
                    // A load failure (or a missing path) is logged and avatarDrawable stays null;
                    // the screen is then closed below.
                    Bitmap bmp = ImageUtils.loadBitmapFromUri(AvatarEditActivity.this, Uri.fromFile(new File(imagePath)));
                    if (bmp != null) {
                        avatarDrawable = new BitmapDrawable(getResources(), bmp);
                    }
                } catch (Exception e) {
                    LogUtils.error(e);
                }
                TaskExecutors.mainThread().post(new Task() {
                    @Override
                    public void run() {
                        if (avatarDrawable == null) {
                            finish();
                            return;
                        }
                        photoView.setImageDrawable(avatarDrawable);
                        // Zoom limits follow the fit scale: a fit of 0.8 gives a medium scale of
                        // 1.6 and a maximum of 2.4.
                        float scale = photoView.setMinimumScaleToFit(avatarDrawable);
                        photoView.setMediumScale(2 * scale);
                        photoView.setMaximumScale(3 * scale);
                        photoView.setScale(scale);
                    }
                });
            }
        });
    }

    @Override
    public void onPostInit() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result for request 4097 closes this screen too.
        if (requestCode == 4097 && resultCode == Activity.RESULT_OK) {
            finish();
        } else if (resultCode == Activity.RESULT_CANCELED && avatarDrawable != null && photoView != null) {
            setContentView(getLayoutId());
            initViews();
            photoView.setImageDrawable(avatarDrawable);
            float scale = photoView.setMinimumScaleToFit(avatarDrawable);
            photoView.setMediumScale(2 * scale);
            photoView.setMaximumScale(3 * scale);
            photoView.setScale(scale);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
