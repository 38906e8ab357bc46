/*
 * Turns incoming chat messages, call events, app notices and system notices into Android
 * status-bar notifications, sets the launcher badge where the device supports it, and runs a
 * draggable floating window for an ongoing call. Messages pass through handleMessage on a
 * single-thread executor: shouldNotify decides whether to alert, per-session CountHolder records
 * track how many messages a notification covers, and showSessionNotification allocates an id and
 * posts it. Per-account notify times from the file model are each session's baseline, so counts
 * start over once a session is cancelled. The call window is opened by startFloatingCall and
 * closed by hideFloatWindow or openActiveCall, while its timer and snap animation repost
 * themselves on the main thread.
 */
package im.xinda.youdu.ui.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.item.CountHolder;
import im.xinda.youdu.item.ImmediateEventInfo;
import im.xinda.youdu.item.MediaChatInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutor;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.PackageUtils;
import im.xinda.youdu.loader.RingtonePlayer;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.model.ModelManagerImpl;
import im.xinda.youdu.model.UserStateService;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.EnterpriseAppActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.activities.VideoViewActivity;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.fragment.NotifyMode;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.navigation.PermissionUtils;
import im.xinda.youdu.utils.ActivityStack;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide singleton reached through getInstance. The message bookkeeping (pendingSessions,
 * sessionRecords, notificationIds, badgeCounts) is changed both from the executor and from the
 * public cancel and reset methods, and notifyLock is taken around the steps that allocate or drop
 * notification ids.
 */
public class NotificationService {
    private static NotificationService instance;
    /**
     * Session whose event notification showImmediateEvent posted under id -4;
     * cancelSessionNotification cancels that id when it is asked to cancel this session.
     */
    private String noticeSessionId;
    /**
     * Compared in shouldNotify: a message for this session does not get a notification, only a
     * short vibration that is throttled to one per second.
     */
    public static String currentSessionId;
    /**
     * Set by cancelAllNotifications; handleMessage calls that method only while this is false, so
     * the clearing step runs once for the first message that alerts.
     */
    public static boolean notificationsCleared = false;
    /**
     * Compared case-insensitively with Build.MANUFACTURER by checkUnknownManufacturer.
     */
    public static final String[] knownManufacturers = new String[]{"xiaomi", "huawei", "meizu"};
    public static final int[] vendorFlags = new int[]{-1, -1, 5};
    public static long lastNotifyTime;
    /**
     * Time of the last sound alert. The starting value of -1 lets the first one-second throttle
     * check in showSessionNotification pass.
     */
    private static long lastAlertTime = -1L;
    /**
     * Time of the last vibration, whether from showSessionNotification or from the open-session
     * path in shouldNotify. Both paths skip vibrating within one second of it.
     */
    private static long lastVibrateTime = -1L;
    /**
     * Standard vibrate pattern of alternating off and on durations: no delay, then 300 ms of
     * vibration.
     */
    public static long[] vibratePattern = new long[]{0L, 300L};
    /**
     * Fixed ids cancelled by resetNotifications. In this class, -1 is the shared summary when
     * content is hidden, -2 app notices, -3 calls, -4 immediate events and -5 system notices.
     */
    public static final int[] badgeIdsToCancel = new int[]{-1, -2, -3, -4, -5};
    private RingtonePlayer ringtonePlayer;
    private LinearLayout floatView;
    /**
     * True when Build.MANUFACTURER matches an entry of knownManufacturers. The constructor stores
     * the negation of checkUnknownManufacturer, and that method returns true for a non-match.
     */
    private boolean unknownManufacturer = false;
    /**
     * Computed once in the constructor by isBadgeSupported; updateBadge does nothing while it is
     * false.
     */
    private boolean badgeSupported = false;
    private boolean voipNotificationShown;
    /**
     * Sessions that currently have notified, unread messages. Its size is the conversation count
     * in the summary text, and getTotalMessageCount sums the records of these sessions. The set is
     * backed by a concurrent map because both the executor and the main-thread cancel paths change
     * it.
     */
    private Set<String> pendingSessions = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Single thread, so message handling, the clearTask repost and the VoIP notifications run one
     * at a time and in the order they were posted.
     */
    private TaskExecutor executor;
    /**
     * Session id mapped to the highest message id seen for notification. Read it through
     * getSessionNotifyTimes, which loads it for the current model manager; the field itself can be
     * stale or unset.
     */
    private ConcurrentHashMap<String, Long> sessionNotifyTimes;
    /**
     * Model manager the notify-time map was loaded from; getSessionNotifyTimes compares against it
     * to detect an account switch.
     */
    private ModelManagerImpl notifyTimesModel;
    private ReentrantLock notifyLock;
    /**
     * Ids of the posted per-session notifications, oldest first. allocateNotificationId appends
     * last+1 and trims the list to four entries.
     */
    private List<Integer> notificationIds;
    /**
     * Per-session CountHolder with the base message id, the message count and the notification id;
     * getSessionRecord creates entries on demand.
     */
    private Map<String, CountHolder> sessionRecords;
    /**
     * Notification id mapped to the badge number given to it. Only the per-vendor branch in
     * showSessionNotification fills it, to split the total badge across notifications.
     */
    private ConcurrentHashMap<Integer, Integer> badgeCounts;
    /**
     * Handler on the main looper; it runs clearTask.
     */
    private Handler handler;
    /**
     * Runs 60 seconds after the latest session notification. It decrements the total first because
     * showSessionNotification increments it again, then reposts the last sender, content and
     * session on the executor.
     */
    private Runnable clearTask;
    /**
     * Static running total of notified messages. getTotalMessageCount recomputes it from the
     * pending records, overwriting any increments or decrements.
     */
    private static int totalMessageCount;
    /**
     * Last arguments given to showSessionNotification, kept so clearTask can post the same
     * notification again.
     */
    private String lastSessionId;
    private String lastSender;
    private String lastContent;
    /**
     * Set after a reset or a badge cancel and cleared when a session notification is posted.
     * resetNotifications skips its work when this is true and no ids are tracked.
     */
    private boolean notificationsCancelled;
    private WindowManager windowManager;
    /**
     * Set by startFloatingCall. hideFloatWindow removes the view only while this is true; the
     * constructor sets it to false, so unboxing it is never null.
     */
    private Boolean floatWindowShown;

