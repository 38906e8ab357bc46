/*
 * Links that open a route in a map app or on the map web site. Points are turned from WGS-84 into
 * GCJ-02 (the datum Chinese map services use; points outside China stay as they are) before they
 * go into a link.
 */
package im.xinda.youdu.ui.navigation;

import android.content.pm.PackageManager;
import android.net.Uri;

import im.xinda.youdu.ui.app.YouduApp;

public class MapLinkHelper {

    public static final MapLinkHelper instance = new MapLinkHelper();

    private static final String AMAP_PACKAGE = "com.autonavi.minimap";
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    /**
     * {latitude, longitude} in GCJ-02.
     */
    public double[] convertToGcj02(double latitude, double longitude) {
        if (outOfChina(latitude, longitude)) {
            return new double[]{latitude, longitude};
        }
        double dLat = transformLat(longitude - 105.0, latitude - 35.0);
        double dLng = transformLng(longitude - 105.0, latitude - 35.0);
        double radLat = latitude / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{latitude + dLat, longitude + dLng};
    }

    private static boolean outOfChina(double lat, double lng) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    public boolean isAmapInstalled() {
        try {
            YouduApp.getAppContext().getPackageManager().getPackageInfo(AMAP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the map SDK's coordinate converter is in the app.
     */
    public boolean isConverterAvailable() {
        try {
            Class.forName("com.amap.api.location.CoordinateConverter");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Route-planning link for the installed map app, GCJ-02 points.
     */
    public String buildNavigationUri(String sLat, String sLng, String sName, String dLat, String dLng, String dName,
                                     String address, String sourceApplication) {
        return "amapuri://route/plan/?sourceApplication=" + encode(sourceApplication)
                + "&slat=" + sLat + "&slon=" + sLng + "&sname=" + encode(sName)
                + "&dlat=" + dLat + "&dlon=" + dLng + "&dname=" + encode(isEmpty(dName) ? address : dName)
                + "&dev=0&t=0";
    }

    /**
     * Route page of the map web site.
     */
    public String buildWebUri(String sLat, String sLng, String sName, String dLat, String dLng, String dName,
                              String address, String appName) {
        return "https://uri.amap.com/navigation?from=" + sLng + "," + sLat + "," + encode(sName)
                + "&to=" + dLng + "," + dLat + "," + encode(isEmpty(dName) ? address : dName)
                + "&mode=car&src=" + encode(appName) + "&coordinate=gaode&callnative=0";
    }

    /**
     * Route link opened in the map app's own package.
     */
    public String buildAmapUri(String appName, String sLat, String sLng, String sName, String dLat, String dLng, String dName) {
        return "androidamap://route?sourceApplication=" + encode(appName)
                + "&slat=" + sLat + "&slon=" + sLng + "&sname=" + encode(sName)
                + "&dlat=" + dLat + "&dlon=" + dLng + "&dname=" + encode(dName)
                + "&dev=0&t=0";
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String encode(String s) {
        return s == null ? "" : Uri.encode(s);
    }
}
