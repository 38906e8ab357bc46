/*
 * Shows the cropped avatar in two image views and uploads it through the avatar model when it is
 * confirmed. The bitmap is taken from BitmapHolder.croppedBitmap instead of the Intent; if none is
 * there, the screen closes. Confirm shows a loading dialog, and the handler for the upload-result
 * notification dismisses it. On success it sets RESULT_OK and finishes, and the capture and edit
 * screens close themselves on RESULT_OK for request 4097. On failure it shows a hint and stays
 * open.
 */
package im.xinda.youdu.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.BitmapHolder;
import im.xinda.youdu.widget.LoadingDialog;

/**
 * 预览头像图片
 * */
public class AvatarPreviewActivity  extends BaseActivity {

    private ImageView previewImage;
    private ImageView rtxPreviewImage;
    TextView confirmButton ;
    TextView cancelButton;
    /**
     * The bitmap taken from BitmapHolder; the confirm listener uploads it.
     */
    Bitmap avatarBitmap;
    LoadingDialog progressDialog;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.avatar_preview;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.withDefaultBackButton = true;
    }

    @Override
    public void findViewIds() {
        previewImage = (ImageView) findViewById(R.id.ivPreview);
        rtxPreviewImage = (ImageView) findViewById(R.id.ivPreviewRtx);
        confirmButton = (TextView) findViewById(R.id.confirm);
        cancelButton = (TextView) findViewById(R.id.tvCancle);

    }

    @Override
    public void bindDataAndSetListeners() {
        progressDialog = new LoadingDialog(this);
        // The cropped image is passed through a static holder rather than the Intent. It is taken
        // once and cleared so the static field does not keep the bitmap alive; a recreated
        // activity then finds null and closes.
        avatarBitmap = BitmapHolder.croppedBitmap;
        //设置完成后，清空bitmap
        BitmapHolder.croppedBitmap = null;
        if (avatarBitmap == null) {
            finish();
            return;
        }
        // The same bitmap is set in both preview views.
        previewImage.setImageBitmap(avatarBitmap);
        rtxPreviewImage.setImageBitmap(avatarBitmap);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up until the upload-result handler dismisses it.
                progressDialog.show("上传中");
                ModelManager.getModelMgr().getAvatarModel().uploadAvatar(avatarBitmap);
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
    public void setPart() {

    }

    /**
     * Bound by the annotation to the notification name above; the flag says whether the upload
     * succeeded.
     */
    @NotificationHandler(name = "NOTIFICATION_UPLOADAVATAR_RESULT")
    void onAvatarUplodaResult(boolean success){
        progressDialog.dismiss();
        if (success) {
            Toast.makeText(AvatarPreviewActivity.this,"上传成功",Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_OK);
            finish();
        }else {
            // On failure the screen stays open with its bitmap, so confirm can be tapped again.
            showHint("上传失败", false);
        }
    }

}
