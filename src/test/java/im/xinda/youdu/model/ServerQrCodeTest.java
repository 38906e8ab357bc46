package im.xinda.youdu.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.activities.CaptureQrcodeActivity;
import im.xinda.youdu.ui.activities.ServerSettingActivity;

/** The server-setting QR code the app writes is read back by the app's own QR decoder and its scanner. */
@RunWith(RobolectricTestRunner.class)
public class ServerQrCodeTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    @Test
    public void savedServerSettingQrCodeDecodesToTheSetting() {
        // ImageUtils.saveBitmap writes only while external storage is mounted, as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ContactInfo carries the setting: avatarUrl holds the buin, name the host, email the port
        // and title the org, as the decoded JSON below confirms.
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

    /** A scanned server code whose payload is not Base64 is reported as invalid, not thrown. */
    @Test
    public void serverCodeWithBadBase64IsReportedInvalid() {
        // first of the returned pair is the status; 1 is the invalid result, so the call returns
        // rather than throwing on the bad Base64.
        assertEquals(Integer.valueOf(1), AppContext.instance.getModelManager().getServerModel()
                .checkServer("youdu_server://not*base64!", true).first);
    }

    /** The server setting screen's scan of another device's server code, confirmed, sets the server. */
    @Test
    public void scannedServerCodeConfirmedOnTheServerSettingScreenSetsTheServer() throws Exception {
        // Resetting empties the setting, so the fields checked at the end can only have come from
        // the scan.
        LoginServerSetting.getInstance().reset();
        ActivityController<ServerSettingActivity> setting = Robolectric.buildActivity(ServerSettingActivity.class).setup();
        setting.get().findViewById(R.id.server_setting_scan_button).performClick();
        // The intent the scan button started is reused to build the capture screen, so that screen
        // gets the same extras.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<CaptureQrcodeActivity> capture = Robolectric.buildActivity(CaptureQrcodeActivity.class, scan).setup();

        Camera camera = ((CompoundBarcodeView) capture.get().findViewById(R.id.barcodeView)).getBarcodeView()
                .getCameraInstance().getCameraManager().getCamera();
        // The QR matrix is drawn at the preview size, so each module pixel maps to one luminance
        // byte of the frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String server = "{\"buin\":100001,\"org\":\"standin\",\"host\":\"10.0.0.7\",\"port\":7080}";
        BitMatrix code = new QRCodeWriter().encode("youdu_server://" + Base64.encodeToString(server.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
                BarcodeFormat.QR_CODE, size.width, size.height);
        // An NV21 frame holds width times height luminance bytes, then half as many chroma bytes;
        // a 640x480 preview needs 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 leaves the chroma neutral; the luminance bytes are then overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            // Dark modules become luminance 0 and light ones 255, giving the decoder full
            // contrast.
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks dialog_one in the latest dialog, the confirmation shown after the scan, which
        // must finish the capture screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_one).performClick();
        assertTrue(capture.get().isFinishing());

        capture.pause().stop().destroy();
        // The setting screen is paused and resumed, as it is when the scanner closes, before its
        // fields are read.
        setting.pause().resume();
        assertEquals("10.0.0.7", ((EditText) setting.get().findViewById(R.id.server_setting_server_edit)).getText().toString());
        assertEquals("7080", ((EditText) setting.get().findViewById(R.id.server_setting_port_edit)).getText().toString());
        setting.pause().stop().destroy();
    }
}
