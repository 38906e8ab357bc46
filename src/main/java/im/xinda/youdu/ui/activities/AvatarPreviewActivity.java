/*
 * Shows the cropped avatar bitmap and uploads it on confirm. The bitmap is taken from BitmapHolder
 * in initData. Confirm shows a loading dialog and calls the avatar model's upload, whose outcome
 * arrives as the upload result notification handled below. Success returns RESULT_OK before
 * closing; the capture and edit screens close on an OK result for request 4097.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.ui.widget.LoadingDialog;
import im.xinda.youdu.utils.BitmapHolder;
import im.xinda.youdu.utils.CommonUiUtils;
import im.xinda.youdu.utils.ResourceUtils;

public class AvatarPreviewActivity extends BaseActivity {

    TextView confirmButton;
    TextView cancelButton;
    /**
     * Taken from BitmapHolder once in initData and kept for the upload.
     */
    Bitmap bitmap;
    LoadingDialog loadingDialog;
    private ImageView previewView;

    @Override
    public boolean readIntent(Intent intent) {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.avatar_preview;
    }

    @Override
    public void applyConfig(ToolbarConfig config) {
        config.darkMode = true;
    }

    @Override
    public void initViews() {
        CommonUiUtils.instance.setStatusBarColor(this.getWindow(), Color.BLACK, true);
        previewView = (ImageView) findViewById(R.id.ivPreview);
        confirmButton = (TextView) findViewById(R.id.confirm);
        cancelButton = (TextView) findViewById(R.id.tvCancle);
    }

    @Override
    public void initData() {
        // Created before the bitmap check so it exists whenever the result handler dismisses it.
        loadingDialog = new LoadingDialog(this);
        // The bitmap comes through a static holder; clearing it at once lets it be taken only
        // once, so a recreated screen finds none and closes.
        bitmap = BitmapHolder.bitmap;
        BitmapHolder.bitmap = null;
        if (bitmap == null) {
            finish();
            return;
        }
        previewView.setImageBitmap(bitmap);
        // Every tap shows the dialog and starts an upload of the same bitmap; the outcome comes
        // back through the notification handler below.
        confirmButton.setOnClickListener(view -> {
            loadingDialog.show(ResourceUtils.getStringResource(R.string.uploading));
            AppContext.instance.getModelManager().getAvatarModel().uploadAvatar(bitmap);
        });
        cancelButton.setOnClickListener(view -> finish());
    }

    @Override
    public void onPostInit() {
    }

    /**
     * Called for the upload result notification. Success shows a toast, returns RESULT_OK and
     * closes. Failure dismisses the dialog, shows a hint and keeps the screen open so confirm can
     * be tapped again.
     */
    @NotificationHandler(name = "NOTIFICATION_UPLOADAVATAR_RESULT")
    void onAvatarUplodaResult(boolean result) {
        loadingDialog.dismissIfShowing();
        if (result) {
            Toast.makeText(this, ResourceUtils.getStringResource(R.string.upload_successfully), Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            showHint(ResourceUtils.getStringResource(R.string.upload_failed), false);
        }
    }
}
