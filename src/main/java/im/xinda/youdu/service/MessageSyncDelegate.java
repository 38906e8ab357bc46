/*
 * Queues two kinds of background request, each built as a JSON object with a type field, and runs
 * them one at a time on a single-thread executor. enqueueSync and enqueueClear drop bad input,
 * build the request and post a call to dispatch. dispatch sends type 1 to syncMessages and type 2
 * to checkAvatarUpdate and ignores any other value. syncMessages trims the requested range to what
 * the session holds, then either fetches it through the assistant manager or loads it from the
 * message table.
 */
package im.xinda.youdu.service;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutor;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.model.AppModelManager;

/**
 * 消息同步虚服务
 */
public class MessageSyncDelegate {

    public static final int REQUEST_TYPE_SYNC = 1;

    public static final int REQUEST_TYPE_CLEAR = 2;


    private static MessageSyncDelegate instance;

    private MessageSyncDelegate() {

    }

    /**
     * One named thread, so requests run in the order they were posted and never overlap.
     */
    private TaskExecutor executor = TaskExecutors.singleThread("DelegateService");

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized MessageSyncDelegate getInstance() {
        if (instance == null) {
            instance = new MessageSyncDelegate();
        }
        return instance;
    }

    public static JSONObject buildSyncRequest(String sessionId, long minId, long maxId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", REQUEST_TYPE_SYNC);
        jsonObject.put("sessionId", sessionId);
        jsonObject.put("from", minId);
        jsonObject.put("to", maxId);
        return jsonObject;
    }

    public void enqueueSync(final Context context, final String sessionId, final long minId, final long maxId) {
        // Empty and reversed ranges are dropped before queuing, so minId 5 with maxId 5 returns at
        // once; context is only checked for null and is not used further.
        if (context == null || sessionId == null || minId >= maxId) {
            return;
        }
        final JSONObject request = buildSyncRequest(sessionId, minId, maxId);
        executor.post(new Task() {
            @Override
            public void run() throws Exception {
                dispatch(request);
            }
        });
    }

    public static JSONObject buildClearRequest(String sessionId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", REQUEST_TYPE_CLEAR);
        jsonObject.put("gidOrSessionId", sessionId);
        return jsonObject;
    }

    public void enqueueClear(final Context context, final String sessionId) {
        if (context == null || sessionId == null) {
            return;
        }
        final JSONObject request = buildClearRequest(sessionId);
        executor.post(new Task() {
            @Override
            public void run() throws Exception {
                dispatch(request);
            }
        });
    }

    protected void dispatch(JSONObject request) {
        int type = request.getIntValue("type");
        switch (type) {
            case REQUEST_TYPE_SYNC:
                syncMessages(request);
                break;
            case REQUEST_TYPE_CLEAR:
                checkAvatarUpdate(request);
                break;
        }
    }

    private void syncMessages(JSONObject request) {
        String sessionId = request.getString("sessionId");
        long min = request.getLongValue("from");
        long max = request.getLongValue("to");
        // Zero bounds are treated as unset, so a request built with from 0 is dropped here even
        // though enqueueSync accepted it.
        if (min == 0 || max == 0 || sessionId == null || sessionId.isEmpty()) {
            return;
        }
        Session session = AppModelManager.getAppModel().getSessionStore().getSession(sessionId, false);
        if (session == null) {
            return;
        }

        // Clamps the range to messages the session still holds: with lastRead 40, first 30 and max
        // 90, a request for 10 to 120 becomes 40 to 90, while one for 95 to 120 becomes 95 to 90
        // and is dropped.
        long minRead = Math.max(session.getLastReadMsgId(), session.getFirstMsgId());
        long maxExist = session.getMaxMsgId();
        min = Math.max(min, minRead);
        max = Math.min(max, maxExist);
        if (min >= max) {
            return;
        }
        // This session's range is fetched through the assistant manager instead of the message table.
        if ("assistant-10000".equals(sessionId)) {
            AppModelManager.getAppModel().getAssistantManager().fetchMessagesRange(min, max, null);
        } else {
            MessageInfo[] msgs = AppModelManager.getAppModel().getMessageDao().getMessageRange(sessionId, min, max);
            // Only the last element of the returned range is examined, and a null there skips the
            // reset.
            MessageInfo msg = msgs[msgs.length - 1];
            // reset the read index of a session still marked as unread
            if (msg != null && !msg.isDeleted() && session.getReadIndex() == -1L) {
                session.setReadIndex(0);
                session.setMaxShowId(0L);
            }
        }
    }

    /**
     * A clear request names a user or an org group after a session pull; its avatar is checked
     * for a newer one. The session itself is left as it is.
     */
    private void checkAvatarUpdate(JSONObject request) {
        String sessionId = request.getString("gidOrSessionId");
        AppModelManager.getAppModel().getAvatarModel().downloadImage(sessionId, false);
    }

}
