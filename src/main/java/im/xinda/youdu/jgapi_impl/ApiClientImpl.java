/*
 * Supplies the app's version name and code, the OS release, the locale id, the device id and the
 * device naming to the ApiClient base type. Each value is read from Android build fields or the
 * app context on every call, with nothing cached.
 */
package im.xinda.youdu.jgapi_impl;

import android.os.Build;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.jgapi.ApiClient;
import im.xinda.youdu.lib.utils.DeviceUtils;
import im.xinda.youdu.lib.utils.PackageUtils;
import im.xinda.youdu.utils.ResourceUtils;

public final class ApiClientImpl extends ApiClient {

    public static final String XIAOMI = "xiaomi";
    public static final String HUAWEI = "huawei";
    public static final String MEIZU = "meizu";
    public static final String OPPO = "oppo";
    public static final String VIVO = "vivo";
    public static final String SAMSUNG = "samsung";

    @Override
    public String Version() {
        return PackageUtils.getVersionName(AppContext.instance.getContext());
    }

    @Override
    public String OsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public int VersionNumber() {
        return PackageUtils.getVersionCode(AppContext.instance.getContext());
    }

    @Override
    public String Lcid() {
        return ResourceUtils.getLocaleId();
    }

    @Override
    public String DeviceId() {
        return DeviceUtils.getDeviceId(AppContext.instance.getContext());
    }

    @Override
    public int DeviceType() {
        String manufacturer = Build.MANUFACTURER;
        // Compares the manufacturer case-insensitively against the first three constants in order,
        // returning 9, 10 or 11. Any other manufacturer falls through to 3.
        if(HUAWEI.equalsIgnoreCase(manufacturer))
            return 9;
        else if(XIAOMI.equalsIgnoreCase(manufacturer))
            return 10;
        else if(MEIZU.equalsIgnoreCase(manufacturer))
        {
            return 11;
        }
        return 3;
    }

    @Override
    public String DeviceName() {
        // Upper-cases both parts and joins them with a hyphen, so manufacturer "abc" and model
        // "x1" give "ABC-X1".
        return Build.MANUFACTURER.toUpperCase() + "-" +Build.MODEL.toUpperCase();
    }

    @Override
    public String LabelName() {
        return Build.MODEL;
    }
}
