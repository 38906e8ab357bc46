/*
 * Provides device identity and model helpers. It reads a MAC address from the Wi-Fi service. Two
 * identifiers are made once and then kept in Preferences under the keys first_uuid and deviceId,
 * so after the first call each getter returns the stored value instead of reading hardware or
 * generating again. A model matcher works on the trimmed Build.MODEL.
 */
package im.xinda.youdu.lib.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import im.xinda.youdu.utils.Preferences;

import java.util.UUID;

public class DeviceUtils {

    /**
     * 获取设备MAC地址
     */
    public static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    /**
     * The stored value is checked again inside the lock, so racing callers all get the same
     * UUID.
     */
    public static String getFirstUuid(Context context) {
        String uuid = Preferences.getInstance(context).getString("first_uuid");
        if (StringUtils.isEmpty(uuid)) {
            synchronized (DeviceUtils.class) {
                uuid = Preferences.getInstance(context).getString("first_uuid");
                if (StringUtils.isEmpty(uuid)) {
                    uuid = UUID.randomUUID().toString();
                    Preferences.getInstance(context).putString("first_uuid", uuid);
                }
            }
        }
        return uuid;
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        // A stored ID wins, so once one has been saved every later call returns it unchanged, even
        // if the phone-state permission is later granted or revoked.
        String deviceId = getStoredDeviceId(context);
        if (!StringUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The telephony ID is read only when the service exists and READ_PHONE_STATE is granted;
        // otherwise deviceId is null and falls through to the UUID branch.
        if (tm != null && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            deviceId = tm.getDeviceId();
        } else {
            deviceId = null;
        }
        // A null ID, an all-zero ID such as 000000000000000, or this one fixed ID is treated as
        // unusable and replaced by a random UUID.
        if (deviceId == null || deviceId.matches("0+") || deviceId.equals("004999010640000")) {
            deviceId = UUID.randomUUID().toString();
        }
        // Whichever ID was chosen, including a generated UUID, is saved here, which keeps the
        // fallback stable across later calls.
        Preferences.getInstance(context).putString("deviceId", deviceId);
        return deviceId;
    }

    public static String getStoredDeviceId(Context context) {
        return Preferences.getInstance(context).getString("deviceId");
    }

    /**
     * check whether the current device is one of the given list, using the model number
     */
    public static boolean modelContains(String... modelStrings) {
        // Case-sensitive substring test: with model "SM-G9500", modelContains("G950") is true. A
        // null or empty argument list gives false.
        boolean result = false;
        String model = getDeviceModel();
        if (modelStrings != null && model != null) {
            for (String o : modelStrings) {
                if (model.indexOf(o) != -1) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static String getDeviceModel() {
        String model = Build.MODEL;
        // A null or empty Build.MODEL becomes "", so callers never get null.
        return StringUtils.isEmpty(model) ? "" : model.trim();
    }

}
