/*
 * Declares, with no behavior of its own, the app-side operations a concrete model supplies. Some
 * results come back at once from getters and is-checks. Others reach a ResultCallback passed to a
 * load or fetch method, and several fetch methods take no callback at all. Every method is
 * abstract, so no state is held and no call order is enforced at this level.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;

import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.item.DepartmentNode;
import im.xinda.youdu.item.FileInfo;
import im.xinda.youdu.item.NotificationItem;
import im.xinda.youdu.item.SelectionItem;
import im.xinda.youdu.item.UiSimpleUserInfo;
import im.xinda.youdu.utils.ResultCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract contract for app data: app list, notices, stickers, per-session notification times and
 * location. The package-private constructor means only classes in this package can subclass it.
 */
public abstract class AppModel {

    AppModel() {
    }

    public abstract AppInfo getAppInfo(String appId, boolean refresh);

    public abstract void fetchFavMessages();

    public abstract void setPhoneIdentifyFloatY(int floatY);

    public abstract void addFreqUser(long userId);

    public abstract void saveLocation(LatLng latLng);

    /**
     * Frequent users, sessions and departments each have add, remove, is-check and load methods;
     * user and department ids are longs and session ids are strings.
     */
    public abstract void loadFreqUsers(ResultCallback<List<UiSimpleUserInfo>> callback);

    public abstract void addFreqSession(String sessionId);

    public abstract void addFavMessage(String sessionId, long msgId);

    public abstract void fetchAppUrl(String appId, ResultCallback<Pair<String, String>> callback);

    public abstract void saveAnnouncement(String sessionId, String title, String content, ResultCallback<Boolean> callback);

    /**
     * Sticky state is set here with a long maxMsgId, read per session by isSticky and as a whole
     * by getStickyMap, whose Long values are keyed by strings.
     */
    public abstract void setSticky(String sessionId, boolean sticky, long maxMsgId);

    public abstract void fetchAnnouncement(String sessionId, boolean force, ResultCallback<NotificationItem> callback);

    /**
     * The map's keys are strings and its values are long timestamps, the same shape
     * getNotificationMap returns.
     */
    public abstract void saveNotifications(Map<String, Long> timestamps);

    public abstract void setPhoneIdentify(boolean enabled);

    public abstract void loadFreqSessions(boolean orgGroupsOnly, ResultCallback<List<SelectionItem>> callback);

    /**
     * onAppListPush, onAppNoticePush and onTransmitPush take undecoded push bytes and leave
     * parsing to the subclass.
     */
    public abstract void onAppListPush(byte[] bytes);

    /**
     * Protected, so only subclasses and this package can trigger an upload.
     */
    protected abstract void uploadHotContacts();

    public abstract void removeFreqUser(long userId);

    public abstract void loadSelectableSessions(ResultCallback<List<SelectionItem>> callback);

    public abstract void removeFreqSession(String sessionId);

    public abstract void removeFavMessage(String sessionId, long msgId);

    public abstract void saveShortcuts(List<AppInfo> apps);

    public abstract void loadAppInfos(boolean refresh, ResultCallback<List<AppInfo>> callback);

    public abstract void onAppNoticePush(byte[] bytes);

    public abstract List<AppInfo> getShortcuts();

    public abstract void addFreqDept(long deptId);

    public abstract void loadFreqDepts(ResultCallback<DepartmentNode> callback);

    public abstract void setAppKey(String appKey);

    public abstract void addStickers(List<String> paths);

    public abstract void onTransmitPush(byte[] bytes);

    public abstract void fetchWorkPanel();

    public abstract void removeFreqDept(long deptId);

    public abstract void loadCachedShortcuts(ResultCallback<List<AppInfo>> callback);

    public abstract void saveCustomStickers(List<FileInfo> list);

    public abstract boolean isFreqSession(String sessionId);

    public abstract void fetchAppNotices();

    public abstract void loadShortcuts(ResultCallback<List<AppInfo>> callback);

    public abstract void addSticker(String attachmentId);

    public abstract boolean isFreqUser(long userId);

    /**
     * Returns a boolean, unlike the other save methods here; getStickerLastPositions reads the
     * list back.
     */
    public abstract boolean saveStickerLastPositions(List<Integer> positions);

    public abstract List<AppNotice> getNotices();

    public abstract void openApp(String appId);

    public abstract boolean isFreqDept(long deptId);

    public abstract void startSync();

    /**
     * The offline password has save, clear, check and get operations; checkOfflinePassword takes a
     * candidate and answers with a boolean.
     */
    public abstract void saveOfflinePassword(String password);

    public abstract List<FileInfo> getCustomStickers();

    public abstract void removeNewAppId(String appId);

    public abstract void clearOfflinePassword();

    public abstract boolean checkOfflinePassword(String password);

    public abstract String getOfflinePassword();

    public abstract boolean isSticky(String sessionId);

    public abstract NotificationItem getAnnouncement(String sessionId);

    public abstract List<JSONObject> getDeletedSessions();

    public abstract List<Integer> getStickerLastPositions();

    public abstract void markFirstLaunchFinished();

    public abstract List<JSONObject> getDrafts();

    /**
     * A ConcurrentHashMap lets callers on different threads read and update entries without extra
     * locking; saveNotifications takes the same key and value types.
     */
    public abstract ConcurrentHashMap<String, Long> getNotificationMap();

    public abstract List<AppInfo> getAllApps();

    /**
     * Phone identify state combines an enabled flag, a viewed flag set by markPhoneIdentifyViewed,
     * and an int that setPhoneIdentifyFloatY writes and getPhoneIdentifyFloatY reads.
     */
    public abstract boolean isPhoneIdentify();

    public abstract void markPhoneIdentifyViewed();

    public abstract boolean hasViewedPhoneIdentify();

    public abstract int getPhoneIdentifyFloatY();

    public abstract LatLng getLocation();

    public abstract void refreshSticky();

    public abstract Map<String, Long> getStickyMap();
}
