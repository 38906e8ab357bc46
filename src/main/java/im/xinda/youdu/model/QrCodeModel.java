/*
 * Static helpers read a QR code image into text and rewrite the address and token placeholders in
 * a QR URL. parseQrContent runs resolveIpPort and then resolveToken, and turns the outcome into a
 * status code. Both rewrites read from the shared ApiClient2 instance. The abstract methods, open
 * to subclasses in any package through the protected constructor, cover server checks,
 * invitations, device wiping and client lists.
 */
package im.xinda.youdu.model;

import android.graphics.Bitmap;
import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.item.ClientItem;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.item.TimedEntry;
import im.xinda.youdu.item.WipeInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResultCallback;

import java.util.Hashtable;
import java.util.List;

public abstract class QrCodeModel {
    protected QrCodeModel() {
    }

    /**
     * Returns null when the image cannot be loaded or holds no readable QR code; errors are
     * logged, not thrown.
     */
    public static String decodeQrCode(String imagePath) {
        Bitmap image;
        RGBLuminanceSource source;
        BinaryBitmap bitmap;
        String rs = null;
        com.google.zxing.Result result;
        Hashtable hints = new Hashtable();

        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");

        try {
            image = ImageUtils.loadBitmapPreferred(imagePath, false);
            if (image == null) {
                return null;
            }
        } catch (Exception ex) {
            LogUtils.error(ex.toString());
            return null;
        }
        // Holds one ARGB int per pixel, filled row by row: a 640 by 480 image gives 307200 ints.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        bitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        try {
            result = reader.decode(bitmap, hints);
            rs = result.getText();
        } catch (Exception ex) {
            LogUtils.error(ex.toString());
            rs = null;
        }

        return rs;
    }

    /**
     * Returns -502 when the address placeholder cannot be resolved, -501 when the token cannot,
     * and otherwise 0 with the rewritten URL. The token step runs only after the address step
     * succeeds.
     */
    public static Pair<Integer, String> parseQrContent(String url) {
        Pair<Integer, String> rs = null;

        url = resolveIpPort(url);
        if (url == null) {
            rs = new Pair<Integer, String>(-502, null);
        } else {
            url = resolveToken(url);
            if (url == null) {
                rs = new Pair<Integer, String>(-501, null);
            } else {
                rs = new Pair<Integer, String>(0, url);
            }
        }

        return rs;
    }

    // Replaces the "$ip:port$<key>" placeholder with the full server address for that key.
    public static String resolveIpPort(String url) {
        String rs = url;
        String find = "$ip:port$";
        // With no placeholder, rs keeps the input and is returned unchanged.
        int begIdx = url.indexOf(find);
        int endIdx = -1;
        if (begIdx >= 0) {
            begIdx += find.length();
            // The key ends at the first '?' after the placeholder, or at the end of the string.
            // For '$ip:port$api?x=1', begIdx goes from 0 to 9, endIdx is 12 and the key is 'api'.
            endIdx = url.indexOf("?", begIdx);
            if (endIdx < 0) {
                endIdx = url.length();
            }
            if (endIdx >= 0) {
                find = url.substring(begIdx, endIdx);
                // An empty full URL for the key makes the method return null, which parseQrContent
                // reports as -502.
                String fullUrl = ApiClient2.getInstance().getFullUrl(find, false);
                if (StringUtils.isEmpty(fullUrl)) {
                    rs = null;
                } else {
                    // This searches from the end of the placeholder, so it finds the key text that
                    // follows the placeholder.
                    begIdx = url.indexOf(find, begIdx);
                    if (begIdx < 0) {
                        rs = null;
                    } else {
                        // The result is the full URL plus everything after the key, '?x=1' in the
                        // example; any text before the placeholder is not kept.
                        fullUrl += url.substring(begIdx + find.length(), url.length());
                        rs = fullUrl;
                    }
                }
            }
        }

        return rs;
    }

    // Replaces every "%24token%24" placeholder with the URL-encoded current token.
    public static String resolveToken(String url) {
        String rs = url;
        // The check ignores case, so '%24TOKEN%24' also triggers the rewrite; with no placeholder
        // the URL is returned as given.
        if (StringUtils.indexOfIgnoreCase(url, "%24token%24") != -1) {
            String token = ApiClient2.getInstance().getHttpToken();
            if (token != null) {
                String value = "token";
                // Turns any case of the placeholder into lower case, so the exact-case search below
                // matches placeholders written in any case.
                rs = url.replaceAll("(?i)%24" + value + "%24", "%24" + value + "%24");
                while (rs.contains("%24token%24")) {
                    rs = rs.replace("%24token%24", AppCommonUtils.urlEncodeUtf8(token));
                }
            } else {
                // Without a token the URL cannot be completed, so null is returned and
                // parseQrContent reports -501.
                rs = null;
            }
        }

        return rs;
    }

    public abstract Pair<Integer, ContactInfo> checkServer(String rawData, boolean isQRCode);

    public abstract JSONObject getInvitation();

    public abstract void reportResult(int qrCodeId, String data, int confirmOrCancel);

    public abstract void reportWiped(long gid, String deviceId, ResultCallback<Pair<String, Boolean>> callback);

    public abstract void kickOutClient(ClientItem item);

    public abstract void hasPendingEntries(ResultCallback<Boolean> callback);

    public abstract void scanQrCode(String qrContent);

    public abstract void saveServer(String serverUrl, ContactInfo info);

    public abstract void wipeDevice(String deviceId, ResultCallback<Pair<String, Boolean>> callback);

    public abstract void sendInvite(List<Long> userIds, String content);

    public abstract void setEnteredDeviceList(boolean entered);

    public abstract void loadClients(boolean force, ResultCallback<List<ClientItem>> callback);

    public abstract void loadDeviceList(ResultCallback<List<TimedEntry>>... callbacks);

    public abstract String getTokenSecret();

    public abstract void loadChatExts(ResultCallback<Boolean> callback);

    public abstract void loadWipeInfos(ResultCallback<Pair<Boolean, List<WipeInfo>>>... callbacks);

    public abstract void getChatExtEntrance(ResultCallback<String> callback);

    public abstract void checkLogin(ResultCallback<Boolean> callback);

}