    private NotificationService() {
        this.executor = TaskExecutors.singleThread("NotificationServiceExecutor");
        this.notifyLock = new ReentrantLock();
        this.notificationIds = new ArrayList();
        this.sessionRecords = new ConcurrentHashMap();
        this.badgeCounts = new ConcurrentHashMap();
        this.handler = new Handler(Looper.getMainLooper());
        this.clearTask = new Runnable() {
            public void run() {
                --NotificationService.totalMessageCount;
                NotificationService.this.executor.post(new Task() {
                    public void run() {
                        NotificationService.this.showSessionNotification(NotificationService.this.lastSender, NotificationService.this.lastContent, NotificationService.this.lastSessionId);
                    }
                });
            }
        };
        this.windowManager = null;
        this.floatWindowShown = false;
        // Both values depend only on Build.MANUFACTURER and the installed launcher, so they are
        // computed once when the singleton is built.
        this.unknownManufacturer = !this.checkUnknownManufacturer();
        this.badgeSupported = this.isBadgeSupported();
    }

    /**
     * The method is synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized NotificationService getInstance() {
        if (instance == null) {
            instance = new NotificationService();
        }
        return instance;
    }

    /**
     * Entry point for a new message; force is false, so shouldNotify applies the read-state and
     * notify-time checks.
     */
    public void onMessage(MessageInfo info) {
        this.handleMessage(info, false);
    }

    /**
     * All work happens in a task on the single-thread executor. A message either alerts, or only
     * updates the counts so a later summary or badge includes it, or, when its session is all
     * read, cancels that session's notification.
     */
    private void handleMessage(final MessageInfo info, final boolean force) {
        this.executor.post(new Task() {
            public void run() {
                // Messages whose session is unknown, or whose sender id is 0, are logged and
                // dropped.
                Session session = AppContext.instance.getModelManager().getSessionModel().getSession(info.getSessionId());
                if (session == null) {
                    LogUtils.error("handle a message info, but session info is null");
                } else if (info.getSender() == 0L) {
                    LogUtils.error("handle a message info, but sender's id is 0");
                } else if (!NotificationService.this.shouldNotify(session, info, force)) {
                    // Not alerting but still unread: unless forced, shouldNotify has just stored
                    // this message id as the notify time, so the comparison holds for the newest
                    // message. The count and the pending set are updated anyway so the next
                    // notification covers it.
                    if (!session.isAllRead() && info.getMsgId() >= NotificationService.this.getSessionNotifyTime(session.getSessionId())) {
                        NotificationService.this.updateNotificationRecord(session, info.getMsgId());
                        if (!NotificationService.this.pendingSessions.contains(session.getSessionId())) {
                            NotificationService.this.pendingSessions.add(session.getSessionId());
                        }

                        // NotifyMode.unreadCount == -1 means NotifyMode supplies no count, so the
                        // badge is recomputed here from the pending records.
                        if (NotifyMode.unreadCount == -1) {
                            NotificationService.this.refreshBadge();
                        }
                    } else if (session.isAllRead()) {
                        // Cancelling is posted to the main thread, where the other public cancel
                        // calls also run.
                        TaskExecutors.mainThread().post(new Task() {
                            protected void run() throws Exception {
                                NotificationService.this.cancelSessionNotification(session.getSessionId());
                            }
                        });
                    }
                } else {
                    // The first message that alerts clears leftover notifications once;
                    // cancelAllNotifications cancels them only when unknownManufacturer is true.
                    if (!NotificationService.notificationsCleared) {
                        NotificationService.this.cancelAllNotifications();
                    }

                    NotificationService.this.updateNotificationRecord(session, info.getMsgId());
                    Pair text;
                    // Devices matched by knownManufacturers get their title and content from
                    // MessageUtils.buildNotificationPair; all others use buildMessageContent.
                    if (NotificationService.this.unknownManufacturer) {
                        text = MessageUtils.buildNotificationPair(info, force);
                    } else {
                        text = NotificationService.this.buildMessageContent(session, info, force);
                    }

                    // A null title means the message is suppressed (see buildMessageContent), so
                    // nothing is posted and the 60-second repost timer is not reset.
                    if (text.first != null) {
                        // Removing the pending clearTask and posting it again after the
                        // notification restarts the 60-second repost from this message.
                        NotificationService.this.handler.removeCallbacks(NotificationService.this.clearTask);
                        Integer count = NotificationService.this.getSessionRecord(info.getSessionId()).getCount();
                        // Example: a count of 1 shows the content as is; a count of 3 uses the
                        // fs2_amount_content string with "3" and the content.
                        NotificationService.this.showSessionNotification((String) text.first, count == 1 ? (String) text.second : ResourceUtils.getString(R.string.fs2_amount_content, "" + count, text.second), session.getSessionId());
                        NotificationService.this.handler.postDelayed(NotificationService.this.clearTask, 60000L);
                    }

                }
            }
        });
    }

    /**
     * Returns (null, "") when the plain summary ends with the character whose code is 5 and the
     * alert is not forced; handleMessage treats that as "do not notify". Otherwise the title is
     * the session's display text and the content is the summary, prefixed with the sender's name
     * in group and multi-chat sessions.
     */
    private Pair<String, String> buildMessageContent(Session sessionInfo, MessageInfo info, boolean forcedSound) {
        String content = MessageUtils.getPlainSummary(info);
        String prefix;
        String topic;
        Pair ret;
        if (content.length() > 0 && content.charAt(content.length() - 1) == 5 && !forcedSound) {
            ret = new Pair(null, "");
        } else {
            prefix = "";
            // The prefix is skipped for content ending in that character even when forced, and it
            // is skipped in one-to-one sessions.
            if ((content.length() <= 0 || content.charAt(content.length() - 1) != 5) && (sessionInfo.isGroup() || sessionInfo.isMultiChat())) {
                prefix = MessageUtils.getUserName(info.getSender()) + ": ";
            }

            topic = MessageUtils.getSessionDisplayText(sessionInfo);
            // The broadcast and system session titles are swapped for their notification wording;
            // any other title passes through unchanged.
            if (topic.equals(ResourceUtils.getString(R.string.broadcast_msg))) {
                topic = ResourceUtils.getString(R.string.broadcast);
            } else if (topic.equals(ResourceUtils.getString(R.string.system_msg))) {
                topic = ResourceUtils.getString(R.string.system_msg_notification);
            }

            content = prefix + content;
            ret = new Pair(topic, content);
        }

        return ret;
    }

    /**
     * True for the two manufacturer names on the next line. For the third name it is true only if
     * that vendor's launcher package has a version code of at least 63029; any exception, such as
     * the package not being found, falls through to false, as do all other manufacturers.
     */
    private boolean isBadgeSupported() {
        boolean ret = true;
        if (!"xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && !"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                try {
                    PackageInfo pInfo = YouduApp.getAppContext().getPackageManager().getPackageInfo("com.huawei.android.launcher", 0);
                    int vcode = pInfo.versionCode;
                    if (vcode >= 63029) {
                        return ret;
                    }
                } catch (Exception e) {
                    ;
                }
            }

            ret = false;
        }

