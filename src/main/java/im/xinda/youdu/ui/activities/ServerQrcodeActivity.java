/*
 * Displays the server QR code image with a text summary of the saved server setting. loadData does
 * the work on the global background executor: it reads the setting with the flag true, decodes
 * Qrcode.jpg from the app files directory if the file exists, and builds the text. It then posts
 * both results to the main thread, and only that posted task touches the two views from initViews.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.LoginServerSetting;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.File;

/**
 * Shows the QR code of the login server setting, so another device can scan it on its server
 * setting screen. LoginServerSetting writes the code to FileUtils.appFilesDir/Qrcode.jpg whenever the
 * setting is saved; reading the setting with the QR flag writes it again.
 */
public class ServerQrcodeActivity extends BaseActivity {

    private ImageView qrcodeImage;
    private TextView infoText;

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_server_qrcode;
    }

    @Override
    public void configureToolbar(ToolbarConfig config) {
        config.showToolbar = true;
        config.title = ResourceUtils.getString(R.string.server_qrcode);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        qrcodeImage = (ImageView) findViewById(R.id.server_qrcode_image);
        infoText = (TextView) findViewById(R.id.server_qrcode_info_text);
    }

    @Override
    public void loadData() {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() {
                // The setting is read before the file check, so the decoded image is the file as
                // it stands after this call.
                ContactInfo setting = LoginServerSetting.getInstance().getServerSetting(true);
                File file = new File(FileUtils.appFilesDir, "Qrcode.jpg");
                // If the file is missing or cannot be decoded, the image view keeps what the
                // layout gave it, and the text is still set.
                final Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
                final String info = buildInfoText(setting);
                TaskExecutors.mainThread().post(new Task() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            qrcodeImage.setImageBitmap(bitmap);
                        }
                        infoText.setText(info);
                    }
                });
            }
        });
    }

    /**
     * Builds one "label: value" line for each non-empty field, in this order: enterprise name
     * (title), external address (name), internal address (phone), port (email). For example, title
     * "T", an empty name, phone "srv" and email "-1" give two lines, enterprise name then internal
     * address. The port is left out because "-1" counts as no port.
     */
    private String buildInfoText(ContactInfo info) {
        StringBuilder result = new StringBuilder();
        if (!StringUtils.isEmpty(info.title)) {
            result.append(ResourceUtils.getString(R.string.enterprise_name)).append(": ").append(info.title);
        }
        if (!StringUtils.isEmpty(info.name)) {
            // A newline goes only between lines, so the text never starts or ends with a break.
            if (result.length() > 0) result.append("\n");
            result.append(ResourceUtils.getString(R.string.external_address)).append(": ").append(info.name);
        }
        if (!StringUtils.isEmpty(info.phone)) {
            if (result.length() > 0) result.append("\n");
            result.append(ResourceUtils.getString(R.string.internal_address)).append(": ").append(info.phone);
        }
        if (!StringUtils.isEmpty(info.email) && !"-1".equals(info.email)) {
            if (result.length() > 0) result.append("\n");
            result.append(ResourceUtils.getString(R.string.port_str)).append(": ").append(info.email);
        }
        return result.toString();
    }
}
