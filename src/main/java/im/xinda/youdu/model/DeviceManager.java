/*
 * Runs the device and login-security operations behind the model: confirming QR-code logins,
 * parsing server-configuration QR or serial data and rendering it to a saved QR image, listing and
 * kicking other logged-in clients, loading chat extensions, and managing device wipe lists. Most
 * public methods hand their work to TaskExecutors.global() and report back either through
 * NotificationCenter posts or a ResultCallback. Some callbacks are re-posted to the main thread
 * and others run on the worker thread. Between calls the class caches clientList, wipeInfoList and
 * the chatExtLoaded flag, so later calls can answer from memory before or instead of asking the
 * server.
 */
package im.xinda.youdu.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;
import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.app.AppLifecycle;
import im.xinda.youdu.app.AppSession;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.item.ClientItem;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.item.TimedEntry;
import im.xinda.youdu.item.WipeInfo;
import im.xinda.youdu.jgapi.ApiClient;
import im.xinda.youdu.jgapi_impl.PlatformApiImpl;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.ResultCallback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class DeviceManager extends QrCodeModel {
    private ModelManagerImpl context;
    /**
     * Holds -1 until reportResult gets a successful confirmation, then the id of the QR code most
     * recently confirmed.
     */
    private int lastConfirmedId = -1;
    /**
     * Always replaced as a whole list under the DeviceManager lock rather than edited in place.
     * Readers that took the old reference keep a list that does not change under them.
     */
    private volatile List<ClientItem> clientList;
    /**
     * 标记clientList标签是否已经加载过
     */
    private boolean clientsLoaded;
    /**
     * 标记聊天扩展信息是否已经加载过
     */
    private boolean chatExtLoaded = false;
    /**
     * Sorted device-list cache filled by loadDeviceList. hasPendingEntries reads it before asking
     * the server.
     */
    private List<TimedEntry> wipeInfoList;
    /**
     * Wall-clock milliseconds of the last successful confirmation, set together with
     * lastConfirmedId.
     */
    private long confirmTime;

    /**
     * The ModelManagerImpl supplies the data manager (security API, storage, account) and the
     * session model used throughout.
     */
    protected DeviceManager(ModelManagerImpl context) {
        this.context = context;
    }

    /**
     * 服务端获取设备信息校验接口
     *
     * @param qrContent 二维码内容
     */
    @Override
    public void scanQrCode(final String qrContent) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                final String data = StringUtils.getLastSegment(qrContent);
                final int qrCodeType = StringUtils.getQrCodeType(qrContent);
                // The && chain short-circuits, so the server is asked only when the last segment
                // is non-empty and the QR type is not -1. Otherwise check is simply false.
                final boolean check = !StringUtils.isEmpty(data) && qrCodeType != -1 && context.getDataManager().getSecurityApi().scanQrCode(data);
                // Posted from the worker thread with the check result, the type and the extracted
                // data, so observers can act on the code without parsing it again.
                NotificationCenter.post("kNotificationScanCode", check, qrCodeType, data);
            }
        });
    }


    /**
     * 调用服务端确认、取消登录的接口
     *
     * @param qrCodeId        二维码id
     * @param data            二维码内容
     * @param confirmOrCancel 确认或者取消
     */
    @Override
    public void reportResult(final int qrCodeId, final String data, final int confirmOrCancel) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                boolean result = context.getDataManager().getSecurityApi().confirmQrLogin(qrCodeId, data, confirmOrCancel);
                // The notification is posted before lastConfirmedId and confirmTime are updated,
                // so an observer that runs synchronously still sees the previous confirmation.
                NotificationCenter.post("kNotificationConfirmQrCode", result, qrCodeId, data, confirmOrCancel);
                if (result) {
                    lastConfirmedId = qrCodeId;
                    confirmTime = System.currentTimeMillis();
                }
            }
        });
    }

    /**
     * 1: 无效数据
     * 0: 与当前服务器不同
     * 2: 与当前服务器相同
     *
     * @param rawData  二维码或序列号内容
     * @param isQRCode 是否需要Base64解码
     * @return 结果码及解析出的服务器信息
     */
    @Override
    public Pair<Integer, ContactInfo> checkServer(String rawData, boolean isQRCode) {
        final String startString = "youdu_server://";
        if (rawData.contains(startString)) {
            rawData = rawData.substring(startString.length(), rawData.length());
        } else {
            return new Pair<>(1, null);
        }

        if (StringUtils.isEmpty(rawData)) {
            return new Pair<>(1, null);
        }
        try {
            if (isQRCode) {
                // Only the QR form is Base64-encoded, while serial-number input is plain JSON.
                // Malformed Base64 throws IllegalArgumentException, which the catch below also
                // handles.
                rawData = new String(Base64.decode(rawData, Base64.NO_WRAP), "utf-8");
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            LogUtils.error(e);
            return new Pair<>(1, null);
        }
        try {
            // Any parse failure, including a null jsonObject from empty or non-JSON text, lands in
            // the catch below and yields code 1 with no info.
            JSONObject jsonObject = JSONObject.parseObject(rawData);
            int buin = jsonObject.getIntValue("buin");
            String host = jsonObject.getString("host");
            int port = jsonObject.getIntValue("port");
            String org = jsonObject.getString("org");
            String intranetHost = jsonObject.getString("intranetHost");
            // Missing string keys become "" so the equals comparisons further down never see null.
            // Missing int keys already read as 0 through getIntValue.
            org = org == null ? "" : org;
            intranetHost = intranetHost == null ? "" : intranetHost;
            host = host == null ? "" : host;
            ContactInfo cur = LoginServerSetting.getInstance().getServerSetting();
            ContactInfo temp = new ContactInfo();
            temp.title = org;
            // Fields are packed into ContactInfo slots: port in email, host in name, buin in
            // avatarUrl, intranetHost in phone, org in title. For example, port 443 is stored as
            // the string "443".
            temp.email = port + "";
            temp.name = host;
            temp.avatarUrl = buin + "";
            temp.phone = intranetHost + "";
            // An entry that fails hasIdentity still returns its parsed info, but with code 1, so
            // the caller can show what was read.
            if (!temp.hasIdentity()) {
                return new Pair<>(1, temp);
            }
            // Code 2 needs all five stored strings to match exactly, for example the same host but
            // a different port gives code 0.
            if (cur.avatarUrl.equals(buin + "") && cur.title.equals(org) && cur.name.equals(host) && cur.email.equals(port + "") && cur.phone.equals(intranetHost + "")) {
                return new Pair<>(2, temp);
            }
            return new Pair<>(0, temp);
        } catch (Exception e) {
            LogUtils.error(e);
            return new Pair<>(1, null);
        }

    }

    @Override
    public void saveServer(String selectedServerString, ContactInfo contactInfo) {
        // The setting is persisted first, then the QR image file is rebuilt from the raw string. A
        // false result from generateQrCodeFile is not passed on.
        LoginServerSetting.getInstance().saveServerSetting(contactInfo);
        generateQrCodeFile(selectedServerString);
    }

    /**
     * @return 返回邀请信息
     */
    @Override
    public JSONObject getInvitation() {
        // Returns the locally stored invitation at once (possibly one from an earlier fetch). The
        // fresh one arrives later through kNotificationInvitationGet.
        JSONObject inviteInfo = context.getDataManager().getStorage().getInvitationText();
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                JSONObject invitation = context.getDataManager().getSecurityApi().getInvitation();
                // A null from the server leaves the stored copy untouched and posts nothing.
                if (invitation != null) {
                    context.getDataManager().getStorage().saveInvitationText(invitation);
                    NotificationCenter.post("kNotificationInvitationGet", invitation);
                }
            }
        });
        return inviteInfo;
    }

    @Override
    public void sendInvite(final List<Long> userIds, final String content) {
        // Fire-and-forget: the result of sendInviteSms is neither returned nor posted.
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                context.getDataManager().getSecurityApi().sendInviteSms(userIds, content);
            }
        });
    }

    /**
     * 查询当前登录端信息
     */
    @Override
    public void loadClients(boolean force, final ResultCallback<List<ClientItem>> callback) {
        // With a cache and no force, the cached list is delivered first, and execution still falls
        // through to the refresh below, so a listener can be called twice.
        if (!force && clientsLoaded) {
            if (callback != null) {
                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onResult(clientList);
                    }
                });
            } else {
                NotificationCenter.post("FETCHACTIVECLIENTS", clientList);
            }
        }
        // The refresh always runs, and its outcome goes to the callback on the main thread when
        // one is given, otherwise to the FETCHACTIVECLIENTS notification.
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // The local device id from this client is compared with each entry's devId to flag
                // the current device.
                final ApiClient apiClient = new PlatformApiImpl().GetApiClient();
                List<ClientItem> itemList = YDCipherHttp.postEmpty(YDURL.Multiclient.LOGINDEVICES_LIST, new ResponseParser<List<ClientItem>>() {
                    @Override
                    public List<ClientItem> parseSuccess(YDHttpResponse response) {
                        return parseClients(response);
                    }

                    @Override
                    public List<ClientItem> parseError(YDHttpResponse response) {
                        return parseEmpty(response);
                    }

                    public List<ClientItem> parseClients(YDHttpResponse response) {
                        // Stays null when the devices array is empty, so an empty list is reported
                        // and cached as null rather than as an empty list.
                        List<ClientItem> clients = null;
                        if (response.getJsonBody() != null) {
                            JSONArray jsonArray = response.getJsonBody().getJSONArray("devices");
                            for (int i = 0; i < jsonArray.size(); i++) {
                                if (clients == null) {
                                    clients = new ArrayList<>();
                                }
                                JSONObject object = jsonArray.getJSONObject(i);
                                ClientItem item = new ClientItem();
                                item.setDeviceId(object.getString("devId"));
                                item.setLoginState(object.getIntValue("state"));
                                item.setClienType(object.getIntValue("type"));
                                item.setVersion(object.getString("version"));
                                item.setLoginTime(object.getLongValue("ontime"));
                                item.setCurrentDevice(apiClient.DeviceId().equals(item.getDeviceId()));
                                clients.add(item);
                            }
                            if (clients != null) {
                                List<ClientItem> list = new ArrayList<>();
                                for (int i = 0; i < clients.size(); i++) {
                                    ClientItem item = clients.get(i);
                                    //过滤当前设备及指定类型的设备
                                    if (item.isCurrentDevice() || item.getClienType() == 7 ||
                                            item.getClienType() == 9 ||
                                            item.getClienType() == 11 ||
                                            item.getClienType() == 10 ||
                                            item.getClienType() == 1 ||
                                            item.getClienType() == 3) {
                                        list.add(item);
                                    }
                                }
                                // The current device and the listed type codes are removed,
                                // leaving only the other clients to report.
                                clients.removeAll(list);
                                if (clients.size() > 0) {
                                    // The file assistant is recovered when other clients exist and
                                    // their count differs from the cache. For example, a cache of
                                    // null or of 2 items with 1 new remaining client triggers it,
                                    // while 1 cached and 1 remaining does not.
                                    if (clientList == null || clients.size() != clientList.size()) {
                                        if (LogUtils.debugEnabled) {
                                            for (ClientItem client : clients) {
                                                LogUtils.debug("client Type:" + client.getClienType());
                                            }
                                        }
                                        context.getSessionModel().recoverFileAssistant();
                                    }
                                }
                            }
                            synchronized (DeviceManager.this) {
                                // Sorted before the copy, so the cache keeps the order of itemList.
                                if (clients != null) Collections.sort(clients);
                                clientList = clients == null ? null : new ArrayList<>(clients);
                            }
                            // The flag is set whenever a JSON body arrived, even if the list came
                            // out null. The error path leaves both flag and cache unchanged.
                            clientsLoaded = true;
                        }
                        return clients;
                    }

                    // Error responses yield null, so the notification path posts null while the
                    // callback path still hands over the older cached clientList.
                    public List<ClientItem> parseEmpty(YDHttpResponse response) {
                        return null;
                    }
                });
                // The list already sorted inside the parser is sorted again here, which keeps the
                // order the same as that of the cached copy.
                if (itemList != null) {
                    Collections.sort(itemList);
                }
                if (callback == null) {
                    NotificationCenter.post("FETCHACTIVECLIENTS", itemList);
                } else {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            // The callback always gets the cached clientList, a sorted copy of
                            // itemList.
                            callback.onResult(clientList);
                        }
                    });
                }
            }
        });
    }

    /**
     * 向服务器发送踢人请求
     */
    @Override
    public void kickOutClient(final ClientItem item) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // A device with no id is reported as a failed kick with "" and no request is sent.
                if (StringUtils.isEmpty(item.getDeviceId())) {
                    NotificationCenter.post("kOnDeviceKickout", "");
                    return;
                }
                JSONObject object = new JSONObject();
                object.put("deviceId", item.getDeviceId());
                // Success and error both post kOnDeviceKickout. Success carries the device id and
                // error carries "", which is how listeners tell them apart.
                YDCipherHttp.post(YDURL.Multiclient.KICK_OUT, object.toJSONString(), new ResponseParser<Object>() {
                    @Override
                    public Object parseSuccess(YDHttpResponse response) {
                        NotificationCenter.post("kOnDeviceKickout", item.getDeviceId());
                        synchronized (DeviceManager.this) {
                            // The cache is copied, edited and swapped under the lock. remove
                            // depends on ClientItem equality to find the kicked entry.
                            List<ClientItem> remaining = new ArrayList<>(clientList);
                            remaining.remove(item);
                            clientList = remaining;
                        }
                        return null;
                    }

                    @Override
                    public Object parseError(YDHttpResponse response) {
                        NotificationCenter.post("kOnDeviceKickout", "");
                        return null;
                    }
                });
            }
        });
    }

    @Override
    public String getTokenSecret() {
        // Blocks the calling thread for the HTTP round trip and returns the "secret" field, or
        // null on error or when the body is missing.
        return YDCipherHttp.postEmpty(YDURL.LoginInfo.GET_TOKEN, new ResponseParser<String>() {
            @Override
            public String parseSuccess(YDHttpResponse response) {
                return parseToken(response);
            }

            @Override
            public String parseError(YDHttpResponse response) {
                return parseEmpty(response);
            }

            public String parseToken(YDHttpResponse response) {
                return response.getJsonBody() == null ? null : response.getJsonBody().getString("secret");
            }

            public String parseEmpty(YDHttpResponse response) {
                return null;
            }
        });
    }

    public static boolean generateQrCodeFile(String selectedServerString) {
        Bitmap logo = null;
        // Without a session no logo is available, and the QR code is saved plain.
        AppSession appSession = AppContext.instance.getSession();
        if (appSession != null) {
            logo = appSession.getDefaultAvatar();
        }
        return generateQrCodeWithLogo(selectedServerString, logo);
    }

    public static boolean generateQrCodeWithLogo(String qrContent, Bitmap logo) {
        // Always requests a 300 by 300 matrix drawn black on white.
        return encodeQrCode(qrContent, 300, 300, Color.BLACK, Color.WHITE, logo);
    }


    private static boolean encodeQrCode(String qrContent, int width, int height,
                                        int darkColor, int lightColor, Bitmap logo) {
        boolean result = false;
        try {
            // 2.设置二维码相关配置
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 字符转码格式设置
            // Level H gives the most error correction, which lets the code stay readable with the
            // logo covering its centre.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // 容错率设置
            // 3.生成二维码
            BitMatrix bitMatrix = new QRCodeWriter().encode(qrContent,
                    BarcodeFormat.QR_CODE, width, height, hints);

            // All four bounds start at -1 and are set from the first dark module. The loop then
            // widens them to the bounding box of the dark modules.
            int startX = -1;
            int startY = -1;
            int endX = -1;
            int endY = -1;
            // 4.压缩二维码尺寸
            for (int x = 0; x < height; x++) {
                for (int y = 0; y < width; y++) {
                    if (bitMatrix.get(y, x)) {
                        startX = startX == -1 ? y : Math.min(startX, y);
                        endX = endX == -1 ? y : Math.max(endX, y);
                        startY = startY == -1 ? x : Math.min(startY, x);
                        endY = endY == -1 ? x : Math.max(endY, x);
                    }
                }
            }
            // Half of the left quiet-zone width is kept as margin on every side. For example,
            // first dark column 20 gives moveX 10, so the crop starts at column 10, and the
            // Math.min and Math.max calls keep it inside 0 to 299.
            int moveX = startX / 2;
            startX = Math.max(0, startX - moveX);
            endX = Math.min(width - 1, endX + moveX);
            startY = Math.max(0, startY - moveX);
            endY = Math.min(height - 1, endY + moveX);

            // If no module were dark the bounds would stay -1 and produce a zero size, which makes
            // createBitmap throw. The catch then returns false.
            int destHeight = endY - startY + 1;
            int destWidth = endX - startX + 1;
            int[] pixels = new int[destHeight * destWidth];
            for (int x = startY; x <= endY; x++) {
                for (int y = startX; y <= endX; y++) {
                    int srcXOffset = y - startX;
                    int srcYOffset = x - startY;
                    if (bitMatrix.get(y, x)) {
                        pixels[srcXOffset + srcYOffset * destHeight] = darkColor;
                    } else {
                        pixels[srcXOffset + srcYOffset * destHeight] = lightColor;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(destHeight, destWidth,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, destHeight, 0, 0, destHeight, destWidth);
            // 6.保存图片
            if (null != bitmap) {
                // The image is written as Qrcode.jpg in the app files directory, with the logo
                // overlaid when one is given.
                ImageUtils.saveBitmap(overlayLogo(bitmap, logo), FileUtils.appFilesDir, "Qrcode.jpg");
            }
            // True means the encoding and save steps raised no exception. The boolean returned by
            // saveBitmap is not checked.
            result = true;
        } catch (Exception e) {
            LogUtils.error(e);
            result = false;
        }
        return result;
    }

    private static Bitmap overlayLogo(Bitmap qrCodeBitmap, Bitmap logo) {
        if (qrCodeBitmap == null) {
            return null;
        }
        if (logo == null) {
            return qrCodeBitmap;
        }
        int qrCodeWidth = qrCodeBitmap.getWidth();
        int qrCodeHeight = qrCodeBitmap.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        if (qrCodeWidth == 0 || qrCodeHeight == 0) {
            return null;
        }
        if (logoWidth == 0 || logoHeight == 0) {
            return qrCodeBitmap;
        }
        // The scale makes the logo a quarter of the QR width. For example, a 280 px code and a 140
        // px logo give scale 0.5.
        float scale = qrCodeWidth * 1.0f / 4 / logoWidth;
        Bitmap combinedBmp = Bitmap.createBitmap(qrCodeWidth, qrCodeHeight,
                Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(combinedBmp);
            canvas.drawBitmap(qrCodeBitmap, 0, 0, null);
            // The logo is placed centred in unscaled coordinates and then scaled about the centre.
            // In the 280/140 example it spans 70 to 210, which maps to 105 to 175, that is 70 px
            // wide and still centred.
            canvas.scale(scale, scale, qrCodeWidth / 2, qrCodeHeight / 2);
            canvas.drawBitmap(logo, (qrCodeWidth - logoWidth) / 2,
                    (qrCodeHeight - logoHeight) / 2, null);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        } catch (Exception e) {
            e.getStackTrace();
            combinedBmp = null;
        }
        return combinedBmp;
    }

    /**
     * 检查是否存在待处理的条目
     */
    @Override
    public void hasPendingEntries(final ResultCallback<Boolean> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Once the user has entered the device list, nothing counts as pending, whatever
                // the caches hold. The callback runs on the worker thread in every branch.
                if (context.getDataManager().getSecurityApi().hasEnteredDeviceList()) {
                    callback.onResult(false);
                } else if (wipeInfoList != null && wipeInfoList.size() > 0) {
                    callback.onResult(true);
                } else {
                    // Only when the cache is empty or null is the server asked, and its answer is
                    // not stored here.
                    List<TimedEntry> list = context.getDataManager().getSecurityApi().getDeviceList();
                    if (list != null && list.size() > 0) {
                        callback.onResult(true);
                    } else {
                        callback.onResult(false);
                    }
                }
            }
        });
    }

    @Override
    public void loadChatExts(final ResultCallback<Boolean> callback) {

        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Sends the stored version, for example {"version":5}, so the server can reply
                // relative to what is already held.
                String sendChatExtGetPost = String.format("{\"version\":%d}", context.getDataManager().getStorage().getChatExtVersion());
                YDCipherHttp.post(YDURL.Apps.ChatExtGet, sendChatExtGetPost, new ResponseParser<Void>() {
                    @Override
                    public Void parseSuccess(YDHttpResponse response) {
                        // The chat extension data is stored in the parseError callback, and
                        // parseSuccess marks it as not loaded. This callback order decides when
                        // getChatExtEntrance stops refetching.
                        return parseChatExts(response);
                    }

                    @Override
                    public Void parseError(YDHttpResponse response) {
                        return handleChatExtFailure(response);
                    }

                    // Stores the new version and the chatexts object, marks the data loaded so
                    // getChatExtEntrance stops refetching, and reports true on the worker thread.
                    public Void parseChatExts(YDHttpResponse response) {
                        // Assumes a body containing extInfo, otherwise this line throws before
                        // anything is stored.
                        long version = response.getJsonBody().getJSONObject("extInfo").getLongValue("version");
                        JSONObject chatExtensions = response.getJsonBody().getJSONObject("extInfo").getJSONObject("chatexts");
                        context.getDataManager().getStorage().setChatExtVersion(version);
                        context.getDataManager().getStorage().saveChatExts(chatExtensions);
                        chatExtLoaded = true;
                        if (callback != null) {
                            callback.onResult(true);
                        }
                        return null;
                    }

                    // Clears the loaded flag so the next getChatExtEntrance call fetches again,
                    // and reports false.
                    public Void handleChatExtFailure(YDHttpResponse response) {
                        chatExtLoaded = false;
                        if (callback != null) {
                            callback.onResult(false);
                        }
                        return null;
                    }
                });
            }
        });

    }

    @Override
    public void getChatExtEntrance(final ResultCallback<String> callback) {
        if (chatExtLoaded) {
            // When already loaded, the callback runs synchronously on the caller's thread.
            // Otherwise it is posted to the main thread after loadChatExts finishes.
            callback.onResult(context.getDataManager().getStorage().getChatExtEntrance());
        } else {
            // The outcome flag is ignored, and on failure the entrance is still read from storage,
            // so it may be an older stored value or none.
            loadChatExts(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    final String token = context.getDataManager().getStorage().getChatExtEntrance();
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(token);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void loadDeviceList(final ResultCallback<List<TimedEntry>>... callbacks) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Only the first of the varargs callbacks is used, and any others are ignored.
                ResultCallback<List<TimedEntry>> callback = null;
                if (callbacks.length > 0) {
                    callback = callbacks[0];
                }
                // The cached list is sorted in place and delivered first, possibly as null, on the
                // worker thread.
                if (wipeInfoList != null) {
                    Collections.sort(wipeInfoList);
                }
                if (callback != null) {
                    callback.onResult(wipeInfoList);
                }
                // A null server result keeps the old cache and skips the second callback. A
                // non-null result replaces the cache and is delivered as a second call.
                List<TimedEntry> list = context.getDataManager().getSecurityApi().getDeviceList();
                if (list != null) {
                    Collections.sort(list);
                    wipeInfoList = list;
                }
                if (callback != null && list != null) {
                    callback.onResult(list);
                }
            }
        });
    }

    @Override
    public void loadWipeInfos(final ResultCallback<Pair<Boolean, List<WipeInfo>>>... callbacks) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                ResultCallback<Pair<Boolean, List<WipeInfo>>> callback = null;
                if (callbacks.length > 0) {
                    callback = callbacks[0];
                }
                // The server pair is passed on unchanged, and nothing is cached here.
                final Pair<Boolean, List<WipeInfo>> result = context.getDataManager().getSecurityApi().getWipeList();
                if (callback != null) {
                    final ResultCallback<Pair<Boolean, List<WipeInfo>>> finalCallback = callback;
                    // Unlike loadDeviceList, this result is delivered on the main thread.
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            finalCallback.onResult(result);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void checkLogin(final ResultCallback<Boolean> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // All three values are read on the worker thread, then used on the main thread,
                // where the logout check also runs.
                final boolean loggedIn = ApiClient2.getInstance().isHttpTokenValid();
                final String token = context.getDataManager().getAccount().getToken();
                final boolean isInBackground = AppModelManager.getInstance().isRunningInBackground();
                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (null != callback) {
                            callback.onResult(loggedIn);
                        }
                        // 在确认用户未退出，但是本地token被清了的情况下，设置当前用户为退出状态
                        if (loggedIn && StringUtils.isEmpty(token) && !isInBackground) {
                            AppLifecycle lifecycle = AppContext.instance.getLifecycle();
                            if (lifecycle != null) {
                                lifecycle.handleLogout();
                            }
                        }
                    }
                });

            }
        });
    }


    @Override
    public void wipeDevice(final String deviceId, final ResultCallback<Pair<String, Boolean>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                final boolean verified = context.getDataManager().getSecurityApi().wipeDevice(deviceId);
                // The callback runs on the worker thread, and it must be non-null here, unlike in
                // reportWiped.
                callback.onResult(new Pair<>(deviceId, verified));
            }
        });
    }

    @Override
    public void reportWiped(final long userId, final String deviceId, final ResultCallback<Pair<String, Boolean>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // The callback here is optional and, when given, runs on the worker thread.
                final boolean verified = context.getDataManager().getSecurityApi().reportWiped(userId, deviceId);
                if (callback != null) {
                    callback.onResult(new Pair<>(deviceId, verified));
                }
            }
        });
    }

    @Override
    public void setEnteredDeviceList(boolean entered) {
        // Runs on the caller's thread. The stored flag is what hasPendingEntries checks first.
        context.getDataManager().getSecurityApi().setEnteredDeviceList(entered);
        // Posted with no payload after the flag is stored, so listeners can query the new state.
        NotificationCenter.post("setHasEnterDeviceList");
    }
}