        return ret;
    }

    /**
     * Returns 0 when the session has no stored time, so any positive message id compares above it.
     */
    private long getSessionNotifyTime(String sessionId) {
        Long ret = this.getSessionNotifyTimes().get(sessionId);
        return ret != null ? ret.longValue() : 0L;
    }

    /**
     * Creates the record on first use and fills an unset base with the stored notify time. Callers
     * may therefore unbox getBaseMsgId without a null check.
     */
    private CountHolder getSessionRecord(String sessionId) {
        CountHolder record = this.sessionRecords.get(sessionId);
        if (record == null) {
            record = new CountHolder();
            this.sessionRecords.put(sessionId, record);
        }

        if (record.getBaseMsgId() == null) {
            record.setBaseMsgId(this.getSessionNotifyTime(sessionId));
        }

        return record;
    }

    private Map<String, Long> getSessionNotifyTimes() {
        // The times are the signed-in account's: once another account's models are in use, its own are loaded.
        if (this.notifyTimesModel != AppContext.instance.getModelManager()) {
            this.notifyTimesModel = AppContext.instance.getModelManager();
            this.sessionNotifyTimes = this.notifyTimesModel.getFileModel().getNotificationMap();
        }

        return this.sessionNotifyTimes;
    }

    /**
     * The count is the message-id distance from the base, capped by the session's unread count and
     * raised to at least 1. Example: base 100, message 103, unread 5 gives min(3, 5) = 3; message
     * 100 gives 0, which is stored as 1 and logged.
     */
    private void updateNotificationRecord(Session sessionInfo, long notifyTime) {
        CountHolder record = this.getSessionRecord(sessionInfo.getSessionId());
        int count = Math.min((int) (notifyTime - record.getBaseMsgId().longValue()), sessionInfo.getUnreadCount());
        record.setCount(Math.max(count, 1));
        if (count < 1) {
            LogUtils.debug("updateNotificationRecord:" + sessionInfo.getSessionId() + "," + sessionInfo.getVisibility() + "," + sessionInfo.getLastReadMsgId() + "," + sessionInfo.getMaxMsgId());
        }

    }

    /**
     * Gives the session a notification id, reusing it when the session already owns the newest
     * one. Otherwise the session moves to last+1, so the most recently notified session has the
     * highest id. Example: ids [1,2,3,4] and a new session gives id 5, then the list holds five
     * entries, so id 1 is cancelled and removed.
     */
    private int allocateNotificationId(NotificationManager nm, String sessionId) {
        int notificationId = 0;
        CountHolder info = this.getSessionRecord(sessionId);
        Integer existedId = info.getNotificationId();
        boolean isNewId = false;
        int cancelledId = 0;
        if (this.notificationIds.size() > 0) {
            // The first entry is the oldest id, captured before the list changes so it can be
            // cancelled if the list grows past four.
            cancelledId = this.notificationIds.get(0).intValue();
            notificationId = this.notificationIds.get(this.notificationIds.size() - 1).intValue();
        }

        // A session without an id takes last+1; with an empty list that is 0 + 1 = 1.
        if (existedId == null) {
            isNewId = true;
            existedId = notificationId + 1;
        } else if (existedId.intValue() != notificationId) {
            isNewId = true;
            if (this.notificationIds.contains(existedId)) {
                nm.cancel(existedId.intValue());
                this.notificationIds.remove(existedId);
                this.badgeCounts.remove(existedId);
            }

            existedId = notificationId + 1;
        }

        if (isNewId) {
            this.notificationIds.add(existedId);
            info.setNotificationId(existedId);
            // keep at most four notifications, dropping the oldest
            if (this.notificationIds.size() > 4) {
                nm.cancel(cancelledId);
                this.badgeCounts.remove(cancelledId);
                this.notificationIds.remove(0);
            }
        }

        return existedId.intValue();
    }

    /**
     * Called on the executor, both from handleMessage and from clearTask. Sound and vibration are
     * turned off during silent hours, and also within one second of the last sound alert, so
     * bursts of messages give one audible alert.
     */
    private void showSessionNotification(String sender, String text, String sessionId) {
        lastSessionId = sessionId;
        lastSender = sender;
        lastContent = text;
        boolean playSound = AppContext.instance.getModelManager().getNotifySetting().isSoundEnabled();
        boolean vibrate = AppContext.instance.getModelManager().getNotifySetting().isVibrationEnabled();
        boolean ios = AppContext.instance.getModelManager().getNotifySetting().isShowContentEnabled();
        if (AppContext.instance.getModelManager().getNotifySetting().isInSilentHours()) {
            vibrate = false;
            playSound = false;
        } else if (System.currentTimeMillis() - lastAlertTime <= 1000L) {
            vibrate = false;
            playSound = false;
        }

        // Playing a sound also counts as a vibration for the one-second throttle in shouldNotify.
        if (playSound) {
            lastAlertTime = System.currentTimeMillis();
            lastVibrateTime = lastAlertTime;
        } else if (vibrate) {
            lastVibrateTime = System.currentTimeMillis();
        }

        Context ctx = YouduApp.getAppContext();
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setAction("NotificationService");
        // With content hidden, the session id extra is empty, so tapping does not carry a session
        // id.
        intent.putExtra("sessionId", ios ? sessionId : "");
        intent.putExtra("buin", AppContext.instance.getModelManager().getAccountModel().getBuin());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId;
        // The increment pairs with the decrement in clearTask; getTotalMessageCount replaces the
        // total when the summary or the badge is computed.
        ++totalMessageCount;

        try {
            // The pending set and the id list change together under notifyLock, the same lock the
            // cancel and reset paths take.
            this.notifyLock.lock();
            if (!this.pendingSessions.contains(sessionId)) {
                this.pendingSessions.add(sessionId);
            }

            if (ios) {
                notificationId = this.allocateNotificationId(nm, sessionId);
            } else {
                // With content hidden, every session shares id -1, so each post replaces the one
                // summary notification.
                notificationId = -1;
            }
        } finally {
            this.notifyLock.unlock();
        }

        // The summary text counts conversations and messages. Example: two pending sessions with
        // counts 2 and 3 pass "2" and "5", in reverse order when ResourceUtils.isReversedOrder is
        // true.
        if (!ios) {
            sender = ResourceUtils.getAppName();
            if (ResourceUtils.isReversedOrder()) {
                text = ResourceUtils.getString(R.string.fs2_amount_msg_from_conversation, "" + this.getTotalMessageCount(), "" + this.pendingSessions.size());
            } else {
                text = ResourceUtils.getString(R.string.fs2_amount_msg_from_conversation, "" + this.pendingSessions.size(), "" + this.getTotalMessageCount());
            }
        }

        // Using the notification id as the request code keeps each session's PendingIntent
        // separate; FLAG_UPDATE_CURRENT swaps the extras into an existing matching one.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = this.buildNotification(ctx, text, pendingIntent, sender, text, playSound, vibrate, this.getLargeIcon(sessionId, ios));
        // Nothing is posted while LoginActivity is on the activity stack; the throttle times above
        // have already been updated.
        if (!ActivityStack.getInstance().contains(LoginActivity.class)) {
            int count = this.getBadgeCount();
            // For this manufacturer the badge number is carried per notification, so this one gets
            // the total minus the numbers held by the other ids, with a floor of 1. Example: total
            // 10, other entries 3 and 4 gives 3.
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                Integer id = this.getSessionRecord(sessionId).getNotificationId();
                int total = 0;

                for (Map.Entry<Integer, Integer> entry : this.badgeCounts.entrySet()) {
                    total = entry.getKey().equals(id) ? total : total + entry.getValue().intValue();
                }

                count = Math.max(1, count - total);
                this.badgeCounts.put(notificationId, count);
            }

            this.updateBadge(notification, count);
            nm.notify(notificationId, notification);
            this.notificationsCancelled = false;
        }
    }

    /**
     * True when unknownManufacturer is false or the manufacturer is the one named here;
     * getLargeIcon uses it to choose the session avatar over the app drawable.
     */
    private boolean canShowBadge() {
        return !this.unknownManufacturer || Build.MANUFACTURER.equalsIgnoreCase("huawei");
    }

    /**
     * Returns false as soon as Build.MANUFACTURER matches an entry of knownManufacturers, and true
     * when nothing matches.
     */
    private boolean checkUnknownManufacturer() {
        boolean ret = false;
        String manu = Build.MANUFACTURER;
        String[] manufacturers = knownManufacturers;
        int length = manufacturers.length;

        for (int index = 0; index < length; ++index) {
            String name = manufacturers[index];
            if (name.equalsIgnoreCase(manu)) {
                return ret;
            }
        }

        ret = true;
        return ret;
    }

    /**
     * Adds NotifyMode's unread count when it is set (not -1), and otherwise the notified-message
     * total. Example: 7 unread, NotifyMode at -1, pending counts 2 and 3 gives 12.
     */
    private int getBadgeCount() {
        int count = MessageUtils.getTotalUnread();
        if (NotifyMode.unreadCount != -1) {
            count += NotifyMode.unreadCount;
        } else {
            count += this.getTotalMessageCount();
        }

        return count;
    }

    /**
     * Shows the session's avatar when content is shown and canShowBadge is true; otherwise it
     * shows the app drawable.
     */
    private Bitmap getLargeIcon(String sessionId, boolean ios) {
        return ios && this.canShowBadge() ? AppContext.instance.getModelManager().getAvatarModel().loadBitmap(sessionId, false) : ((BitmapDrawable) ContextCompat.getDrawable(YouduApp.getAppContext(), R.drawable.a10)).getBitmap();
    }

    /**
     * Rebuilds the static total from the pending sessions' records. The for-loop's update clause
     * adds each record's count after the body has fetched it, so each session is counted once.
     */
    private int getTotalMessageCount() {
        totalMessageCount = 0;

        String sessionId;
        CountHolder record;
        for (Iterator<String> iterator = this.pendingSessions.iterator(); iterator.hasNext(); totalMessageCount += record.getCount().intValue()) {
            sessionId = iterator.next();
            record = this.getSessionRecord(sessionId);
        }

        if (this.pendingSessions.size() > 3 && LogUtils.debugEnabled) {
            // This debug loop only logs each pending session's record; the total is left as is.
            for (Iterator<String> debugIterator = this.pendingSessions.iterator(); debugIterator.hasNext(); ) {
                // With more than three pending sessions and debug logging on, each record is
                // logged together with the session's read state.
                sessionId = debugIterator.next();
                record = this.getSessionRecord(sessionId);
                LogUtils.debug("getMsgSize: " + sessionId + "," + record.getBaseMsgId() + "," + record.getCount() + "," + record.getNotificationId());
                Session info = AppContext.instance.getModelManager().getSessionModel().getSession(sessionId);
                if (info != null) {
                    LogUtils.debug("sessionInfo: " + info.getVisibility() + "," + info.getMaxMsgId() + "," + info.getLastReadMsgId() + "," + this.getSessionNotifyTime(sessionId));
                }
            }
        }

        return totalMessageCount;
    }

    /**
     * Sound plays only when VideoViewActivity.firstPlay is also true; vibration follows the
     * caller's flag.
     */
    private Notification buildNotification(Context ctx, String ticker, PendingIntent pendingIntent, String title, String text, boolean playSound, boolean vibrate, Bitmap icon) {
        return this.createNotification(ctx, ticker, pendingIntent, title, text, playSound && VideoViewActivity.firstPlay, vibrate, icon);
    }

    /**
     * Uses a white light blinking 1 s on and 3 s off, and auto-cancel on tap. Sound uses the
     * default notification ringtone or none, and a {0, 0} pattern stands in when vibration is off
     * so the device does not vibrate.
     */
    @TargetApi(11)
    private Notification createNotification(Context ctx, String ticker, PendingIntent pendingIntent, String title, String text, boolean playSound, boolean vibrate, Bitmap icon) {
        Notification.Builder builder = new Notification.Builder(ctx);
        builder.setSmallIcon(R.drawable.a40_001).setLargeIcon(icon).setTicker(ticker).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentIntent(pendingIntent).setContentTitle(title).setContentText(text).setLights(Color.argb(255, 255, 255, 255), 1000, 3000).setSound(playSound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null).setVibrate(vibrate ? vibratePattern : new long[]{0L, 0L}).setDefaults(Notification.DEFAULT_LIGHTS);
        return builder.build();
    }

    /**
     * Stops the pending repost when this session was the last one shown, so a read session does
     * not come back after the timer.
     */
    public void cancelSessionNotification(String sessionId) {
        if (sessionId.equals(this.lastSessionId)) {
            this.handler.removeCallbacks(this.clearTask);
        }

        CountHolder info = this.getSessionRecord(sessionId);
        Integer id = info.getNotificationId();
        // Resetting the base to the stored notify time makes the next notification count only
        // messages newer than what was already notified.
        info.setBaseMsgId(this.getSessionNotifyTime(sessionId));
        NotificationManager nm = (NotificationManager) YouduApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (sessionId.equals(this.noticeSessionId)) {
            nm.cancel(-4);
        }

        try {
            // Takes notifyLock, waiting up to one second, before changing the pending set and the
            // id list that allocateNotificationId also uses.
            this.notifyLock.tryLock(1000L, TimeUnit.MILLISECONDS);
            this.pendingSessions.remove(sessionId);
            if (id != null) {
                nm.cancel(id.intValue());
                this.notificationIds.remove(id);
                this.badgeCounts.remove(id);
            }
        } catch (Exception e) {
            LogUtils.exception(e);
        } finally {
            this.notifyLock.unlock();
        }

    }

    /**
     * Only raises the stored time, and saves the whole map through the file model. The
     * getSessionNotifyTime call first loads the map for the current account, so the put writes to
     * that account's map.
     */
    public void updateSessionTime(String sessionId, long time) {
        if (this.getSessionNotifyTime(sessionId) < time) {
            this.sessionNotifyTimes.put(sessionId, time);
            AppContext.instance.getModelManager().getFileModel().saveNotifications(this.sessionNotifyTimes);
        }

    }

    /**
     * Sets the flag on every call, but cancels all notifications only when unknownManufacturer is
     * true.
     */
    private void cancelAllNotifications() {
        notificationsCleared = true;
        if (this.unknownManufacturer) {
            NotificationManager nm = (NotificationManager) YouduApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        }

    }

    /**
     * Zeroes the badge, then cancels every tracked session notification and the fixed ids. It also
     * clears all records and counts, so the next message starts a fresh count from the stored
     * notify times.
     */
    public void resetNotifications() {
        this.updateBadge(null, 0);
        // Skipped when no ids are tracked and the notifications were already cancelled.
        if (!this.notificationIds.isEmpty() || !this.notificationsCancelled) {
            NotificationManager nm = (NotificationManager) YouduApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            this.sessionRecords.clear();
            this.handler.removeCallbacks(this.clearTask);

            int i;
            for (i = 0; i < this.notificationIds.size(); ++i) {
                nm.cancel(this.notificationIds.get(i).intValue());
            }

            for (i = 0; i < badgeIdsToCancel.length; ++i) {
                nm.cancel(badgeIdsToCancel[i]);
            }

            totalMessageCount = 0;

            try {
                this.notifyLock.tryLock(1000L, TimeUnit.MILLISECONDS);
                this.notificationIds.clear();
                this.badgeCounts.clear();
                this.pendingSessions.clear();
            } catch (Exception e) {
                LogUtils.exception(e);
            } finally {
                // The unlock is guarded by isLocked because tryLock may return without the lock.
                if (this.notifyLock.isLocked()) {
                    this.notifyLock.unlock();
                }

            }

            this.notificationsCancelled = true;
        }

    }

    /**
     * Cancels the shared summary id -1 once; a later session notification clears the flag,
     * allowing the next cancel.
     */
    public void cancelBadgeNotification() {
        if (!this.notificationsCancelled) {
            this.notificationsCancelled = true;
            NotificationManager nm = (NotificationManager) YouduApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(-1);
        }

    }

    /**
     * Online events post a notification under id -4. The case has no break, so it also falls into
     * the default branch, which passes every event type to the current activity on the main
     * thread.
     */
    public void showImmediateEvent(final ImmediateEventInfo event) {
        Notification notification;
        NotificationManager nm;
        PendingIntent pendingIntent;
        switch (event.getType()) {
            case Online:
                Intent intent = new Intent(YouduApp.getAppContext(), MainActivity.class);
                intent.setAction("NOTICE_NOTIFICATION");
                intent.putExtra("sessionId", event.getSessionId());
                boolean sound;
                boolean vibrate;
                // Sound and vibration are both turned off during silent hours, and otherwise both
                // are on.
                if (AppContext.instance.getModelManager().getNotifySetting().isInSilentHours()) {
                    vibrate = false;
                    sound = false;
                } else {
                    vibrate = true;
                    sound = true;
                }

                nm = (NotificationManager) YouduApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                pendingIntent = PendingIntent.getActivity(YouduApp.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification = this.buildNotification(YouduApp.getAppContext(), event.getContent(), pendingIntent, ResourceUtils.getAppName(), event.getContent(), sound, vibrate, ((BitmapDrawable) ContextCompat.getDrawable(YouduApp.getAppContext(), R.drawable.a10)).getBitmap());
                // Cancelling before notifying makes the event appear as a new notification instead
                // of updating the old one silently.
                nm.cancel(-4);
                nm.notify(-4, notification);
                this.noticeSessionId = event.getSessionId();
            default:
                TaskExecutors.mainThread().post(new Task() {
                    public void run() {
                        // The current activity is cast to BaseActivity to call onImmediateEvent;
                        // nothing is done when there is no current activity.
                        Activity currentActivity = YouduApp.getCurrentActivity();
                        if (currentActivity != null) {
                            ((BaseActivity) currentActivity).onImmediateEvent(event);
                        }

                    }
                });
        }
    }

    /**
     * Returns true when a status-bar notification should be posted. Unless forced, it first drops
     * messages for all-read sessions and ids at or below the session's base. It then drops the
     * user's own messages, messages while signed in on another client without the reminder
     * setting, hidden-content messages while the app is in the foreground and unlocked, and
     * silenced sessions.
     */
    private boolean shouldNotify(Session sessionInfo, MessageInfo msgInfo, boolean forceAlert) {
        boolean result = false;
        String sessionId = msgInfo.getSessionId();
        if (!forceAlert) {
            CountHolder ret = this.getSessionRecord(sessionId);
            long myUpdateTime = ret.getBaseMsgId().longValue();
            // A session with no stored time gets its base from read state. Example: last read 40,
            // visibility 2, max 50 gives max(42, 49) = 49. myUpdateTime still holds 0, so this
            // message passes the check below.
            if (myUpdateTime == 0L) {
                ret.setBaseMsgId(Math.max(sessionInfo.getLastReadMsgId() + sessionInfo.getVisibility(), sessionInfo.getMaxMsgId() - 1L));
            }

            // The message id is stored before the checks, which is what lets handleMessage's
            // comparison against getSessionNotifyTime accept it.
            this.updateSessionTime(sessionId, msgInfo.getMsgId());
            if (sessionInfo.isAllRead() || myUpdateTime >= msgInfo.getMsgId()) {
                return result;
            }
        }

        long myUserId = AppContext.instance.getModelManager().getAccountModel().getUserId();
        if (msgInfo.getSender() != myUserId) {
            String state = AppContext.instance.getModelManager().getStateModel().getSelfState();
            // The first clause lets an alert through when the user is not online on a PC, web, RTX
            // or Mac client, or when the message-reminder setting is on.
            if ((!state.equals(UserStateService.statePcOnlineText) && !state.equals(UserStateService.stateWebOnlineText) && !state.equals(UserStateService.stateRtxOnlineText) && !state.equals(UserStateService.stateMacOnlineText) || AppContext.instance.getModelManager().getNotifySetting().isMsgRemind())
                    && (AppContext.instance.getModelManager().getNotifySetting().isShowContentEnabled() || !AppCommonUtils.isAppInForeground() || AppCommonUtils.isKeyguardLocked())
                    && !AppContext.instance.getModelManager().getNotifySetting().isSessionSilent(sessionId)) {
                // the open session only vibrates, at most once a second
                if (currentSessionId != null && currentSessionId.equals(sessionId)) {
                    if (System.currentTimeMillis() - lastVibrateTime > 1000L && AppContext.instance.getModelManager().getNotifySetting().isVibrationEnabled()) {
                        AppCommonUtils.vibrate(600L);
                        lastVibrateTime = System.currentTimeMillis();
                    }
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Passes no notification, so only the branches of updateBadge that do not need one change the
     * badge.
     */
    public void refreshBadge() {
        this.updateBadge(null, this.getBadgeCount());
    }

    // sets the launcher badge in the way each vendor supports
    private void updateBadge(Notification notification, int count) {
        if (this.badgeSupported) {
            try {
                String manufacturer = Build.MANUFACTURER;
                Object extraNotification;
                Method method;
                // This branch needs the posted notification, so calls that pass null (refreshBadge
                // and resetNotifications) leave its badge unchanged.
                if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                    if (notification != null) {
                        extraNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
                        method = extraNotification.getClass().getDeclaredMethod("setMessageCount", Integer.TYPE);
                        method.invoke(extraNotification, count);
                    }
                } else if ("huawei".equalsIgnoreCase(manufacturer)) {
                    // This branch asks the launcher's content provider to set the badge number for
                    // the app's DefaultActivity.
                    extraNotification = new Bundle();
                    ((Bundle) extraNotification).putInt("badgenumber", count);
                    ((Bundle) extraNotification).putString("package", PackageUtils.getPackageName(YouduApp.getAppContext()));
                    ((Bundle) extraNotification).putString("class", "im.xinda.youdu.ui.activities.DefaultActivity");
                    YouduApp.getAppContext().getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, (Bundle) extraNotification);
                } else if ("samsung".equalsIgnoreCase(manufacturer)) {
                    // This branch broadcasts the badge count together with the package and the
                    // DefaultActivity class name.
                    extraNotification = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                    ((Intent) extraNotification).putExtra("badge_count", count);
                    ((Intent) extraNotification).putExtra("badge_count_package_name", PackageUtils.getPackageName(YouduApp.getAppContext()));
                    ((Intent) extraNotification).putExtra("badge_count_class_name", "im.xinda.youdu.ui.activities.DefaultActivity");
                    YouduApp.getAppContext().sendBroadcast((Intent) extraNotification);
                }
            } catch (Exception e) {
                ;
            }
        }

    }

    /**
     * Posts after a one-second delay on the main thread, under id -2, so each notice replaces the
     * previous one. Both sound and vibration are requested, but buildNotification still applies
     * the firstPlay check to the sound.
     */
    public void showAppNotice(final AppNotice appNotice, final String appName) {
        TaskExecutors.mainThread().postDelayed(new Task() {
            public void run() {
                Intent intent = new Intent(YouduApp.getAppContext(), EnterpriseAppActivity.class);
                NotificationManager nm = (NotificationManager) YouduApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getActivity(YouduApp.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = NotificationService.this.buildNotification(YouduApp.getAppContext(), appNotice.getTip(), pendingIntent, appName, appNotice.getTip(), true, true, ((BitmapDrawable) YouduApp.getAppContext().getResources().getDrawable(R.drawable.a10)).getBitmap());
                nm.notify(-2, notification);
            }
        }, 1000L);
    }

    /**
     * Posts under id -5 with vibration and no sound, replacing any earlier system notice; tapping
     * opens MainActivity.
     */
    public void showSystemNotice(String title, String text) {
        Intent intent = new Intent(YouduApp.getAppContext(), MainActivity.class);
        NotificationManager nm = (NotificationManager) YouduApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(YouduApp.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = this.buildNotification(YouduApp.getAppContext(), text, pendingIntent, title, text, false, true, ((BitmapDrawable) YouduApp.getAppContext().getResources().getDrawable(R.drawable.a10)).getBitmap());
        nm.notify(-5, notification);
    }

    /**
     * Ongoing, silent notification under id -3 for returning to a running call. The inviter extra
     * of -1 marks it as a continue-call notification, not an invitation.
     */
    public void showVoipNotification(final String sessionId) {
        this.executor.post(new Task() {
            public void run() {
                Intent intent = new Intent(YouduApp.getAppContext(), MainActivity.class);
                intent.setAction("VOIP_NOTIFICATION");
                intent.putExtra("sessionId", sessionId);
                intent.putExtra("inviter", -1L);
                String title = MessageUtils.getSessionNameById(sessionId);
                String text = ResourceUtils.getString(R.string.calling_and_click_to_continue);
                NotificationManager nm = (NotificationManager) YouduApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getActivity(YouduApp.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder builder = (new Notification.Builder(YouduApp.getAppContext())).setSmallIcon(R.drawable.a40_001).setLargeIcon(NotificationService.this.getLargeIcon(sessionId, true)).setTicker(title + text).setWhen(System.currentTimeMillis()).setOngoing(true).setAutoCancel(true).setContentIntent(pendingIntent).setContentTitle(title).setContentText(text).setLights(Color.argb(255, 255, 255, 255), 1000, 3000).setSound(null).setVibrate(new long[]{0L, 0L}).setDefaults(Notification.DEFAULT_LIGHTS);
                nm.notify(-3, builder.build());
                NotificationService.this.voipNotificationShown = true;
            }
        });
    }

    /**
     * Skips an inviter id of -1, the marker showVoipNotification uses. Otherwise it posts the
     * invitation under the same id -3, so it replaces any continue-call notification.
     */
    public void showCallInvitation(final String sessionId, final long inviterId, final boolean videoCall) {
        if (inviterId == -1L) {
            return;
        }

        this.executor.post(new Task() {
            public void run() {
                Intent intent = new Intent(YouduApp.getAppContext(), MainActivity.class);
                intent.setAction("VOIP_NOTIFICATION");
                intent.putExtra("sessionId", sessionId);
                intent.putExtra("inviter", inviterId);
                String title = MessageUtils.getSessionNameById(sessionId);
                String text = MessageUtils.getUserNameOrEmpty(inviterId) + ":" + ResourceUtils.getString(videoCall ? R.string.invite_you_to_video_call : R.string.invite_you_to_voice_call);
                NotificationManager nm = (NotificationManager) YouduApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent pendingIntent = PendingIntent.getActivity(YouduApp.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder builder = (new Notification.Builder(YouduApp.getAppContext())).setSmallIcon(R.drawable.a40_001).setLargeIcon(NotificationService.this.getLargeIcon(sessionId, true)).setTicker(title + text).setWhen(System.currentTimeMillis()).setOngoing(true).setAutoCancel(true).setContentIntent(pendingIntent).setContentTitle(title).setContentText(text).setLights(Color.argb(255, 255, 255, 255), 1000, 3000).setSound(null).setVibrate(new long[]{0L, 0L}).setDefaults(Notification.DEFAULT_LIGHTS);
                nm.notify(-3, builder.build());
                NotificationService.this.voipNotificationShown = true;
            }
        });
    }

    /**
     * Removes whichever call notification holds id -3 and clears the shown flag.
     */
    public void cancelCallNotification() {
        NotificationManager nm = (NotificationManager) YouduApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(-3);
        this.voipNotificationShown = false;
    }

    /**
     * startRingtone and startAlert share one lazily created player and differ only in the flag
     * passed to playRingtone. Setting ringtoneActive cancels a release that releaseRingtone has
     * scheduled.
     */
    public void startRingtone() {
        if (this.ringtonePlayer == null) {
            this.ringtonePlayer = new RingtonePlayer();
        }

        this.ringtonePlayer.playRingtone(true);
        this.ringtoneActive = true;
    }

    public void startAlert() {
        if (this.ringtonePlayer == null) {
            this.ringtonePlayer = new RingtonePlayer();
        }

        this.ringtonePlayer.playRingtone(false);
        this.ringtoneActive = true;
    }

    /**
     * Stops playback but keeps the player for reuse; releaseRingtone frees it.
     */
    public void stopRingtone() {
        if (this.ringtonePlayer != null) {
            this.ringtonePlayer.stop();
        }

    }

    /**
     * Cleared by releaseRingtone and set by each start. The delayed release checks it, so a start
     * within that second keeps the player alive.
     */
    private boolean ringtoneActive = false;

    /**
     * After one second, if nothing was started again, plays with a completion callback that
     * releases the player and clears the field.
     */
    public void releaseRingtone() {
        this.ringtoneActive = false;
        TaskExecutors.mainThread().postDelayed(new Task() {
            public void run() {
                if (NotificationService.this.ringtonePlayer != null && !NotificationService.this.ringtoneActive) {
                    NotificationService.this.ringtonePlayer.playWithCompletion((player) -> {
                        player.release();
                        NotificationService.this.ringtonePlayer = null;
                    });
                }

            }
        }, 1000L);
    }

    /**
     * Adds the call window at the top right. Audio-only calls and video conferences inflate the
     * call layout; for a video call the layout is left empty so startFloatingCall can add the
     * remote video view.
     */
    public void showFloatWindow() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        final Context context = YouduApp.getAppContext();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params.type = 2002;
        params.format = 1;
        params.flags = 8;
        params.gravity = 8388659;
        params.width = -2;
        params.height = -2;
        int screenWidth = AppCommonUtils.getScreenWidth(context);
        int dp = AppCommonUtils.dpToPx(context, 1.0F);
        MediaChatInfo chatInfo = AppContext.instance.getModelManager().getMediaChatModel().getChatInfo();
        this.floatView = new LinearLayout(context);
        if (chatInfo.isAudioOnly() || chatInfo.getType() == MediaChatInfo.Type.VideoConference) {
            // Example with a 1080-pixel screen and 3 pixels per dp: 1080 - 240 - 24 = 816 for
            // audio; video uses 1080 - 270 - 30 = 780.
            params.x = screenWidth - 80 * dp - dp * 8;
            params.y = 48 * dp;
            View.inflate(context, R.layout.float_window_call, this.floatView);
        } else {
            params.x = screenWidth - 90 * dp - dp * 10;
            params.y = 10 * dp;
        }

        this.windowManager.addView(this.floatView, params);
        // Measuring with a zero, unspecified spec gives the view a measured width, which the drag
        // snap uses.
        this.floatView.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
        this.floatView.setOnTouchListener(new View.OnTouchListener() {
            PointF downPoint = new PointF();
            Point startPos = new Point();
            boolean moved = false;
            boolean animating = false;

            // Touches are ignored while a snap animation runs. A press without movement opens the
            // call; a drag moves the window, and on release or cancel it snaps to the nearer side.
            public boolean onTouch(View v, MotionEvent event) {
                if (!animating) {
                    int x;
                    int marginRight;
                    int marginX;
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            this.downPoint.set(event.getRawX(), event.getRawY());
                            this.startPos.set(params.x, params.y);
                            this.moved = false;
                            return false;
                        case MotionEvent.ACTION_UP:
                            if (!this.moved) {
                                NotificationService.this.openActiveCall();
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Movement counts as a drag only when the squared distance exceeds
                            // 100, that is, more than 10 pixels from the press point.
                            if ((event.getRawX() - this.downPoint.x) * (event.getRawX() - this.downPoint.x) + (event.getRawY() - this.downPoint.y) * (event.getRawY() - this.downPoint.y) > 100.0F) {
                                this.moved = true;
                                params.x = this.startPos.x + (int) (event.getRawX() - this.downPoint.x);
                                params.y = this.startPos.y + (int) (event.getRawY() - this.downPoint.y);
                                NotificationService.this.windowManager.updateViewLayout(NotificationService.this.floatView, params);
                            }
                            return false;
                        case MotionEvent.ACTION_CANCEL:
                            break;
                        default:
                            return false;
                    }

                    // after a drag, snap to the nearer screen edge
                    if (this.moved) {
                        x = AppCommonUtils.getScreenWidth(context);
                        marginRight = NotificationService.this.floatView.getMeasuredWidth();
                        marginX = AppCommonUtils.dpToPx(context, 8.0F);
                        // The window's centre is compared with half the screen width. Example:
                        // screen 1080, width 270, x 500 gives a centre of 635, which is at least
                        // 540, so it snaps to 1080 - margin - 270.
                        if (params.x + marginRight / 2 >= x / 2) {
                            x = x - marginX - marginRight;
                        } else {
                            x = marginX;
                        }

                        this.snapTo(x);
                    }
                }

                return false;
            }

            // Moves one step per main-thread post until x equals the target. animating stays true
            // meanwhile and blocks touches; it stops when the window manager has been cleared.
            private void snapTo(final int toX) {
                if (NotificationService.this.windowManager != null) {
                    if (toX == params.x) {
                        this.animating = false;
                    } else {
                        this.animating = true;
                        // A step is a fifth of the distance, capped at 10 dp and at least
                        // min(distance, 2 dp). Example at 3 pixels per dp: a distance of 300 gives
                        // 60, capped to 30; a distance of 4 gives 0, raised to 4, which lands
                        // exactly on the target.
                        int step = (toX - params.x) / 5;
                        int minSteps = AppCommonUtils.dpToPx(context, 10.0F);
                        int minStep = Math.min(Math.abs(toX - params.x), AppCommonUtils.dpToPx(context, 2.0F));
                        if (Math.abs(step) > minSteps) {
                            if (toX - params.x < 0) {
                                minSteps *= -1;
                            }

                            step = minSteps;
                        }

                        if (Math.abs(step) < minStep) {
                            if (toX - params.x < 0) {
                                step = minStep * -1;
                            } else {
                                step = minStep;
                            }
                        }

                        if (step == 0) {
                            params.x = toX;
                        } else {
                            params.x += step;
                        }

                        NotificationService.this.windowManager.updateViewLayout(NotificationService.this.floatView, params);
                        TaskExecutors.mainThread().post(new Task() {
                            public void run() {
                                snapTo(toX);
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Hides the window first so it is gone before the call screen opens; -1 is passed as the
     * inviter, as for a call that is continued.
     */
    private void openActiveCall() {
        this.hideFloatWindow();
        ActivityLauncher.startMediaChat(AppContext.instance.getModelManager().getMediaChatModel().getChatInfo().getSessionId(), -1L);
    }

    /**
     * Clears the shown flag and the chat's floating state even when there was no view to remove.
     */
    public void hideFloatWindow() {
        if (this.floatWindowShown && this.floatView != null) {
            this.windowManager.removeView(this.floatView);
            this.windowManager = null;
            this.floatView = null;
        }

        this.floatWindowShown = false;
        AppContext.instance.getModelManager().getMediaChatModel().getChatInfo().setFloating(false);
    }

    /**
     * Formats the call duration as mm:ss with two-digit fields. Example: 125 s gives "02:05";
     * minutes are not wrapped, so 3725 s gives "62:05".
     */
    public void updateCallTime() {
        if (this.floatView == null) {
            return;
        }
        Integer duration = AppContext.instance.getModelManager().getMediaChatModel().getChatInfo().getDurationSeconds();
        DecimalFormat formatter = new DecimalFormat("00");
        TextView timeView = (TextView) this.floatView.findViewById(R.id.float_time_view);
        timeView.setText(formatter.format((long) (duration.intValue() / 60)) + ":" + formatter.format((long) (duration.intValue() % 60)));
    }

    /**
     * Reschedules itself every second while the call is conversational and stops on the first tick
     * where it is not.
     */
    public void refreshCallTimer() {
        if (AppContext.instance.getModelManager().getMediaChatModel().getChatInfo().isConversational()) {
            this.updateCallTime();
            TaskExecutors.mainThread().postDelayed(new Task() {
                public void run() {
                    NotificationService.this.refreshCallTimer();
                }
            }, 1000L);
        }

    }

    /**
     * Returns true when the activity is finished right away, and false when a permission dialog is
     * shown first. An unconnected call just finishes the activity; otherwise the call is marked
     * floating, the continue-call notification is posted, and the window is shown when overlays
     * are allowed.
     */
    public boolean startFloatingCall(final Activity activity, int requestCode) {
        final MediaChatInfo info = AppContext.instance.getModelManager().getMediaChatModel().getChatInfo();
        if (!info.isConnected()) {
            activity.finish();
            return true;
        } else if (!PermissionUtils.canDrawOverlays() && Build.VERSION.SDK_INT >= 23) {
            ((BaseActivity) activity).showChoiceDialog(ResourceUtils.getString(R.string.fs_no_authorization_alert_window_permission, ResourceUtils.getAppName()), (s) -> {
                boolean proceed = true;
                if (s.equals(ResourceUtils.getString(R.string.goto_setting))) {
                    proceed = !ActivityLauncher.openOverlaySettings(activity, requestCode);
                }

                if (!proceed) {
                    return;
                }

                this.floatWindowShown = true;
                info.setFloating(true);
                this.showVoipNotification(info.getSessionId());
                activity.finish();
            }, ResourceUtils.getString(R.string.goto_setting), ResourceUtils.getString(R.string.i_know));
            return false;
        } else {
            // This path is taken when overlays are allowed or the SDK is below 23. The window
            // itself is created only if PermissionUtils.canDrawOverlays is true.
            this.floatWindowShown = true;
            info.setFloating(true);
            this.showVoipNotification(info.getSessionId());
            if (PermissionUtils.canDrawOverlays()) {
                this.showFloatWindow();
                if (!info.isAudioOnly() && info.getType() != MediaChatInfo.Type.VideoConference) {
                    // A view can have one parent at a time, so the remote video view is detached
                    // from its current parent before it is added at 90 by 160 dp.
                    SurfaceView remoteView = AppContext.instance.getModelManager().getMediaChatModel().getSessionManager().getRemoteView(Session.parseOtherGid(info.getSessionId()).intValue());
                    if (remoteView.getParent() != null) {
                        ((ViewGroup) remoteView.getParent()).removeView(remoteView);
                    }

                    remoteView.setLayoutParams(new LinearLayout.LayoutParams(AppCommonUtils.dpToPx(YouduApp.getAppContext(), 90.0F), AppCommonUtils.dpToPx(YouduApp.getAppContext(), 160.0F)));
                    this.floatView.addView(remoteView);
                } else {
                    this.refreshCallTimer();
                    AppContext.instance.getModelManager().getMediaChatModel().setVideoEnabled(false, false);
                }
            } else {
                // Without overlay permission video is turned off, and after 100 ms a one-shot
                // callback shows the permission dialog on the next activity it receives.
                AppContext.instance.getModelManager().getMediaChatModel().setVideoEnabled(false, false);
                TaskExecutors.mainThread().postDelayed(new Task() {
                    protected void run() throws Exception {
                        YouduApp.addCallback(new ResultCallback<Activity>() {
                            public void onResult(Activity activity) {
                                YouduApp.removeCallback(this);
                                (new TextDialog(activity)).setText(ResourceUtils.getString(R.string.fs_floating_permission_not_allow, AppContext.instance.getAppName())).setHeading(ResourceUtils.getString(R.string.floating_permission_not_yet_permitted)).setPositiveText(ResourceUtils.getString(R.string.i_know)).show();
                            }
                        });
                    }
                }, 100L);
            }

            activity.finish();
            return true;
        }
    }

    /**
     * Replaces the video content with the call layout, moves the window 88 dp from the right edge
     * (the audio position of 80 + 8 dp), turns video off and starts the timer.
     */
    public void resetFloatWindow() {
        if (this.floatView != null) {
            this.floatView.removeAllViews();
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) this.floatView.getLayoutParams();
            params.x = AppCommonUtils.getScreenWidth(YouduApp.getAppContext()) - AppCommonUtils.dpToPx(YouduApp.getAppContext(), 88.0F);
            this.windowManager.updateViewLayout(this.floatView, params);
            View.inflate(this.floatView.getContext(), R.layout.float_window_call, this.floatView);
            AppContext.instance.getModelManager().getMediaChatModel().setVideoEnabled(false, false);
            this.refreshCallTimer();
        }

    }
}
