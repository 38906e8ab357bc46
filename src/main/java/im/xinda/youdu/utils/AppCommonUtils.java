package im.xinda.youdu.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeAddress;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.CommonConfig;
import im.xinda.youdu.item.MatchResultInfo;
import im.xinda.youdu.item.UiSimpleUserInfo;
import im.xinda.youdu.item.MemberItem;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.UserState;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.PackageUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ApiClient2;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.model.UserStateModel;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.segment.AudioSegment;
import im.xinda.youdu.segment.FileSegment;
import im.xinda.youdu.segment.ImageSegment;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.segment.MsgSegmentBase.ContentType;
import im.xinda.youdu.segment.VideoSegment;
import im.xinda.youdu.storage.AccountInfo2;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 通用工具方法
public class AppCommonUtils {
    /**
     * 根据手机的分辨率将dp的单位转成px(像素)
     */
    public static int dpToPx(Context context, float dpValue) {
        // Adding 0.5f before the int cast rounds to the nearest pixel for non-negative input, e.g.
        // 3dp at density 1.5 gives 4.5 + 0.5 = 5 instead of truncating to 4.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率将px(像素)的单位转成dp
     */
    public static int pxToDp(Context context, float pxValue) {
        // Same rounding in reverse, e.g. 5px at density 1.5 gives 3.33 + 0.5 = 3.83, cast to 3.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int pxToSp(Context context, float pxValue) {
        // scaledDensity includes the user's font size setting, so sp results differ from dp
        // results whenever that setting is not the default.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    public static int spToPx(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Context context){
        // Display.getWidth is deprecated, which is why the warning is suppressed; the value is the
        // default display's width in pixels.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Context context){
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }

    public static boolean showSoftInput(Context context,View v){
        InputMethodManager imm = (InputMethodManager) context.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly; the return value is the
        // input method manager's answer on whether the request was handled.
        return imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    public static boolean hideSoftInput(Context context,View v){
        InputMethodManager imm = (InputMethodManager) context.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of v, so v must be attached to a window; flag 0 hides with no
        // extra condition.
        return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Focus is made available in touch mode before requesting it, because requestFocus fails on
     * views that are not focusable in touch mode.
     */
    public static void focusView(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.requestFocusFromTouch();
    }

    /**
     * @param size 文件大小
     * @return 文件大小描述
     */
    public static String formatFileSize(int size){
        // Steps by 1024 with no space before the unit. Example: 1536 gives 1536/1024 = 1.5,
        // formatted "1.5K". In the M and G branches the value is first divided by 1024 with
        // integer division, so the sub-KB remainder is dropped. Negative sizes are clamped to 0
        // and print "0B".
        String []units={"B","K","M","G"};
        int sz=Math.max(0, size);
        DecimalFormat df=new DecimalFormat("0.##");
        String strSize;
        if(sz<1024){
            strSize= sz + units[0];
        }
        else if(sz/1024<1024){
            strSize= df.format(sz/1024.)+units[1];
        }
        else {
            sz=sz/1024;
            if(sz/1024<1024)
                strSize= df.format(sz/1024.)+units[2];
            else {
                sz=sz/1024;
                strSize= df.format(sz/1024.)+units[3];
            }
        }
        return strSize;
    }

    /**
     * Unlike the int overload, adds a space and two-letter unit, shows one decimal for KB and MB
     * and two for GB. In the GB branch both divisions before the last are integer divisions, e.g.
     * 1,610,612,736 bytes gives _size 1,572,864, then 1536, then 1536/1024 = "1.5 GB".
     */
    public static String formatFileSize(long size) {
        String fileSize;
        if (size < 1024) {
            fileSize = size + " B";
        } else {
            if (size / 1024 < 1024) {
                fileSize = new DecimalFormat("0.#").format((double) size / 1024) + " KB";
            } else {
                long _size = size / 1024;
                if (_size / 1024 < 1024) {
                    fileSize = new DecimalFormat("0.#").format((double) _size / 1024) + " MB";
                } else {
                    fileSize = new DecimalFormat("0.##").format((double) (_size / 1024) / 1024) + " GB";
                }
            }
        }
        return fileSize;
    }

    /**
     * Produces minutes:seconds with no hour field, so 45 gives "0:45" and 3725 gives "62:05".
     */
    public static String formatDuration(int durationSeconds){
        String duration;
        if(durationSeconds < 60){//小于1分钟
            duration = String.format("0:%02d", durationSeconds );
        }else{
            duration = String.format("%d:%02d", durationSeconds / 60, durationSeconds % 60);
        }
        return duration;
    }

    /**
     * The context must be an Activity or the cast throws; the top of the window's visible display
     * frame is taken as the status bar height.
     */
    public static int getStatusBarHeight(Context context) {
        Rect outRect = new Rect();
        ((Activity) context).getWindow().getDecorView()  .getWindowVisibleDisplayFrame(outRect);
        return outRect.top;
    }

    /**
     * Only the process whose name equals the package name counts, so other processes of the same
     * app never make this true; a null process list yields false.
     */
    public static boolean isAppInForeground() {
        Context context = AppContext.instance.getContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isKeyguardLocked() {
        Context context = AppContext.instance.getContext();
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the lock screen restricts input.
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * 字符串是否只由空格、换行符和回车符组成
     */
    public static boolean isBlank(String str) {
        // Only space, '\n' and '\r' count as blank (tabs do not); an empty string returns true and
        // null throws.
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != ' ' && str.charAt(i) != '\n' && str.charAt(i) != '\r') {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否为wifi网络？
     *
     * @param context
     * @return
     */
    public static boolean isWifiConnected(Context context) {
        // Requires Wi-Fi to be enabled and a non-zero IP address on the current connection; a
        // missing WifiManager or null connection info gives false. The application context is used
        // to obtain the service.
        boolean isWiFi = false;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
            if (wifiManager.isWifiEnabled() && ipAddress != 0) {
                isWiFi = true;
            } else {
                isWiFi = false;
            }
        }
        return isWiFi;
    }

    /**
     * 判断两个Date是否是同一天
     *
     * @param date1
     * @param date2
     * @return
     */
    public static boolean isSameDay(Date date1, Date date2) {
        // Compares era, year and day of year in the default time zone and locale calendar; either
        // date being null gives false.
        if (date1 != null && date2 != null) {
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(date1);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(date2);
            boolean sameDay = cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
                    && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                    && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
            return sameDay;
        }
        return false;
    }

    /**
     * Four lazy tables keyed by ContentType value, built on the first call of getUploadPath or
     * getDownloadPath for the matching rca flag and never rebuilt.
     */
    private static SparseArray<String> uploadPathCache = null;

    private static SparseArray<String> rcaUploadPathCache = null;

    private static SparseArray<String> downloadPathCache = null;

    private static SparseArray<String> rcaDownloadPathCache = null;

    /**
     * The rca table holds four content types and the plain table six, where APP_IMG and APP_FILE
     * reuse the image and file upload paths. A type absent from the chosen table makes
     * SparseArray.get return null, replacing the initial "".
     */
    public static String getUploadPath(boolean useRca, ContentType contentType) {
        String uploadUrl = "";
        if (useRca) {
            if (rcaUploadPathCache == null) {
                rcaUploadPathCache = new SparseArray<String>();
                rcaUploadPathCache.put(ContentType.AUDIO.getValue(), "/v3/api/jgfile/rca.upload.audio");
                rcaUploadPathCache.put(ContentType.FILE.getValue(), "/v3/api/jgfile/rca.upload.file");
                rcaUploadPathCache.put(ContentType.IMAGE.getValue(), "/v3/api/jgfile/rca.upload.img");
                rcaUploadPathCache.put(ContentType.VIDEO.getValue(), "/v3/api/jgfile/rca.upload.video");
            }
            uploadUrl = rcaUploadPathCache.get(contentType.getValue());
        } else {
            if (uploadPathCache == null) {
                uploadPathCache = new SparseArray<String>();
                uploadPathCache.put(ContentType.AUDIO.getValue(), "/v3/api/jgfile/upload.audio");
                uploadPathCache.put(ContentType.FILE.getValue(), "/v3/api/jgfile/upload.file");
                uploadPathCache.put(ContentType.IMAGE.getValue(), "/v3/api/jgfile/upload.original.image");
                uploadPathCache.put(ContentType.VIDEO.getValue(), "/v3/api/jgfile/upload.video");

                uploadPathCache.put(ContentType.APP_IMG.getValue(), "/v3/api/jgfile/upload.original.image");
                uploadPathCache.put(ContentType.APP_FILE.getValue(), "/v3/api/jgfile/upload.file");
            }
            uploadUrl = uploadPathCache.get(contentType.getValue());
        }
        return uploadUrl;
    }

    /**
     * AUDIO, FILE and IMAGE map to their own search providers; every other content type, VIDEO
     * included, falls back to the file search.
     */
    public static YDURL.UrlProvider getSearchType(ContentType contentType) {
        int channel = contentType.getValue();
        if (channel == ContentType.AUDIO.getValue()) {
            return YDURL.Search.Audio;
        } else if (channel == ContentType.FILE.getValue()) {
            return YDURL.Search.File;
        } else if (channel == ContentType.IMAGE.getValue()) {
            return YDURL.Search.Image;
        }

        return YDURL.Search.File;
    }

    /**
     * In the plain table audio and file share one generic download path; images use the
     * original-image path, the same one getImagePath returns for type 2. Types not in the table
     * return null.
     */
    public static String getDownloadPath(boolean useRca, ContentType contentType) {
        String downloadUrl = "";

        if (useRca) {
            if (rcaDownloadPathCache == null) {
                rcaDownloadPathCache = new SparseArray<String>();

                rcaDownloadPathCache.put(ContentType.AUDIO.getValue(), "/v3/api/jgfile/rca.download.audio");
                rcaDownloadPathCache.put(ContentType.FILE.getValue(), "/v3/api/jgfile/rca.download.file");
                rcaDownloadPathCache.put(ContentType.IMAGE.getValue(), "/v3/api/jgfile/rca.download.img.ori");
                rcaDownloadPathCache.put(ContentType.VIDEO.getValue(), "/v3/api/jgfile/rca.download.video");
            }
            downloadUrl = rcaDownloadPathCache.get(contentType.getValue());

        } else {
            if (downloadPathCache == null) {
                downloadPathCache = new SparseArray<String>();

                downloadPathCache.put(ContentType.AUDIO.getValue(), "/v3/api/jgfile/download");
                downloadPathCache.put(ContentType.FILE.getValue(), "/v3/api/jgfile/download");
                downloadPathCache.put(ContentType.IMAGE.getValue(), "/v3/api/jgfile/download.original.image");
                downloadPathCache.put(ContentType.VIDEO.getValue(), "/v3/api/jgfile/download.video");
            }
            downloadUrl = downloadPathCache.get(contentType.getValue());
        }
        return downloadUrl;
    }

    /**
     * Type 0 selects the preview path, 1 the resized path and 2 the original path, each with an
     * rca and a plain variant; any other type returns "".
     */
    public static String getImagePath(boolean useRca, int imageType) {
        String imagePath = "";
        switch (imageType) {
            case 0:
                imagePath = useRca ? "/v3/api/jgfile/rca.download.img.pre" : "/v3/api/jgfile/download.preview.image";
                break;
            case 1:
                imagePath = useRca ? "/v3/api/jgfile/rca.download.img.res" : "/v3/api/jgfile/download.resize.image";
                break;
            case 2:
                imagePath = useRca ? "/v3/api/jgfile/rca.download.img.ori" : "/v3/api/jgfile/download.original.image";
                break;
            default:
                break;
        }


        return imagePath;
    }

    /**
     * 返回用户目录
     */
    public static String getUserDirectory(AccountInfo2 accountInfo) {
        // A missing account is an error here rather than a null path, so callers must have an
        // account before asking for its directory.
        if (accountInfo == null) {
            throw new IllegalStateException("accountInfo is null");
        }

        // E.g. buin 7 and user id 42 give "/buin_7_user_42/", which is then joined under the
        // database directory.
        String path = String.format("/buin_%d_user_%d/", accountInfo.getBuin(), accountInfo.getUserId());
        return FileUtils.joinPath(FileUtils.youduDbDir, path);
    }

    /**
     * File segments keep their own file name and get a "(n)" suffix when it is taken; image, audio
     * and video segments are named by segment id plus the extension of their name. Any other
     * content type returns null and creates no directory.
     */
    public static String getSegmentFilePath(Map<FileUtils.PathType, String> paths, MsgSegmentBase segment) {
        String destPath = null;
        String fileName, ext, pathName;
        switch (segment.getContentType()) {
            case QINIUFILE:
            case FILE:
                // Only the last component of the sender's file name is used, so the result always
                // sits directly in the File folder.
                fileName = lastPathSegment(((FileSegment) segment).getName());
                destPath = getAvailableFileName(paths.get(FileUtils.PathType.File), fileName, 0);
                break;
            case IMAGE:
                pathName = ((ImageSegment) segment).getId();
                ext = FileUtils.getExtension(((ImageSegment) segment).getName());
                destPath = paths.get(FileUtils.PathType.Image) + "/" + lastPathSegment(pathName + ext);
                break;
            case AUDIO:
                pathName = ((AudioSegment) segment).getId();
                ext = FileUtils.getExtension(((AudioSegment) segment).getName());
                destPath = paths.get(FileUtils.PathType.Audio) + "/" + lastPathSegment(pathName + ext);
                break;
            case VIDEO:
                pathName = ((VideoSegment) segment).getId();
                ext = FileUtils.getExtension(((VideoSegment) segment).getName());
                destPath = paths.get(FileUtils.PathType.Video) + "/" + lastPathSegment(pathName + ext);
                break;
            default:
                break;
        }
        // The parent directory is created before returning so callers can write to the path at
        // once.
        if (destPath != null) {
            FileUtils.ensureParentDirectory(destPath);
        }
        return destPath;
    }

    /**
     * Returns the text after the last '/', e.g. "a/b/c.txt" gives "c.txt", "a/" gives "" and a
     * name without '/' is returned whole; null stays null.
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        int index = name.lastIndexOf('/');
        return index == -1 ? name : name.substring(index + 1);
    }

    /**
     * 获取编译版本名称
     *
     * @param context
     * @return
     */
    public static String getBuildFlavor(Context context) {
        // Three known package names map to "public" or "internal"; any other package name is
        // returned unchanged as the flavor.
        String pkgName = PackageUtils.getPackageName(context);
        if ("im.xinda.youdu".equals(pkgName)) {
            return "public";
        } else if ("im.xinda.youdu.internal".equals(pkgName)
                || "im.xinda.youdu.internal.debug".equals(pkgName)) {
            return "internal";
        }
        return pkgName;
    }

    /**
     * 获取构建flavor属于公版
     *
     * @param context
     * @return
     */
    public static boolean isPublicBuild(Context context) {
        // True for the main package and the ".internal" package, but not for ".internal.debug",
        // which getBuildFlavor still reports as internal.
        String pkgName = PackageUtils.getPackageName(context);
        return "im.xinda.youdu".equals(pkgName)
                || "im.xinda.youdu.internal".equals(pkgName);
    }

    /**
     * 获取构建flavor属于定制
     *
     * @param context
     * @return
     */
    public static boolean isCustomBuild(Context context) {
        // True exactly when the package is none of the three names getBuildFlavor recognizes.
        String pkgName = PackageUtils.getPackageName(context);
        if ("im.xinda.youdu".equals(pkgName)) {
            return false;
        }else if ("im.xinda.youdu.internal".equals(pkgName) || "im.xinda.youdu.internal.debug".equals(pkgName)) {
            return false;
        }

        return true;
    }

    public static boolean isInternalBuild(Context context) {
        // A suffix test, so any package ending in ".internal" or ".internal.debug" qualifies; a
        // null package name throws.
        String pkgName = PackageUtils.getPackageName(context);
        return pkgName.endsWith(".internal") || pkgName.endsWith(".internal.debug");
    }

    /**
     * 获取指定路径下可用的文件名
     */
    public static String getAvailableFileName(String path, String fileName, int index) {
        // Splits at the last dot and tries "name(index)ext" until no such file exists, recursing
        // once per existing copy. Example: with report.pdf and report(1).pdf present, index 0 and
        // 1 are taken and report(2).pdf is returned. A name with no dot gets an empty extension;
        // ".bashrc" splits into name "" and extension ".bashrc".
        int indexOfExt = fileName.lastIndexOf(".");
        String name = fileName.substring(0, indexOfExt == -1 ? fileName.length() : indexOfExt);
        String ext = indexOfExt == -1 ? "" : fileName.substring(indexOfExt, fileName.length());
        String suffix = index == 0 ? "" : String.format("(%d)", index);
        String pathName = FileUtils.joinPath(path, name + suffix + ext);
        File f = new File(pathName);
        if (!f.exists()) {
            return pathName;
        } else {
            return getAvailableFileName(path, fileName, index + 1);
        }
    }

    /**
     * Dashes are turned into '0' before the digit test, so "12-3" passes; the length must be under
     * 5, an empty string fails through isDigitsOnly, and null throws.
     */
    public static boolean isShortNumeric(String str) {
        if (str.length() < 5 && isDigitsOnly(str.replace("-", "0"))) {
            return true;
        }
        return false;
    }

    /**
     * Only ASCII '0' to '9' are accepted; null and empty strings return false.
     */
    public static boolean isDigitsOnly(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) < '0' || str.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty string returns true, null returns false.
     */
    public static boolean isAllAsterisks(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != '*') {
                return false;
            }
        }
        return true;
    }

    /**
     * Width budget in getStringWidth units for the two-argument highlightText, derived once from
     * the screen width in sp and then kept for the life of the process.
     */
    private static Integer maxTextUnits;

    /**
     * Computes the cached budget on first use from the application context, then delegates with
     * it.
     */
    public static SpannableStringBuilder highlightText(String content, Pair<Integer, Integer> pair) {
        if (maxTextUnits == null) {
            maxTextUnits = (int) (pxToSp(AppContext.instance.getContext(), AppCommonUtils.getScreenWidth(AppContext.instance.getContext()))/9.119f);
        }
        return highlightText(content, pair, maxTextUnits.intValue());
    }

    public static SpannableStringBuilder highlightText(String content, Pair<Integer, Integer> pair, int maxTextUnits) {
        // Highlights in the font_blue color resource.
        int color = ContextCompat.getColor(AppContext.instance.getContext(), ResourceIds.ColorRes.font_blue);
        return ellipsizeWithHighlight(content, pair, maxTextUnits, color);
    }

    /**
     * Encodes one character in gb2312: a single byte counts as width 1 and any other result as 2,
     * so "a" is 1 and a Chinese character is 2; an encoding failure counts 0.
     */
    private static int getGbCharWidth(String s) {
        try {
            byte[] len = s.getBytes("gb2312");
            if (len.length < 2 && len.length > 0) {
                return 1;
            } else {
                return 2;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sums per-character widths, e.g. "ab" plus one Chinese character gives 1 + 1 + 2 = 4; empty
     * input gives 0.
     */
    public static int getStringWidth(String s) {
        if(!StringUtils.isEmpty(s)){
            int total = 0;
            for(int i = 0; i < s.length(); i++){
                total += getGbCharWidth(s.substring(i, i + 1));
            }
            return total;
        } else {
            return 0;
        }
    }

    /**
     * Shows a window of content around the [first, second) highlight range, growing it until its
     * width reaches maxTextUnits, marks cut ends with "..", and colors the original range at its
     * shifted position. The highlight itself is always kept whole, even when wider than the
     * budget.
     */
    public static SpannableStringBuilder ellipsizeWithHighlight(String content, Pair<Integer, Integer> pair, int maxTextUnits, int highlightColour) {
        int start = pair.first;
        int end = pair.second;

        StringBuilder builder = new StringBuilder();
        int highlightUnits = getStringWidth(content.substring(start, end));
        int unitsCount = highlightUnits;
        //首先确定高亮位置前后的省略位置
        for (int i = 0; unitsCount < maxTextUnits && (start > 0 || end < content.length()); i++) {
            if (i % 2 == 0 && end < content.length()) {
                unitsCount += getGbCharWidth(content.substring(end, end + 1));
                end++;
            }
            if (i % 2 == 1 && start > 0) {
                start--;
                unitsCount += getGbCharWidth(content.substring(start, start + 1));
            }
        }

        //加上左省略号后，若右侧已接近末尾，则右移起点以补偿省略号占用的长度
        if (start > 0) {
            builder.append("..");
            // When the window ends at the last character or one before it, start moves right by
            // end + 2 - length (2 or 1 characters), so the leading ".." takes the room of the
            // dropped characters.
            if (highlightUnits < maxTextUnits && end + 1 >= content.length()) {
                start = start + end + 2 - content.length();
            }
        }

        //截取主要内容部分
        builder.append(content.substring(start, end));
        // The two prefix dots shift every shown index right by 2, so lowering start by 2 makes the
        // subtraction below map original indices to displayed ones. In the trace above start 3
        // becomes 1, so the range (4,6) becomes (3,5) inside "..3456..", which covers "45".
        if (start > 0) start -= 2;

        if (end < content.length()) {
            builder.append("..");
        }

        //计算view高亮部分起始点的位置
        int highlightEnd = pair.second - start;
        int highlightStart = pair.first - start;

        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(builder);
        // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of the highlight uncolored.
        ssBuilder.setSpan(new ForegroundColorSpan(highlightColour), highlightStart, highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssBuilder;
    }

    /**
     * 检查用户输入名是否为字母或数字
     *
     * @param userName 用户名
     * @return 是否为字母或数字
     */
    public static boolean isAlphanumeric(String userName){
        //判断是否字母和数字
        boolean isAplhanumeric =false;
        // Accepts only ASCII letters and digits; an empty string returns true and null returns
        // false.
        if (userName != null) {
            for (int i = 0; i < userName.length(); i++) {
                char c = userName.charAt(i);
                if (!(c >= 'a' && c <= 'z'||c>='A' && c<='Z'||c>='0'&&c<='9')) {
                    return isAplhanumeric;
                }
            }
            isAplhanumeric = true;
        }
        return isAplhanumeric;
    }

    /**
     * 消除一个arraylist中重复的数据
     *
     * @param arlList 输出不重复数据的ArrayList
     * @param <T>     ArrayList中object的类型
     */
    public static <T> void removeDuplicates(List<T> arlList) {
        // Compares each element with later ones and removes every later equal element for each i.
        // Elements must be non-null because equals is called on them.
        for (int i = 0; i < arlList.size(); i++) {
            // Walking j downward means removing at j never shifts an index that is still to be
            // visited, and the first occurrence of each value keeps its position.
            for (int j = arlList.size() - 1; j > i; j--) {
                if (arlList.get(i).equals(arlList.get(j))) {
                    arlList.remove(j);
                }
            }
        }
    }

    /**
     * URL添加拼接devtype信息
     *
     * @param url
     * @return
     */
    public static String addDevTypeParam(String url) {
        // Appends unconditionally; addDevTypeIfAbsent below is the variant that checks first.
        return AppCommonUtils.appendQueryParam(url, "devtype", "android");
    }

    /**
     * 若URL无devtype拼接终端信息信息
     *
     * @param url
     * @return
     */
    public static String addDevTypeIfAbsent(String url) {
        // Any occurrence of the text anywhere in the URL counts as present, including inside
        // another parameter's value.
        if (!url.contains("devtype=android")) {
            url = AppCommonUtils.appendQueryParam(url, "devtype", "android");
        }
        return url;
    }

    /**
     * 默认使用utf-8编码
     *
     * @param value
     * @return
     */
    public static String urlEncodeUtf8(String value) {
        // Null or empty input returns "" without encoding. The value is form-encoded, so a space
        // becomes '+', e.g. "a b&c" gives "a+b%26c"; an exception is logged and "" returned.
        String encodeValue = "";
        try {
            if (value != null && ! value.equals("")) {
                encodeValue = URLEncoder.encode(new String(value.getBytes(),"UTF-8"), "UTF-8");
            }
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return encodeValue;
    }

    /**
     * 查找URL中token占位符的起止位置，找不到时返回null
     */
    public static Pair<Integer, Integer> findTokenPlaceholder(String url) {
        for (String token : new String[]{"$token$", "%24token%24"}) {
            int index = StringUtils.indexOf(url, token);
            if (index != -1) {
                return new Pair<>(index, token.length() + index);
            }
        }
        return null;
    }

    /**
     * URL拼接参数，参数值使用utf-8编码
     */
    public static String appendQueryParam(String url, String key, String value) {
        // Only the value is encoded, not the key. A null URL returns the bare "key=value"; a
        // trailing '&' is reused; a '?' anywhere adds '&'; otherwise '?' starts the query, e.g.
        // "a?b=1" gives "a?b=1&devtype=android".
        String param = key + "=" + urlEncodeUtf8(value);
        if (url == null) {
            return param;
        }
        if (url.endsWith("&")) {
            return url + param;
        } else if (url.contains("?")) {
            return url + "&" + param;
        }
        return url + "?" + param;
    }

    /**
     * 计算str在tv中的长度大小
     *
     * @param tv  需计算字串的TextView
     * @param str 记录字串的字符串
     * @return str在tv中的长度大小(像素)
     */
    public static float measureTextWidth(TextView tv, String str) {
        // Measures with the TextView's own paint, so its current text size and typeface determine
        // the pixel width.
        return tv.getPaint().measureText(str);
    }

    /**
     * Queries activities for an intent that names only the package, so the answer is whether that
     * package exposes any activity the intent resolves to.
     */
    public static boolean isAppAvailable(Context context, String packageName){
        Intent intent = new Intent();
        intent.setPackage(packageName);
        List resolveInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        if (resolveInfo.size() >0){
            return true;
        }
        return false;
    }

    /**
     * 查看手机当前是否处于联网状态
     *
     * @return
     */
    public static boolean isNetworkConnected() {
        // Only the mobile and Wi-Fi network types are checked; any other transport is not counted
        // as connected.
        Context context = AppContext.instance.getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return (mobileNetInfo != null && mobileNetInfo.isConnected()) || (wifiNetInfo != null && wifiNetInfo.isConnected());
    }

    /**
     * 查看手机当前是否处于移动网络连接状态
     *
     * @return
     */
    public static boolean isMobileNetworkConnected() {
        // Reports only the mobile network type; a missing ConnectivityManager gives false.
        Context context = AppContext.instance.getContext();
        boolean mobileNetInfo = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            mobileNetInfo = mobileNetwork != null && mobileNetwork.isConnected();
        }
        return mobileNetInfo;
    }

    /**
     * 查看是否为最新版本
     */
    public static boolean isLatestVersion(Context context, UpgradeInfo upgradeInfo) {
        // A null context, missing upgrade info, an upgrade flagged as not needed or an empty
        // server version are all treated as already latest, which suppresses any upgrade prompt.
        if (context == null) {
            LogUtils.logError("is latest context isnull");
            return true;
        }
        if (upgradeInfo == null || !upgradeInfo.isNeedUpgrade() || StringUtils.isEmpty(upgradeInfo.getVersionName())) {
            return true;
        }
        boolean isLatest = true;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // compareVersion(local, server) of 0 or 1 means the installed build is equal or newer,
            // e.g. "2.1.0" against "2.2" gives -1, so false; if the package lookup fails the
            // result stays true.
            int versionCode = compareVersion(packageInfo.versionName, upgradeInfo.getVersionName());
            isLatest = versionCode >= 0;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.error(e);
        }

        return isLatest;
    }

    public static void vibrate(long milliseconds) {
        Context context = AppContext.instance.getContext();
        // Does nothing when the vibrator service is absent.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * Blocking HTTP GET of downloadUrl into destFolder/destFilename, overwriting any existing
     * file; Android forbids network calls on the main thread, so callers run it elsewhere. Returns
     * the destination path on status 200, null for an empty URL, other status codes or any
     * exception.
     */
    public static String downloadFile(final String downloadUrl, String destFolder, String destFilename,
                                      final ResultCallback<Integer> progressCallback) {
        String destPath = null;
        if (StringUtils.isEmpty(downloadUrl)) {
            return null;
        }

        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        destPath = FileUtils.joinPath(destFolder, destFilename);
        // Creates the destination folder when missing so the FileOutputStream can be opened.
        if (!FileUtils.isFileExists(destFolder)) {
            FileUtils.ensureDirectory(destFolder);
        }
        try {
            URL url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Only the connect phase is bounded, to 3 seconds.
            conn.setConnectTimeout(3000);
            conn.setRequestMethod("GET");
            // Requests an uncompressed body so the reported content length matches the bytes
            // written to disk.
            conn.setRequestProperty("Accept-Encoding", "identity");
            int code = conn.getResponseCode();
            if (code == 200) {
                is = conn.getInputStream();
                fos = new FileOutputStream(destPath);
                byte[] data = new byte[1024];
                int len;
                int downloadedBytes = 0;
                int fullLength = conn.getContentLength();
                while ((len = is.read(data, 0, 1024)) >= 0) {
                    downloadedBytes += len;
                    fos.write(data, 0, len);

                    if (progressCallback != null) {
                        // Percent of the reported length after each chunk, e.g. 51,200 of 204,800
                        // bytes gives 25.
                        int progress = (int) (downloadedBytes * 100.0 / fullLength);
                        progressCallback.onResult(progress);
                    }
                }

                // The streams are closed again in finally through closeQuietly, which covers the
                // exit paths that skip these lines.
                fos.flush();
                fos.close();
                is.close();
            } else {
                destPath = null;
            }
        } catch (Exception e) {
            // 删除目标文件
            FileUtils.deleteFileAsync(destPath);
            destPath = null;
            LogUtils.error(e);
        } finally {
            closeQuietly(fos);
            closeQuietly(is);
            if (conn != null) {
                conn.disconnect();
            }
        }

        return destPath;
    }

    /**
     * Close errors are logged and swallowed so cleanup in finally cannot mask the method's result.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
    }
    /**
     * The cast is unchecked because of erasure, so a wrong type fails only where the caller uses
     * the result, not here.
     */
    public static <T> T castTo(Object object) {
        if (object == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        T result = (T) object;
        return result;
    }

    public static <T> T findViewByIdCast(View view, @IdRes int id) {
        // A null view gives null instead of throwing.
        return view == null ? null : AppCommonUtils.<T>castTo(view.findViewById(id));
    }
    public static boolean hasHttpScheme(String url) {
        String[] httpSchemes = {"http://", "https://", "rtsp://"};
        String urlLowerCase = url.substring(0, Math.min(url.length(), 8)).toLowerCase();
        for (String scheme : httpSchemes) {
            if (urlLowerCase.startsWith(scheme)) {
                return true;
            }
        }
        return false;
    }

    public static String ensureHttpScheme(String url) {
        return hasHttpScheme(url) ? url : "http://" + url;
    }
    // 0-->相等 -1-->serverVersion新  1-->serverVersion老
    public static int compareVersion(String versionCode, String serverVersion) {
        // An empty version on either side compares as equal. Segments split on '.' are compared
        // numerically, so "1.10" against "1.9" returns 1. When one side runs out of segments
        // first, the longer one wins whatever its extra values are, e.g. "1.2" against "1.2.0"
        // returns -1.
        if (StringUtils.isEmpty(versionCode) || StringUtils.isEmpty(serverVersion)) {
            return 0;
        }
        String[] vs0 = versionCode.split("\\.");
        String[] vs1 = serverVersion.split("\\.");
        int i = 0;
        while (true) {
            int val0 = 0;
            int val1 = 0;
            try {
                val0 = Integer.parseInt(vs0[i]);
                val1 = Integer.parseInt(vs1[i]);
            } catch (Exception ex) {
                // 越界或非数字的段按0处理
            }
            if (i == vs0.length) {
                if (i == vs1.length) {
                    return 0;
                } else if (i < vs1.length) {
                    return -1;
                }
            } else if (i == vs1.length) {
                if (i < vs0.length) {
                    return 1;
                }
            }
            int rc = compareInts(val0, val1);
            if (rc != 0) {
                return rc;
            }
            i += 1;
        }
    }
    /**
     * Three-way comparison returning -1, 0 or 1, used to settle each version segment.
     */
    public static int compareInts(int oldValue, int newValue)
    {
        if (oldValue < newValue)
            return -1;
        if (oldValue == newValue) {
            return 0;
        }
         return 1;
    }
    /**
     * Requires both '&' and '=' in the string, so a single pair like "a=1" returns null. Example
     * "a=1&b=&c" gives {a:1, b:"", c:""}; values are not URL-decoded and a repeated key keeps its
     * last value.
     */
    public static Map<String, String> parseQueryParams(String query) {
        if (query == null || !query.contains("&") || !query.contains("=")) {
            return null;
        }

        Map<String, String> pairs = new HashMap<String, String>();
        String[] items = query.split("&");
        for (String item : items) {
            String[] pair = item.split("=");
            pairs.put(pair[0], pair.length > 1 ? pair[1] : "");
        }

        return pairs;
    }

    /**
     * Adding 0x100 to each byte forces three hex digits, and dropping the first keeps a
     * zero-padded pair, e.g. 0x0a gives "10a", then "0a". The input is hashed using the platform
     * default charset.
     */
    public static String sha1Hex(String str) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        byte[] digestResult = md.digest(str.getBytes());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digestResult.length; i++) {
            sb.append(Integer.toString((digestResult[i] & 0xff) + 0x100, 16).substring(1));
        }
        // 返回SHA1的40位hex字符串
        return sb.toString();
    }
    /**
     * Only ".log" files whose path contains the SD logs directory are encrypted, into a
     * non-colliding name in the user's File cache folder; other paths are returned unchanged and a
     * failed encryption returns null, so callers must handle null.
     */
    public static String encryptLogFile(String logFile) {
        String result = logFile;
        String cacheDir = AppModelManager.getAppModel().getDataManager().getPath(FileUtils.PathType.File);
        if (logFile.toLowerCase().endsWith(".log")
                && logFile.contains(FileUtils.sdLogsDir)) {
            String destFile = getAvailableFileName(cacheDir, FileUtils.getNameFromPath(logFile), 0);
            FileUtils.ensureDirectory(cacheDir);
            if (CipherHttp.EncryptFile(logFile, FileUtils.getUserRootDir(), destFile)) {
                result = destFile;
            } else {
                result = null;
            }
        }
        return result;
    }
    /**
     * CookieSyncManager must be created before getInstance may be used; the final sync flushes the
     * removal to persistent storage.
     */
    public static void clearCookies(Context context){
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }
    /**
     * Passes the package name and the first signing certificate string to the API client for
     * checking; the signature can be null when the package lookup fails.
     */
    public static boolean isSignatureValid() {
        String packageName = AppContext.instance.getContext().getPackageName();
        String sign = getAppSignature();
        return ApiClient2.getInstance().checkSignature(packageName, sign);
    }
    /**
     * Only the first signature is used, as text from toCharsString; an empty signature array gives
     * "" and a failed package lookup leaves null.
     */
    public static String getAppSignature() {
        String result = null;
        Context context = AppContext.instance.getContext();
        String packageName = context.getPackageName();
        if (!StringUtils.isEmpty(packageName)) {
            try {
                Signature[] signature = context.getPackageManager()
                        .getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                        .signatures;
                StringBuilder sb = new StringBuilder();
                if (signature.length > 0) {
                    sb.append(signature[0].toCharsString());
                }
                result = sb.toString();
            } catch (PackageManager.NameNotFoundException e) {
                com.google.a.a.a.a.a.a_2.a(e);
            }
        }
        return result;
    }

    /**
     * Screen coordinates are moved up by the status bar height, so the rectangle is relative to
     * the area below the status bar; the context must be an Activity for getStatusBarHeight.
     */
    public static Rect getViewRect(Context context, View view) {
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        int left = pos[0];
        int top = pos[1] - AppCommonUtils.getStatusBarHeight(context);
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();
        return new Rect(left, top, right, bottom);
    }
    /**
     * Sorting on the main thread holds the list's monitor while sorting; on other threads it sorts
     * without taking the lock.
     */
    public static void sortContactItemsSafely(List<MemberItem> allMembers) {
        if (allMembers != null) {
            if (TaskExecutors.isMainThread()) {
                synchronized (allMembers) {
                    sortContactItems(allMembers);
                }
            } else {
                sortContactItems(allMembers);
            }
        }
    }
    /**
     * Orders by user state descending when org sort is enabled, then sortId descending, then
     * pinyin ascending ignoring case; any exception from the sort is logged and swallowed.
     */
    public static void sortConversations(List<UiSimpleUserInfo> items){
        if (items != null) {
            try {
                final boolean onlineFirst = AppModelManager.getAppModel().getDataManager().getSettingCache().isOrgSortEnabled();
                Collections.sort(items, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return this.compareConversations((UiSimpleUserInfo)o1, (UiSimpleUserInfo)o2);
                    }

                    public int compareConversations(UiSimpleUserInfo a, UiSimpleUserInfo b) {
                        // A higher state value sorts first; equal states fall through to the
                        // sortId rule.
                        if(onlineFirst) {
                            int state1 = AppContext.instance.getModelManager().getUserStateModel().getUserState(a.getGid());
                            int state2 = AppContext.instance.getModelManager().getUserStateModel().getUserState(b.getGid());
                            if(state1 < state2) {
                                return 1;
                            }

                            if(state1 > state2) {
                                return -1;
                            }
                        }

                        // Larger sortId comes first; on equal sortIds the pinyin strings decide
                        // alphabetically.
                        return a.getSortId() < b.getSortId()?1:(a.getSortId() > b.getSortId()?-1:a.getPinyin().compareToIgnoreCase(b.getPinyin()));
                    }
                });
            } catch (Exception e) {
                LogUtils.logError(e.toString());
            }
        }
    }
    /**
     * Runs MessageUtils.compareSortKeyIf first, then puts larger counts first, then breaks ties by
     * account in show modes 1 and 3 or by display name in other modes.
     */
    public static void sortContactItems(List<MemberItem> allMembers) {
        final boolean onlineFirst = AppModelManager.getAppModel().getDataManager().getSettingCache().isOrgSortEnabled();
        final int sortInitialMode = AppModelManager.getAppModel().getDataManager().getSettingCache().contactShowMode();
        Collections.sort(allMembers, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                MemberItem member1 = (MemberItem) o1;
                MemberItem member2 = (MemberItem) o2;
                int result = MessageUtils.compareSortKeyIf(onlineFirst, member1.getUser().getGid(), member2.getUser().getGid());
                if (result != 0){
                    return result;
                }
                // A smaller count on member1 falls to the final return 1, so member2 sorts before
                // it, giving descending counts.
                if (member1.getCount() >= member2.getCount()) {
                    if (member1.getCount() > member2.getCount()) {
                        return -1;
                    } else {
                        if (sortInitialMode == 1 || sortInitialMode == 3) {
                            //按账号排序，账号为空的排在后面
                            if (StringUtils.isEmpty(member2.getUser().getAccount())) {
                                // Members with an empty account go after those with one; two empty
                                // accounts compare equal.
                                return StringUtils.isEmpty(member1.getUser().getAccount()) ? 0 : -1;
                            } else if (StringUtils.isEmpty(member1.getUser().getAccount())) {
                                return 1;
                            } else {
                                int r = member1.getUser().getAccount().compareToIgnoreCase(member2.getUser().getAccount());
                                // Normalizes compareToIgnoreCase to -1, 0 or 1.
                                return r == 0 ? 0 : r > 0 ? 1 : -1;
                            }
                        } else {
                            member1.ensureDisplayName();
                            member2.ensureDisplayName();
                            int r = member1.getDisplayName().compareToIgnoreCase(member2.getDisplayName());
                            return r == 0 ? 0 : r > 0 ? 1 : -1;
                        }
                    }
                }
                return 1;
            }
        });
    }
    /**
     * With an enabled config, 0 means unlimited and becomes Integer.MAX_VALUE; with no config or a
     * disabled one the limit is 80.
     */
    public static int getMaxMemberCount() {
        CommonConfig maxCount = AppModelManager.getAppModel().getDataManager().getSettingCache().getCreateGroupConfig();
        if (maxCount != null && maxCount.isEnable()) {
            return maxCount.getValue() == 0 ? Integer.MAX_VALUE : maxCount.getValue();
        } else {
            return 80;
        }
    }
    public static boolean canCreateGroup() {
        int maxCount = getMaxMemberCount();
        // A limit of 1 or any negative value means group creation is not allowed, e.g. -1 gives
        // false while an enabled 0 (unlimited) gives true.
        return maxCount != 1 && maxCount > -1;
    }
    /**
     * Scans until the first id for which UserInfo.isOtherEnt holds; a null or empty list, or
     * reaching the end, gives false.
     */
    public static boolean containsOtherEnterprise(List<Long> members) {
        if(members != null && members.size() != 0) {
            Iterator it = members.iterator();
            long gid;
            do{
                if (!it.hasNext()){
                    return false;
                }
                gid = (Long)it.next();
            } while(!UserInfo.isOtherEnt(gid));
            return true;
        }else {
            return false;
        }
    }
    /**
     * Error code 1 reports missing permission when groups cannot be created, otherwise the member
     * limit; every other code gives a generic start failure joined to a connection error by a
     * full-width comma.
     */
    public static String getGroupCreateErrorMessage(int errcode) {
        if (errcode == 1) {
            return !canCreateGroup()
                ? ResourceUtils.getString(ResourceIds.StringRes.has_not_permission_to_create_group)
                : ResourceUtils.getString(ResourceIds.StringRes.fs_member_over_limit_unable_to_start_conversation,
                "" + getMaxMemberCount());
        } else {
            return ResourceUtils.getString(ResourceIds.StringRes.failed_to_start_up_conversation)
                + "，" + ResourceUtils.getString(ResourceIds.StringRes.server_connection_exception);
        }
    }
    /**
     * For positive x and y, e.g. 7 and 3 give 3 and 6 and 3 give 2; y of 0 throws
     * ArithmeticException.
     */
    public static int ceilDiv(int x, int y) {//向上取整
        if(x % y == 0) {
            return x / y;
        } else {
            return x / y + 1;
        }
    }

    // Base64解码  str 为 前缀 + 编码后的字符串
    public static String decodeBase64Suffix(String str, String prefix) {
        String suffix;
        try {
            // Drops as many leading characters as the prefix has, without checking they match it;
            // an empty remainder returns "", and invalid Base64 makes Base64.decode throw
            // IllegalArgumentException, which is not caught.
            suffix = str.substring(prefix.length(), str.length());
            if(StringUtils.isEmpty(suffix)) {
                return "";
            } else {
                return new String(Base64.decode(suffix, Base64.NO_WRAP), "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            LogUtils.error(e);
            return null;
        }
    }
    // 高亮显示后缀  prefix 为 前缀
    public static SpannableStringBuilder highlightSuffix(String prefix, String suffix) {
        String txt = prefix + suffix;
        // Highlights from the end of the prefix to the end of the text in the text_dark_blue color
        // resource.
        int color = ContextCompat.getColor(AppContext.instance.getContext(), ResourceIds.ColorRes.text_dark_blue);
        // The width budget is the full text width, so the text is never cut and only the suffix
        // is highlighted.
        return ellipsizeWithHighlight(txt, new Pair(prefix.length(), txt.length()),
            getStringWidth(txt), color);
    }
    //把非第三方企业和第三方企业分开
    public static Pair<ArrayList<Long>, ArrayList<Long>> splitByEnterprise(List<Long> members) {
        // First list holds own-enterprise ids and second holds other-enterprise ids, both in input
        // order; null input yields two empty lists.
        ArrayList <Long> selfEntMembers = new ArrayList();
        ArrayList <Long> otherEntMembers = new ArrayList();
        if(members != null) {
            Iterator it =  members.iterator();
            while(it.hasNext()){
                long gid = (long)it.next();
                if (UserInfo.isOtherEnt(gid)) {
                    otherEntMembers.add(gid);
                } else {
                    selfEntMembers.add(gid);
                }
            }
        }
        return new Pair(selfEntMembers, otherEntMembers);
    }
    //二分法查询
    public static int binarySearchGid(ArrayList<UserState> data, long key) {
        // Requires data sorted by gid ascending. The loop finds the first index whose gid exceeds
        // key and then checks the entry before it, so with duplicates the last one is returned.
        // Example gids [3,5,5,9]: key 5 ends with lo 3 and returns 2; key 4 ends with lo 1, entry
        // 0 holds 3, so -1.
        if(data == null) {
            return -1;
        } else {
            int lo = 0;
            int hi = data.size();
            while(lo<hi){
                int m = (lo + hi) / 2;
                UserState userState = data.get(m);
                if(userState.getGid() <= key){
                    lo = m + 1;
                }else{
                    hi = m;
                }
            }

            int index = lo - 1;
            return index < 0?-1:(data.get(index).getGid() == key?index:-1);
        }
    }
    private static boolean isCjkChar(char ch) {
        // CJK ideographs, extension A, compatibility ideographs, general punctuation, CJK symbols
        // and punctuation, and halfwidth/fullwidth forms all count.
        if (Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS || Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.GENERAL_PUNCTUATION || Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION || Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS)
            return true;
        return false;
    }

    // 判断字符串pString是否主要是标点符号
    // 把空格和标点符号过滤后，如果超过40%为非中英文，可认为是符号串
    public static boolean isMostlyPunctuation(String pString) {
        // Null is not treated as punctuation.
        if (pString == null)
            return false;
        // Each alternative can match empty, so every whitespace run is removed; \s already covers
        // tab, CR and LF.
        pString = Pattern.compile("\\s*|\t*|\r*|\n*").matcher(pString).replaceAll("");

        // 去掉标点
        pString = pString.replaceAll("\\p{P}", "");
        pString = pString.trim();

        char[] pChar = pString.toCharArray();
        float pMaxLen = (float) pChar.length;
        float leftLen = 0;
        if (pMaxLen > 0) {
            for (int i = 0; i < pChar.length; i++) {
                if (!Character.isLetterOrDigit(pChar[i]) && !isCjkChar(pChar[i])) {
                    leftLen++;
                }
            }
            // More than 40% of what remains must be neither letter, digit nor CJK, e.g. "ab$$$"
            // keeps 5 characters, 3 of them symbols, 0.6 > 0.4, so true. A string that is empty
            // after stripping returns false.
            if (leftLen / pMaxLen > 0.4)
                return true;
            else
                return false;
        } else
            return false;
    }
    /**
     * Takes the name from the Content-Disposition header, else from the last path component of the
     * decoded URL without its query, else "downloadfile". A non-empty mimeType is appended
     * verbatim instead of the name's own extension; ".bin" is used when neither exists, so a URL
     * ending in '/' with no mimeType gives "downloadfile.bin".
     */
    public static String buildDownloadFileName(String url, String contentDisposition, String mimeType) {
        String filename = null;
        String extension = null;

        // Get full file name from content-disposition, if possible
        if (contentDisposition != null) {
            filename = extractFileNameFromHeader(contentDisposition);
            if (filename != null) {
                // lastIndexOf + 1 is above 0 only when a '/' exists, so only then are the leading
                // directories cut.
                int index = filename.lastIndexOf('/') + 1;
                if (index > 0) {
                    filename = filename.substring(index);
                }
            }
        }

        // Get file name from url, if we don't already have one
        if (filename == null) {
            String decodedUrl = Uri.decode(url);
            if (decodedUrl != null) {
                // A '?' at index 0 is not treated as a query start.
                int queryIndex = decodedUrl.indexOf('?');
                // If there is a query string strip it
                if (queryIndex > 0) {
                    decodedUrl = decodedUrl.substring(0, queryIndex);
                }
                if (!decodedUrl.endsWith("/")) {
                    int index = decodedUrl.lastIndexOf('/') + 1;
                    if (index > 0) {
                        filename = decodedUrl.substring(index);
                    }
                }
            }
        }

        if (StringUtils.isEmpty(filename)) {
            filename = "downloadfile";
            extension = mimeType;
        } else {
            // Split filename between base and extension
            // Use the file's own extension if none was given
            String fileExtension = FileUtils.getExtension(filename);
            // The base name is the file name with the extension string from getExtension cut off
            // its end.
            filename = filename.substring(0, filename.length() - fileExtension.length());
            extension = mimeType;
            if (StringUtils.isEmpty(extension)) {
                extension = fileExtension;
            }
        }

        // 默认扩展名
        if (StringUtils.isEmpty(extension)) {
            extension = ".bin";
        }
        return filename + extension;
    }

    /**
     * Regex used to parse content-disposition headers
     */
    private static final Pattern attachmentFilenamePattern = Pattern.compile(
            "attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Group 1 captures an optional opening quote and the backreference demands the same quote at
     * the end; group 2 is the name, which must run to the end of the header, e.g. inline;
     * filename="a b.txt" gives "a b.txt". The attachment pattern above works the same way.
     */
    private static final Pattern inlineFilenamePattern = Pattern.compile(
            "inline;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Parse the Content-Disposition HTTP Header.
     * This header provides a filename for content that is going to be
     * downloaded to the file system. The attachment and inline types are supported.
     * Note that RFC 2231 is not supported.
     */
    static String extractFileNameFromHeader(
             String contentDisposition) {
        // The attachment form is tried before the inline form, and the first match's name is
        // returned; a header matching neither gives null.
        final Pattern[] patterns = {
                attachmentFilenamePattern, inlineFilenamePattern
            };

        try {
            for (Pattern pattern : patterns) {
                final Matcher matcher = pattern.matcher(contentDisposition);
                if (matcher.find()) {
                    return matcher.group(2);
                }
            }
        } catch (IllegalStateException ex) {
            // This function is defined as returning null when it can't parse the header
        }
        return null;
    }
    /**
     * The absolute path of an existing file to be sent, or null when there is no such file.
     */
    public static String resolvePath(String path) {
        // Null is returned for an empty path, a directory or a missing file; otherwise the
        // absolute form of the path.
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    /**
     * Index of the user's state in the list, or -1.
     */
    public static int indexOfUser(List<im.xinda.youdu.jgapi.UserState> states, long gid) {
        // Linear scan skipping null entries, so unlike binarySearchGid the list needs no ordering.
        if (states != null) {
            for (int i = 0; i < states.size(); i++) {
                if (states.get(i) != null && states.get(i).getGid() == gid) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static boolean isSpecialMessageType(int type) {
        // True for exactly three type codes and false for all others.
        return (11 == type || type == 3
                || type == 18);
    }
    public static String escapeLikePattern(String keyword) {
        // Backslashes are doubled first, so the escapes added for '_' and '%' are not doubled
        // again; the result is wrapped in '%' for a contains match, e.g. "a_b%" gives "%a\_b\%%".
        // Queries must declare '\' as the escape character.
        keyword = keyword.replaceAll("\\\\","\\\\\\\\");
        keyword = keyword.replaceAll("_","\\\\_");
        keyword = keyword.replaceAll("%","\\\\%");
        keyword = "%"+keyword+"%";
        return keyword;
    }
    public static String buildFuzzyLikePattern(String keyword) {
        // The length is taken before escaping. Under 6 characters only the escaped keyword is
        // returned, without wildcards; from 6 on, '%' goes before every character and at the end,
        // e.g. "abcdef" gives "%a%b%c%d%e%f%".
        int kLength = keyword.length();
        boolean useLessPinyin = (kLength < 6);

        // escape like pattern
        keyword = keyword.replaceAll("\\\\", "\\\\\\\\");
        keyword = keyword.replaceAll("_", "\\\\_");
        keyword = keyword.replaceAll("%", "\\\\%");

        if (!useLessPinyin) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < keyword.length(); i++) {
                builder.append("%");
                builder.append(keyword.charAt(i));
                // An escape backslash and the character it escapes are kept together, so no '%'
                // lands between them, e.g. "ab_cdef" gives "%a%b%\_%c%d%e%f%".
                if (keyword.charAt(i) == '\\' && i + 1 < keyword.length()) {
                    builder.append(keyword.charAt(++i));
                }
            }
            if (builder.length() > 0) {
                builder.append("%");
            }
            keyword = builder.toString();
        }
        return keyword;
    }
    /**
     * The like pattern (escape '\') that finds a stored phone number by a number the phone
     * reports: a leading +86 is left out and only the digits are kept, each free to stand apart
     * from the next, so "010-1003" and "0101003" find each other. As in the keyword pattern, under
     * six digits match whole; a number without digits is matched as it is, escaped.
     */
    public static String toPhoneSearchPattern(String number) {
        String digits = number.trim();
        // E.g. "(12) 34" keeps "1234", which is under 6 digits and so returned escaped with no
        // wildcards.
        digits = (digits.startsWith("+86") ? digits.substring(3) : digits).replaceAll("[^0-9]", "");
        return buildFuzzyLikePattern(digits.isEmpty() ? number : digits);
    }
    /**
     * 按内容、拼音首字母、全拼的顺序匹配关键字
     */
    public static MatchResultInfo matchText(String text, String keyword) {
        // Case-insensitive plain substring match comes first; its index and length are in
        // characters of text.
        if (text == null || keyword == null) {
            return null;
        }
        String lowerText = text.toLowerCase();
        String lowerKeyword = keyword.toLowerCase();
        int index = lowerText.indexOf(lowerKeyword);
        if (index != -1) {
            return new MatchResultInfo(MatchResultInfo.Type.Content, text, index, lowerKeyword.length(),
                    PinyinUtils.getPinyin(text));
        }
        // 逐字转换拼音，记录每个字在全拼中的起始位置，并拼出首字母串
        List<Integer> offsets = new ArrayList<>(lowerText.length());
        StringBuilder fullPinyin = new StringBuilder();
        StringBuilder shortPinyin = new StringBuilder();
        for (int i = 0; i < lowerText.length(); i++) {
            // offsets[i] records where character i starts in the full pinyin and each character
            // adds its first pinyin letter to the initials, e.g. a two-character name read "zhang"
            // "san" gives full "zhangsan", offsets [0,5] and initials "zs".
            String pinyin = PinyinUtils.getPinyin(lowerText.substring(i, i + 1));
            offsets.add(fullPinyin.length());
            fullPinyin.append(pinyin);
            shortPinyin.append(pinyin.substring(0, 1));
        }
        String pinyinText = fullPinyin.toString();
        // Each character adds exactly one initial, so an index in the initials is also the
        // character index.
        int matchIndex = shortPinyin.toString().indexOf(lowerKeyword);
        if (matchIndex != -1) {
            return new MatchResultInfo(MatchResultInfo.Type.ShortPinyin, text, matchIndex, lowerKeyword.length(),
                    pinyinText);
        }
        // 全拼匹配须从某个字的拼音开头开始
        int from = 0;
        // Only full-pinyin hits starting at a character boundary count: in "zhangsan", "san" is
        // found at 5, which is offset of character 1; "angs" found at 2 is not a boundary, the
        // search resumes at 3, finds nothing and the result is null.
        while (from < pinyinText.length()) {
            int found = pinyinText.indexOf(lowerKeyword, from);
            if (found == -1) {
                break;
            }
            matchIndex = offsets.indexOf(found);
            if (matchIndex != -1) {
                break;
            }
            from = found + 1;
        }
        if (matchIndex == -1) {
            return null;
        }
        // Counts the characters the keyword spans from matchIndex: it extends to character i while
        // the keyword runs past that character's start, e.g. "zhangs" from offset 0 passes offset
        // 5, so length is 2.
        int length = 1;
        for (int i = matchIndex + 1; i < offsets.size(); i++) {
            int startOffset = offsets.get(matchIndex);
            if (lowerKeyword.length() + startOffset <= offsets.get(i).intValue()) {
                break;
            }
            length = i - matchIndex + 1;
        }
        return new MatchResultInfo(MatchResultInfo.Type.Pinyin, text, matchIndex, length, pinyinText);
    }
    /**
     * 按手机、电话、账号、姓名的顺序匹配用户
     */
    public static MatchResultInfo matchUser(UserInfo userInfo, String keyword, boolean matchPhone) {
        // Deleted and fake users never match. Mobile and phone are tried only when matchPhone is
        // set, then account; the returned length is the keyword length, and the Chinese name is
        // last matched through matchText with the lower-cased keyword.
        if (userInfo == null || userInfo.isDeleted() || userInfo.isFake() || keyword == null) {
            return null;
        }
        String lowerKeyword = keyword.toLowerCase();
        int length = lowerKeyword.length();
        int index = -1;
        if (matchPhone) {
            if (userInfo.getMobile() != null) {
                index = userInfo.getMobile().toLowerCase().indexOf(lowerKeyword);
            }
            if (index != -1) {
                return new MatchResultInfo(MatchResultInfo.Type.Mobile, userInfo.getMobile(), index, length,
                        userInfo.getMobile().toLowerCase());
            }
            if (userInfo.getPhone() != null) {
                index = userInfo.getPhone().toLowerCase().indexOf(lowerKeyword);
            }
            if (index != -1) {
                return new MatchResultInfo(MatchResultInfo.Type.Phone, userInfo.getPhone(), index, length,
                        userInfo.getPhone().toLowerCase());
            }
        }
        if (userInfo.getAccount() != null) {
            index = userInfo.getAccount().toLowerCase().indexOf(lowerKeyword);
        }
        if (index != -1) {
            return new MatchResultInfo(MatchResultInfo.Type.Account, userInfo.getAccount(), index, length,
                    userInfo.getAccount().toLowerCase());
        }
        return matchText(userInfo.getChsName(), lowerKeyword);
    }
    /**
     * Mobile and phone matches are never shown; account matches are hidden in display mode 2 and
     * all other types in mode 3.
     */
    public static boolean isMatchTypeVisible(MatchResultInfo.Type type, int displayMode) {
        if (type == MatchResultInfo.Type.Mobile || type == MatchResultInfo.Type.Phone) {
            return false;
        }
        if (type == MatchResultInfo.Type.Account) {
            return displayMode != 2;
        }
        return displayMode != 3;
    }
    /**
     * Gives the shift for the highlight when another field precedes the matched one in the shown
     * text: an account match in mode 0 skips the Chinese name plus one character, a non-account
     * match in mode 1 skips the account plus one, e.g. a 3-character name gives 4.
     */
    public static int getMatchOffset(UserInfo userInfo, MatchResultInfo.Type type, int displayMode) {
        int offset = 0;
        if (type != MatchResultInfo.Type.Mobile && type != MatchResultInfo.Type.Phone) {
            if (type == MatchResultInfo.Type.Account && displayMode == 0 && !StringUtils.isEmpty(userInfo.getChsName())) {
                offset = userInfo.getChsName().length() + 1;
            } else if (type != MatchResultInfo.Type.Account && displayMode == 1 && !StringUtils.isEmpty(userInfo.getAccount())) {
                offset = userInfo.getAccount().length() + 1;
            }
        }
        return offset;
    }
    /**
     * 将字符串转为大写后获取拼音
     */
    public static String toPinyinUppercase(String str) {
        // Upper-cases before conversion; null is passed to PinyinUtils unchanged.
        if(str != null){
            str = str.toUpperCase();
        }
        return PinyinUtils.getPinyin(str);
    }
    /**
     * 将POI对象转换为字符串
     *
     * @param poiItem
     * @return
     */
    public static String formatPoiAddress(PoiItem poiItem) {
        // A null POI gives "" rather than an address.
        if (poiItem == null) {
            return "";
        }
        return concatAddress(poiItem.getProvinceName(), poiItem.getCityName(),
                poiItem.getAdName(), poiItem.getSnippet());
    }
    /**
     * 将AMapLocation对象转换为街道和楼牌号（作为title）以及完整地址（作为address）
     *
     * @param aMapLocation
     * @return
     */
    public static Pair<String, String> getLocationAddressPair(AMapLocation aMapLocation) {
        if (aMapLocation == null) {
            return new Pair<String, String>("", "");
        }
        // Title is street plus street number; address is the location's full address string.
        String title = aMapLocation.getStreet() + aMapLocation.getStreetNum();
        String location = aMapLocation.getAddress();
        return new Pair<String, String>(title, location);
    }
    /**
     * 从RegeocodeAddress中获取位置和区部分的地址为完整地址（作为address）和Poi中的第一个位置（作为title）
     *
     * @param regeocodeAddress
     * @return
     */
    public static Pair<String, String> getRegeocodeAddressPair(RegeocodeAddress regeocodeAddress) {
        // The title is the first POI's title, or "" when there are none; the address is the
        // de-duplicated region chain with neighborhood and building appended.
        if (regeocodeAddress == null) {
            return new Pair<String, String>("", "");
        }
        String title = "";
        if (regeocodeAddress.getPois() != null && regeocodeAddress.getPois().size() > 0) {
            PoiItem poiItem = regeocodeAddress.getPois().get(0);
            title = poiItem.getTitle();
        }
        String location = concatAddress(regeocodeAddress.getProvince(), regeocodeAddress.getCity(),
                regeocodeAddress.getDistrict(), regeocodeAddress.getTownship()) +
                regeocodeAddress.getNeighborhood() + regeocodeAddress.getBuilding();
        return new Pair<String, String>(title, location);
    }
    /**
     * 拼接省市区和详细地址
     *
     * @param provinceName
     * @param cityName
     * @param district
     * @param snippet
     * @return
     */
    public static String concatAddress(String provinceName, String cityName, String district, String snippet) {
        // Each part is skipped when it equals the level just before it, so a city named like its
        // province appears once, e.g. ("A","A","B","C") gives "ABC". Only the immediate
        // predecessor is compared, and provinceName must not be null.
        StringBuilder builder = new StringBuilder(provinceName);
        if (cityName != null && !cityName.equals(provinceName)) {
            builder.append(cityName);
        }
        if (district != null && !district.equals(cityName)) {
            builder.append(district);
        }
        if (snippet != null && !snippet.equals(district)) {
            builder.append(snippet);
        }
        return builder.toString();
    }
    public static String getHost(String url) {
        String hostValue = "";
        try {
            // A null or malformed URL leaves "", since the exception is swallowed.
            hostValue = new URL(url).getHost();
        } catch (Exception e) {
        }
        return hostValue;
    }
    public static <T> void putJsonIntoMap(JSONObject jsonObject, Map<String, T> destMap) {
        if (jsonObject != null) {
            Set<String> keys = jsonObject.keySet();
            for (String key : keys) {
                try {
                    // The cast to T is unchecked, so each value is stored as is whatever its type;
                    // existing keys in destMap are overwritten.
                    destMap.put(key, (T) jsonObject.get(key));
                } catch (Exception ex) {
                    continue;
                }
            }
        }
    }

    public static boolean hasInstalledPackage(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // Scans every installed package for an exact name match; packageName must be non-null
        // since equals is called on it.
        List<PackageInfo> pkgList = pm.getInstalledPackages(0);
        if (pkgList != null) {
            for (int i = 0; i < pkgList.size(); i++) {
                PackageInfo pI = pkgList.get(i);
                if (packageName.equals(pI.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
