/*
 * Reads the running app's own PackageInfo through PackageManager. Each getter starts from a
 * fallback and asks for the package named by the context. On NameNotFoundException it logs and
 * returns that fallback, so callers get a value instead of an exception.
 */
package im.xinda.youdu.lib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import im.xinda.youdu.lib.log.LogUtils;

public class PackageUtils {

    /**
     * These fallbacks are public and non-final, so any code can change what a failed lookup
     * returns.
     */
    public static int defaultVersionCode = 1;
    public static String defaultVersionName = "";
    public static String defaultDataDir = "/data/data/im.xinda.youdu/";

    public static int getVersionCode(Context context) {
        int version = defaultVersionCode;
        PackageManager packageManager = context.getPackageManager();
        try {
            // Only versionCode is read here; the GET_META_DATA flag adds metadata to the returned
            // PackageInfo and does not change this field.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error("failed to get package version code");
        }
        return version;
    }

    public static String getVersionName(Context context) {
        String versionName = defaultVersionName;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error("failed to get package version name");
        }
        return versionName;
    }

    public static String getDataDir(Context context) {
        String dataDir = defaultDataDir;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // dataDir comes from the package's ApplicationInfo; the fallback path is used only
            // when the lookup throws.
            dataDir = packageInfo.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error("failed to get package data dir");
        }
        return dataDir;
    }
    
    public static String getPackageName(Context context) {
    	// Unlike the other getters, this fallback is a local literal, not a field.
    	// FileUtils.resolveFolderName uses the result to name the external storage folder.
    	String result = "im.xinda.youdu";
    	PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            result = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error("failed to get packageName");
        }
        return result;
    }
}
