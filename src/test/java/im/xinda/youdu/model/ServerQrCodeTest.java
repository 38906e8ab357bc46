package im.xinda.youdu.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.nio.charset.StandardCharsets;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import im.xinda.youdu.BackgroundCrashRule;

import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.lib.utils.FileUtils;

/** The server-setting QR code the app writes is read back by the app's own QR decoder. */
@RunWith(RobolectricTestRunner.class)
public class ServerQrCodeTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    @Test
    public void savedServerSettingQrCodeDecodesToTheSetting() {
        // ImageUtils.saveBitmap writes only while external storage is mounted, as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContactInfo setting = new ContactInfo();
        setting.avatarUrl = "100001";
        setting.name = "127.0.0.1";
        setting.phone = "";
        setting.email = "7080";
        setting.title = "standin";
        LoginServerSetting.getInstance().saveServerSetting(setting);

        File qr = new File(FileUtils.appFilesDir, "Qrcode.jpg");
        assertTrue("no QR file at " + qr, qr.isFile());
        String text = QrCodeModel.decodeQrCode(qr.getAbsolutePath());
        assertNotNull("QR code not readable", text);
        assertTrue(text, text.startsWith("youdu_server://"));
        String json = new String(Base64.decode(text.substring("youdu_server://".length()), Base64.NO_WRAP),
                StandardCharsets.UTF_8);
        JSONObject o = JSONObject.parseObject(json);
        assertEquals(100001, o.getIntValue("buin"));
        assertEquals("127.0.0.1", o.getString("host"));
        assertEquals(7080, o.getIntValue("port"));
        assertEquals("standin", o.getString("org"));
    }
}
