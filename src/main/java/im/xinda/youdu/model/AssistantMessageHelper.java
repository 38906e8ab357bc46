/*
 * Adapts the message model for assistant sessions: each send, resend, load and read call checks
 * whether the session id belongs to an assistant and routes it to the assistant manager, otherwise
 * to the message manager. It also adds the file assistant's first message once, guarded by a flag
 * in the user cache. It builds the custom button bar from a built-in template or stored menu data,
 * and refreshes that menu in the background, announcing new data by notification. Menu clicks are
 * handled off the main thread and their result is reported back on it. Static helpers build the
 * JSON bodies for text, image and file messages.
 */
package im.xinda.youdu.model;

import android.graphics.Point;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.R;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.utils.CommonConfigResult;
import im.xinda.youdu.utils.Preferences;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;

import java.io.File;
import java.util.ArrayList;

public class AssistantMessageHelper extends MessageModel2 {
    /**
     * Supplies the session, data, message, app and assistant managers that every method here goes
     * through.
     */
    private ModelManagerImpl appContext;

    /**
     * User-scoped key-value cache that holds the flag recording that the file assistant's first
     * message was shown.
     */
    private Preferences keyValueStore;

    protected AssistantMessageHelper(ModelManagerImpl appContext) {
        this.appContext = appContext;
        if (keyValueStore == null) {
            keyValueStore = appContext.getDataManager().getUserCache();
        }
    }

    @Override
    public MessageInfo addFileAppFirstMessage(String sessionId) {

        MessageInfo messageInfo = null;
        Session session = appContext.getSessionManager().getSession(sessionId);
        // All three must hold: the session is a file assistant, no message with the session's
        // first id is stored yet, and the flag is not set; otherwise the method returns null.
        if (session.isFileAssistant() &&
                appContext.getDataManager().getMessageDao().getMessage(sessionId, session.getFirstMsgId()) == null &&
                !isFileAppFirstMessageShown()) // 图片和文件助手会话新增消息
        {
            // createMessageInfo returns null when the app info is unknown, so nothing is saved or
            // flagged.
            messageInfo = createMessageInfo(session);
            if (messageInfo == null) {
                return null;
            }
            // The flag is set only after a successful synchronous save, so a failed save leaves it
            // clear and a later call tries again.
            if (appContext.getDataManager().saveMessageSync(messageInfo)) {
                markFileAppFirstMessageShown();
                return messageInfo;
            }
        }
        return null;
    }

    @Override
    protected void notifyRecipients(String sessionId, ArrayList<Long> memberIds, String msgUuid) {

    }

    @Override
    public void repostMessages(String sessionId, ArrayList<Long> msgIds, String oSessionId) {
        // Each id gets its own asynchronous repost in list order; no result is collected, and an
        // empty list does nothing.
        for (Long msgId : msgIds) {
            appContext.getMessageManager().repostMessageAsync(sessionId, msgId, oSessionId);
        }
    }

    /**
     * 设置文件助手首条消息已经显示的标识
     */
    private void markFileAppFirstMessageShown() {
        // Stored as the string "1"; isFileAppFirstMessageShown compares against the same key and
        // value, so the two must change together.
        keyValueStore.putString("kAddFileAppFirstMessageInfo", "1");
    }

    /**
     * 检测文件助手首条消息是否已显示
     *
     * @return 是否显示
     */
    private boolean isFileAppFirstMessageShown() {
        return "1".equals(keyValueStore.getString("kAddFileAppFirstMessageInfo"));
    }


