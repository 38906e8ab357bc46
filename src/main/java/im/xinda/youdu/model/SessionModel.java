/*
 * Every method is abstract and the constructor is protected, so a subclass in any package supplies
 * all behavior. Several operations report through a ResultCallback, some with a Pair of a Boolean
 * or Integer and a String. Getters such as getSession, getLastMessage and the draft getters return
 * at once.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.item.GroupMessageItem;
import im.xinda.youdu.item.GroupPageQuery;
import im.xinda.youdu.item.MessageBatch;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.jgapi.PushSessionInfo;
import im.xinda.youdu.utils.ResultCallback;

import java.util.List;

/**
 * Abstract contract for sessions: create, transfer, membership, naming, backgrounds, plus protected
 * hooks for incoming messages and pushes.
 */
public abstract class SessionModel {
    protected SessionModel() {
    }

    protected abstract void initialize();

    public abstract void createSingleSession(long userId);

    /**
     * The two createDeptSession overloads take a department id or a UiDepartmentInfo, and both
     * report a Boolean through the callback.
     */
    public abstract void createDeptSession(long deptId, ResultCallback<Boolean> callback);

    protected abstract void onSessionMessage(MessageInfo messageInfo);

    public abstract void createDeptSession(UiDepartmentInfo department, ResultCallback<Boolean> callback);

    protected abstract void onSessionPush(PushSessionInfo sessionInfo);

    public abstract void loadSessions(ResultCallback<MessageBatch> callback);

    public abstract void markSessionRead(String sessionId);

    public abstract void updateSessionRight(String sessionId, int right, ResultCallback<Pair<Boolean, String>> callback);

    public abstract void transferSession(String sessionId, long adminId, ResultCallback<Pair<Boolean, String>> callback);

    public abstract void loadSessionInfo(String sessionId, ResultCallback<Session> callback);

    public abstract void setSessionBackground(String sessionId, String fileId, int color);

    /**
     * A draft is saved as content, a reference and a mention list; getDraftContent,
     * getDraftReference and getDraftAtList read the three parts back, the last two as fastjson
     * objects.
     */
    public abstract void saveDraft(String sessionId, String content, GroupMessageItem reference, List<GroupPageQuery> atList);

    public abstract void renameSession(String sessionId, String title, ResultCallback<Pair<Boolean, String>> callback);

    public abstract void addSessionMembers(String sessionId, List<Long> memberIds, ResultCallback<Pair<Boolean, String>> callback);

    public abstract void querySession(String sessionId, boolean fetchIfMissing, ResultCallback<Session> callback);

    /**
     * Each Pair holds a String and a Long; deleteSession removes a single session by id.
     */
    public abstract void deleteSessions(List<Pair<String, Long>> pairs);

    /**
     * Titles are varargs, so callers may pass none; createSession has the same shape.
     */
    public abstract void createMultiSession(List<Long> memberIds, String... titles);

    public abstract void fetchSessions(boolean fetchAgora);

    public abstract MessageInfo getLastMessage(String sessionId);

    /**
     * This is the only method here declared to throw a checked exception, so callers must catch or
     * rethrow it.
     */
    protected abstract Session fetchSession(long userId) throws Exception;

    public abstract void refreshSessions();

    public abstract void loadSessionList(ResultCallback<List<Session>> callback);

    public abstract void loadAppSession(String appId, ResultCallback<Session> callback);

    public abstract void setSessionBackgroundImage(String sessionId, String filePath, ResultCallback<Boolean> callback);

    public abstract void removeSessionMembers(String sessionId, List<Long> memberIds, ResultCallback<Pair<Boolean, String>> callback);

    public abstract void createSession(List<Long> memberIds, String... titles);

    public abstract Session getSession(String sessionId);

    public abstract void recoverAppSession(String appId, ResultCallback<Session> callback);

    public abstract void recoverFileAssistant();

    public abstract void deleteSession(String sessionId);

    /**
     * quitSession and dismissSession report a Pair of Integer and String, while the rename,
     * member, right and transfer calls report a Pair of Boolean and String.
     */
    public abstract void quitSession(String sessionId, ResultCallback<Pair<Integer, String>> callback);

    protected abstract void reopenSession(String sessionId);

    public abstract void dismissSession(String sessionId, ResultCallback<Pair<Integer, String>> callback);

    public abstract boolean isSessionDbOpened();

    public abstract void recreateSession(String sessionId);

    public abstract void removeRemoteSession(String sessionId);

    public abstract String getDraftContent(String sessionId);

    public abstract JSONObject getDraftReference(String sessionId);

    public abstract JSONArray getDraftAtList(String sessionId);

    public abstract long getDeletedOffset(String sessionId);

    public abstract long getMaxShowId(String sessionId);

    /**
     * The Pair holds a String and an Integer, the same types as the fileId and color arguments of
     * setSessionBackground.
     */
    public abstract Pair<String, Integer> getSessionBackground(String sessionId);

}