    /**
     * 根据当前session创建聊天助手的message，工具小秘或者文件助手等
     *
     * @param session 当前session
     * @return message 聊天助手添加的messageInfo
     */
    private MessageInfo createMessageInfo(Session session) {

        // The session's display id names the app; with no app info there is no description to
        // show, so no message is made.
        AppInfo app = appContext.getAppManager().getAppInfo(session.getDisplayId(), false);
        if (app == null) {
            return null;
        }

        MessageInfo message = new MessageInfo();
        message.setSessionId(session.getSessionId());
        message.setMsgId(session.getFirstMsgId());
        if (session.getFirstMsgId() == session.getMaxMsgId()) {  // 更新的时间如果为该session的首条消息，则表示该session为新增，需要客户端本地生成消息时间
            // Takes whichever is later, the current clock or the session's active time.
            message.setSendTime(Math.max(System.currentTimeMillis(), session.getActiveTime()));
        } else {
            // For an existing session the time is the first message id times 1000, floored at 0;
            // for example, first id 5 gives send time 5000.
            message.setSendTime(Math.max(0, session.getFirstMsgId() * 1000));
        }

        message.setSender(0);

        String text = app.getDescription();
        // The app's description becomes the message body, wrapped in the text JSON built below.
        message.setContent(buildTextMessageJson(text));

        message.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
        return message;
    }

    /**
     * 根据当前的描述拼接工具小秘等能够解析出的文本json
     *
     * @param text 文本
     * @return json text
     */
    public static String buildTextMessageJson(String text) {
        // Produces {"text":[{"txt":text}],"msgType":0}, the array form of a text body.
        JSONObject messageJson = new JSONObject();

        JSONArray textArray = new JSONArray();
        JSONObject textObject = new JSONObject();
        textObject.put("txt", text);
        textArray.add(textObject);

        messageJson.put("text", textArray);
        messageJson.put("msgType", 0);

        return JSON.toJSONString(messageJson);
    }

    /**
     * appId为"assistant-10000"时为工具小秘，返回内置的按钮栏json；
     * appId为其他则根据key拿到自定义菜单栏，数据格式转换为自定义的jsonObject格式。
     *
     * @param appId 应用id
     * @return 按钮栏json，无数据时为null
     */
    @Override
    public JSONObject getAppMenu(String appId) {
        // json stays null unless a branch fills it, and a null json makes the method return null.
        String json = null;
        JSONObject messageJson = null;

        if ("assistant-10000".equals(appId)) {//工具小秘,数据为特定格式的字符串

            // A verified account gets a single link button to the usage guide. An unverified one
            // gets click buttons whose keys are handled in sendMenuClick.
            if (ApiClient2.getInstance().getLastAccountInfo().IsAuthed()) //如果已验证
            {
                // The built-in menu is generated on every call rather than read from storage, so
                // its labels follow the current resource strings.
                json = "{\n" +
                        "     \"button\":[\n" +
                        "     {  \n" +
                        "          \"type\":\"view\",\n" +
                        "          \"name\":\"" + ResourceUtils.getString(R.string.usage_guide) + "\",\n" +
                        "          \"url\":\"" + YDURL.Html.FaqIndex.getUrl() + "\"\n" +
                        "      }]\n" +
                        " }";

            } else { // 如果还未验证，需要用户在登陆界面询问登录问题
                json = "{\n" +
                        "    \"button\": [\n" +
                        "        {\n" +
                        "            \"type\": \"click\",\n" +
                        "            \"name\": \"" + ResourceUtils.getString(R.string.faq) + "\",\n" +
                        "            \"key\": \"youdu://acquire_problem_list\"\n" +
                        "        },\n" +
                        "        {\n" +
                        "            \"type\": \"click\",\n" +
                        "            \"name\": \"" + ResourceUtils.getString(R.string.contact_me) + "\",\n" +
                        "            \"key\": \"youdu://open_mobile\"\n" +
                        "        }\n" +
                        "    ]\n" +
                        "}";
            }
        } else {  // 其他格式的统一按照App自定义窗口json处理

            CommonConfigResult result = appContext.getDataManager().getAppMenuStorage().getAppMenu(appId);

            // Only a NATIVE_OK result counts as stored menu data; any other result leaves json
            // null and the method returns null.
            if (result.result == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
                json = result.value;
            }
        }

        if (json == null) {
            return null;
        }

        // A parse failure is logged and messageJson stays null, so callers see null for both
        // missing and malformed menus.
        try {
            messageJson = JSON.parseObject(json);
        } catch (Exception e) {
            LogUtils.error(e.toString());
        }
        return messageJson;
    }

    /**
     * 本地缓存未过期时不做处理；
     * 本地缓存过期或者不存在时拉取网络数据，成功后通知按钮栏已更新
     *
     * @param appId 应用id
     */
    @Override
    public void refreshAppMenu(final String appId) {

        // All storage and network work runs on the global executor; the caller returns at once and
        // learns of new data only through the kAppCustomButtonBarUpdated notification.
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() throws Exception {
                try {
                    long version = 0;
                    long timeStamp = 0;
                    // These defaults mean that with no cached menu a full fetch runs with version
                    // 0.
                    boolean fetchFull = true;

                    CommonConfigResult result = appContext.getDataManager().getAppMenuStorage().getAppMenu(appId);

                    if (result.result == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
                        version = result.version;
                        timeStamp = result.timestamp;
                        long now = System.currentTimeMillis();
                        // Example: with a cache time of 1000 ms and now at 12000, 11000 > 10000,
                        // so it fetches; at now 5000 the gap is 4000 and the cache is kept.
                        fetchFull = (now - timeStamp > 10000L) || (now < timeStamp); //超过过期时间更新或当前时间小于缓存时间更新
                    }

                    if (fetchFull) {

                        // The cached version, or 0 with no cache, is passed to the storage call.
                        CommonConfigResult freshResult = appContext.getDataManager().getAppMenuStorage().getAppMenuOrCreate(appId, version);
                        // Only HTTP_OK triggers the notification, with the parsed button bar
                        // object as its payload; a parse failure is logged and nothing is posted.
                        if (freshResult.result == CommonConfigResult.KeyCommonResult.HTTP_OK) {
                            try {
                                JSONObject buttonBar = JSON.parseObject(freshResult.value);
                                NotificationCenter.post("kAppCustomButtonBarUpdated", buttonBar);
                            } catch (Exception e) {
                                LogUtils.error(e.toString());
                            }
                        }
                    }

                } catch (Exception e) {
                    LogUtils.error(e.toString());
                }
            }
        });

    }

    @Override
    public void sendMenuClick(String sessionId, final String key, final ResultCallback<Boolean> callback) {
        // The key is resolved on the global executor, and the callback is delivered on the main
        // thread.
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() throws Exception {

                long start = System.currentTimeMillis();
                boolean res = false;
                // Two fixed keys are handled locally, matching the click keys of the unverified
                // built-in menu in getAppMenu; any other key is sent as a menu request for the
                // session's base id.
                switch (key) {
                    case "youdu://open_mobile": {
                        res = true;
                        NotificationCenter.post("kAssistantHelperOpenMobileView");
                    }
                    break;

                    case "youdu://acquire_problem_list": {

                        // Success depends on the assistant manager having a latest message, which
                        // is then posted for display; no message means false.
                        MessageInfo message = appContext.getAssistantManager().getLatestMessage(true);
                        if (message != null) {
                            res = true;
                            NotificationCenter.post("kAssistantHelperMessage", message);

                        } else {
                            res = false;
                        }

                    }
                    break;
                    default: {
                        res = appContext.getDataManager().getAppMenuStorage().requestAppMenu(Session.getBaseId(sessionId), key);

                    }
                    break;

                }

                final boolean success = res;
                TaskExecutors.mainThread().postDelayed(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onResult(success);

                    }
                }, Math.max(0, start + 500 - System.currentTimeMillis()));
            }
        });
    }

    @Override
    public void markSessionRead(String sessionId) {
        // Like the send, resend and load methods below, an assistant session goes to the assistant
        // manager, which takes no session id; any other session goes to the message manager with
        // its id.
        if (Session.isAssistantSession(sessionId)) {
            appContext.getAssistantManager().markSessionRead();
        } else {
            appContext.getDataManager().markSessionRead(sessionId);
        }
    }

    @Override
    public void sendImage(String sessionId, String path, boolean isOrig) {
        if (Session.isAssistantSession(sessionId)) {
            appContext.getAssistantManager().sendImage(path, isOrig);
        } else {
            appContext.getMessageManager().sendImage(sessionId, path, isOrig);
        }
    }

    @Override
    public void sendText(String sessionId, String content) {
        if (Session.isAssistantSession(sessionId)) {
            appContext.getAssistantManager().sendText(content);
        } else {
            appContext.getMessageManager().sendText(sessionId, content);
        }
    }

    @Override
    public void sendFile(String sessionId, String path) {
        if (Session.isAssistantSession(sessionId)) {
            appContext.getAssistantManager().sendFile(path);
        } else {
            appContext.getMessageManager().sendFile(sessionId, path);
        }
    }

    @Override
    public void resendMessage(String sessionId, long msgId) {

        if (Session.isAssistantSession(sessionId)) {
            appContext.getAssistantManager().resendMessage(msgId);
        } else {
            appContext.getMessageManager().resendMessage(sessionId, msgId);
        }

    }

    @Override
    public void loadMessagesRange(String sessionId, long minId, long maxId, ResultCallback<Pair<Boolean, MessageInfo[]>> callback) {
        if (Session.isAssistantSession(sessionId)) {
            appContext.getAssistantManager().loadMessagesRange(minId, maxId, callback);
        } else {
            appContext.getMessageManager().loadMessagePairs(sessionId, minId, maxId, callback);
        }

    }

    @Override
    public void loadMessages(String sessionId, long beforeId, int msgCount, ResultCallback<MessageInfo[]> callback) {
        if (Session.isAssistantSession(sessionId)) {
            appContext.getAssistantManager().loadMessages(beforeId, msgCount, callback);
        } else {
            appContext.getMessageManager().loadHistoryMessages(sessionId, 0, beforeId, msgCount, callback);
        }

    }

    /**
     * Unlike buildTextMessageJson, text here is a single object holding content rather than an
     * array of txt entries, and clientType is set.
     */
    public static JSONObject buildTextMessage(String content) {
        JSONObject object = new JSONObject();
        object.put("msgType", 15);
        JSONObject textObject = new JSONObject();
        textObject.put("content", content);

        object.put("text", textObject);
        object.put("clientType", 3);
        return object;
    }

    public static JSONObject buildImageMessage(String filePath, boolean isOriginal) {
        // Logs and returns null when the file is missing, so callers must check the result before
        // sending.
        File file = new File(filePath);
        if (!file.exists()) {
            LogUtils.error("send a file is not exist " + filePath);
            return null;
        }
        JSONObject object = new JSONObject();

        Point pt = ImageUtils.getImageSize(filePath);
        // An unreadable or empty image gives a non-positive size and returns null instead of a
        // body.
        if (pt.x <= 0 || pt.y <= 0) {
            LogUtils.error("wrong image size" + JSON.toJSONString(pt));
            return null;
        }
        JSONObject imageObj = new JSONObject();
        imageObj.put("id", CipherHttp.FileId(filePath));
        imageObj.put("name", file.getName());
        imageObj.put("width", pt.x);
        imageObj.put("height", pt.y);
        imageObj.put("size", file.length());
        // GIF files are always flagged as original, whatever isOriginal says.
        imageObj.put("isOrig", isOriginal || FileUtils.isGifFile(filePath));

        object.put("msgType", 16);
        object.put("img", imageObj);
        object.put("clientType", 3);
        if (LogUtils.debugEnabled) {
            LogUtils.debug("content is" + object.toJSONString());
        }
        return object;
    }

    /**
     * Applies the same missing-file rule as images but skips the size check; clientType is added
     * after the debug log, so the logged content lacks it.
     */
    public static JSONObject buildFileMessage(String filePath) {


        File file = new File(filePath);

        if (!file.exists()) {
            LogUtils.error("send a file is not exist " + filePath);
            return null;
        }
        JSONObject object = new JSONObject();
        JSONObject fileObj = new JSONObject();
        fileObj.put("id", CipherHttp.FileId(filePath));
        fileObj.put("name", file.getName());
        fileObj.put("size", file.length());

        object.put("msgType", 18);
        object.put("file", fileObj);
        if (LogUtils.debugEnabled) {
            LogUtils.debug("content is" + object.toJSONString());
        }
        object.put("clientType", 3);
        return object;
    }
}
