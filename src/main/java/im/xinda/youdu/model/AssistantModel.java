/*
 * Keeps the assistant conversation, a single session under a fixed id, in step between the local
 * database and the helper server. updateSession (called from the scheduled sync in syncSession)
 * creates the session through ensureAssistantSession along with two local starter messages, then
 * pushNewMessages and fetchMessagesRange fill in messages the server has but the database lacks.
 * Outgoing text, images and files pass through sendMessage's chain of three dependent tasks: save,
 * upload media, post to server. A successful post can trigger a log upload and a cached
 * auto-reply. Per-account SharedPrefs timestamps (pull, send, auto-reply, log send) and the
 * user-cache entries for the helper card and the auto-reply throttle and feed these flows.
 */
package im.xinda.youdu.model;

import android.os.Environment;
import android.util.Base64;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.app.EventNotifier;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.LocalMessage;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.jgapi.RedirectHttp;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.segment.FileSegment;
import im.xinda.youdu.segment.ImageSegment;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.stats.FileCache;
import im.xinda.youdu.storage.AccountInfo2;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.SharedPrefs;
import im.xinda.youdu.utils.Preferences;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;
import im.xinda.youdu.utils.TimeFormatter;
import im.xinda.youdu.utils.task.AsyncTask2;
import im.xinda.youdu.utils.task.BackgroundJob;
import im.xinda.youdu.utils.task.BackgroundTaskManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AssistantModel extends MessageRepository {
  /**
   * Used as the title of a newly created session; usageGuideTitle is the link title inside the
   * usage-guide message. Both are read from resources by initStrings and keep their values until
   * it runs again.
   */
  public static String suggestionsText;
  public static String usageGuideTitle;

  private AtomicInteger counter = new AtomicInteger();
  /**
   * Source of the session model, data manager, account info and attachment store used throughout.
   */
  private final ModelManagerImpl context;

  static {
    // Runs once when the class loads, so both strings are set before any message or session is
    // built.
    initStrings();
  }

  protected AssistantModel(ModelManagerImpl context) {
    this.context = context;
  }

  public static void initStrings() {
    suggestionsText = ResourceUtils.getString(ResourceIds.StringRes.suggestions);
    usageGuideTitle = ResourceUtils.getString(ResourceIds.StringRes.usage_guide);
  }

  //会话已存在时返回null
  public Session ensureAssistantSession(long msgIdBase, long firstMsgId,
                                        long maxMsgId, long activeTime) {
    // The session is created only when absent. msgIdBase becomes the local firstMsgId, and the
    // welcome and guide messages take msgIdBase+1 and msgIdBase+2. For example, updateSession
    // passes a server firstMsgId of 50 as base 48, so the local messages get ids 49 and 50.
    Session session = context.getSessionModel().getSession("assistant-10000");
    if (session == null) {
      // Zero means no server time was supplied, so the current time is used for the session and
      // for both starter messages.
      if (activeTime == 0) {
        activeTime = System.currentTimeMillis();
      }
      session = new Session();
      session.setSessionId("assistant-10000");
      session.setMaxMsgId(0);
      session.setFirstMsgId(msgIdBase);
      session.setLastReadMsgId(firstMsgId);
      session.setMaxMsgId(maxMsgId);
      session.setActiveTime(activeTime);
      session.setTitle(suggestionsText);
      session.setType(100);

      // The session is saved before its messages, so the starter messages belong to a session that
      // is already stored.
      context.getDataManager().saveSession(session);

      MessageInfo welcomeMsg = buildWelcomeInfo(msgIdBase + 1, activeTime);
      context.getDataManager().saveMessage(welcomeMsg);

      MessageInfo usageGuide = buildUsageGuideInfo(msgIdBase + 2, activeTime);
      context.getDataManager().saveMessage(usageGuide);
    } else {
      session = null;
    }
    return session;
  }

  /**
   * Produces {"text":[{"txt":welcome}],"msgType":0} as Base64 text, the same encoded form that
   * every stored message content uses here.
   */
  public static String buildWelcomeMessage() {
    JSONObject msg = new JSONObject();
    JSONArray array = new JSONArray();
    JSONObject text = new JSONObject();
    text.put("txt", ResourceUtils.getString(ResourceIds.StringRes.welcome_string));
    array.add(text);
    msg.put("text", array);
    msg.put("msgType", 0);
    return encodeContent(JSON.toJSONString(msg));
  }

  /**
   * The text array has three parts in order: an intro text, a link object whose title and url
   * point to the FAQ index, and a closing text.
   */
  public static String buildUsageGuideMessage() {
    JSONObject msg = new JSONObject();
    JSONArray array = new JSONArray();

    JSONObject text = new JSONObject();
    text.put("txt", ResourceUtils.getString(ResourceIds.StringRes.click_usage_guide));
    array.add(text);

    JSONObject linkBody = new JSONObject();
    linkBody.put("title", usageGuideTitle);
    linkBody.put("url", YDURL.Html.FaqIndex.getUrl());

    JSONObject link = new JSONObject();
    link.put("link", linkBody);
    array.add(link);

    JSONObject suggestText = new JSONObject();
    suggestText.put("txt", ResourceUtils.getString(ResourceIds.StringRes.find_a_solution_in_faq));
    array.add(suggestText);

    msg.put("text", array);
    msg.put("msgType", 0);
    return encodeContent(JSON.toJSONString(msg));
  }

  /**
   * Sender 0 is the assistant side, the same value parseMessage gives to any message not sent by
   * the current account. The success state keeps it out of the send and retry path.
   */
  private MessageInfo buildWelcomeInfo(long msgId, long activeTime) {
    MessageInfo welcomeMsg = new MessageInfo();
    welcomeMsg.setSessionId("assistant-10000");
    welcomeMsg.setMsgId(msgId);
    welcomeMsg.setSendTime(activeTime);
    welcomeMsg.setSender(0);
    welcomeMsg.setContent(buildWelcomeMessage());
    welcomeMsg.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
    return welcomeMsg;
  }

  /**
   * Same shape as buildWelcomeInfo, one id higher and with the guide content.
   */
  private MessageInfo buildUsageGuideInfo(long msgId, long activeTime) {
    MessageInfo usageGuideMsg = new MessageInfo();
    usageGuideMsg.setSessionId("assistant-10000");
    usageGuideMsg.setMsgId(msgId);
    usageGuideMsg.setSendTime(activeTime);
    usageGuideMsg.setSender(0);
    usageGuideMsg.setContent(buildUsageGuideMessage());
    usageGuideMsg.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
    return usageGuideMsg;
  }

  /**
   * NO_WRAP keeps the output on one line so it can go straight into JSON fields. getBytes uses the
   * platform default charset, while deliverMessage decodes as UTF-8.
   */
  public static String encodeContent(String content) {
    return Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);
  }

  public String getSessionId() {
    // The session id is Base64 of "enterpriseId-accountName", for example "0-bob" for enterprise
    // 0. Every helper request sends it as sessId, and uploadFile also sends it as the token.
    String token = context.getAccountInfo().getEnterpriseId() + "-" + context.getAccountInfo().getAccountName();
    return encodeContent(token);
  }

  @Override
  public void syncSession(final boolean forceSync) {
    // When offline nothing is scheduled, so forceSync has no effect either.
    if (MessageUtils.isOffline()) {
      return;
    }
    TaskExecutors.global().execute(new Task() {
      @Override
      public void run() throws Exception {
        // A forced sync always proceeds. Otherwise the checks below run only before the first pull
        // or between 10:00 and 17:59. Outside those hours an unforced call does nothing.
        boolean sync = forceSync;
        int hour = TimeFormatter.getCurrentHour();
        long pullTime = getPullTime();
        if (pullTime == 0 || hour >= 10 && hour < 18) {
          long sendTime = getSendTime();
          // A sync happens if the last pull is over 10 minutes old and a message was sent within
          // the last 40 minutes. For example, at 11:00 with a pull at 10:45 and a send at 10:55 it
          // syncs, but with a send at 10:10 it does not.
          if (pullTime + 10 * 60 * 1000 < System.currentTimeMillis() && sendTime + 40 * 60 * 1000 > System.currentTimeMillis()) {
            sync = true;
          }
          // The first check of a new calendar day also syncs, whatever the send time.
          if (TimeFormatter.getCurrentDay() != TimeFormatter.getDayOf(pullTime)) {
            sync = true;
          }
        }
        if (sync) {
          JSONObject sessionInfo = requestSessionInfo();
          if (sessionInfo != null) {
            long lastRead = sessionInfo.getLongValue("lastReadMsgId");
            long maxMsgId = sessionInfo.getLongValue("maxMsgId");
            long firstMsgId = sessionInfo.getLongValue("firstMsgId");
            // The server sends activeTime in seconds. Every local time is in milliseconds.
            long activeTime = sessionInfo.getLongValue("activeTime") * 1000;
            // fetchState is 0 when updateSession pushed new messages and 1 when it did not. The
            // pull time is recorded only after a response arrives, so a failed request (state 2)
            // is retried on the next call.
            if (updateSession(firstMsgId, lastRead, maxMsgId, activeTime)) {
              fetchState = 0;
            } else {
              fetchState = 1;
            }
            setPullTime();
          } else {
            fetchState = 2;
          }
        }
      }
    });
  }

  /**
   * This user-cache store holds the helper card and the auto-reply JSON. The timestamps use a
   * separate per-account SharedPrefs file.
   */
  private Preferences getPrefs() {
    return context.getDataManager().getUserCache();
  }

  private int msgSeq = 0;

  /**
   * Yields 1..99 and then 0 in a cycle (msgSeq 100 gives 0), so up to 100 helper cards built from
   * the same maxMsgId get distinct ids.
   */
  private int nextSeq() {
    msgSeq++;
    return msgSeq % 100;
  }

  /**
   * Wraps a sign-in response into a stored helper card {time, msgId, content} and also saves its
   * "article" array as the auto-reply content. A null response returns null and stores nothing.
   * The assistant session must already exist, because its active time and max id are read.
   */
  private JSONObject wrapHelperMessage(JSONObject msg) {
    if (msg == null) {
      return null;
    }
    Session session = context.getSessionModel().getSession("assistant-10000");
    // The time is never earlier than the session's active time, so the card sorts at or after the
    // latest session activity.
    long time = Math.max(session.getActiveTime(), System.currentTimeMillis());
    // The id is negative and scaled by 100: with maxMsgId 37 and sequence 5 it is -3705. This
    // keeps cards clear of positive server ids and separate for each call.
    long msgId = -session.getMaxMsgId() * 100 - nextSeq();
    JSONObject content = new JSONObject();
    content.put("time", time);
    content.put("msgId", msgId);

    content.put("content", msg);

    // msg is already stored inside content by reference, so setting msgType 100 here also changes
    // the saved card.
    msg.put("msgType", 100);
    JSONObject reply = new JSONObject();
    reply.put("content", msg.getJSONArray("article"));
    reply.put("msgType", 101);
    saveAutoReplyContent(reply);

    // Saving the card lets getLatestMessage return it later without a network call.
    getPrefs().put("KEY_ASSISTANT_HELPER_MESSAGE", content.toJSONString());
    return content;
  }

  private void saveAutoReplyContent(JSONObject msg) {
    if (msg != null) {
      getPrefs().put("KEY_ASSISTANT_AUTO_REPLY_CONTENT", msg.toJSONString());
    }
  }

  /**
   * Returns null when parsing fails, and replaces the stored value with "{}". Later reads then
   * parse to an empty object, which sendAutoReply treats as cached content.
   */
  private JSONObject loadAutoReplyContent() {
    JSONObject reply = null;
    try {
      reply = JSON.parseObject(getPrefs().get("KEY_ASSISTANT_AUTO_REPLY_CONTENT"));
    } catch (Exception ex) {
      getPrefs().put("KEY_ASSISTANT_AUTO_REPLY_CONTENT", "{}");
      LogUtils.error(ex);
    }
    return reply;
  }

  @Override
  public List<MessageInfo> getAllMessages() {
    // Reads the assistant's LocalMessage records, which is where buildAutoReplyRecord's replies
    // are stored. Returns null, not an empty list, when there are none.
    List<MessageInfo> infos = null;
    List<LocalMessage> localMessages = context.getDataManager().getMessageDao().getSessionInfos("assistant-10000");
    if (localMessages != null && localMessages.size() != 0) {
      infos = new ArrayList<>();
      for (LocalMessage localMessage : localMessages) {
        infos.add(localMessage.toMessageInfo());
      }
    }
    return infos;
  }

  @Override
  protected void deleteLocalMessage(long msgId) {
    // Deletes from the same LocalMessage store that getAllMessages reads.
    context.getDataManager().getMessageDao().deleteSessionInfo("assistant-10000", msgId);
  }

  /**
   * The reply record takes the negated id of the message it answers, so a reply to server message
   * 120 gets id -120 and cannot collide with server ids.
   */
  private LocalMessage buildAutoReplyRecord(long helperMsgId, long autoReplyTime,
                                            JSONObject content) {
    MessageInfo replyMsg = new MessageInfo();
    replyMsg.setSessionId("assistant-10000");
    replyMsg.setMsgId(-helperMsgId);
    replyMsg.setSendTime(autoReplyTime);
    replyMsg.setSender(0);
    replyMsg.setContent(encodeJson(content));
    return new LocalMessage(replyMsg);
  }

  private void sendAutoReply(long helperMsgId, long sendTime) {
    // Auto-replies are only sent for accounts whose enterprise id is 0.
    if (context.getAccountInfo().getEnterpriseId() != 0) {
      return;
    }
    long currentTime = System.currentTimeMillis();
    long autoReplyTime = getAutoReplyTime();
    // The reply is skipped if the last one was sent within the past 30 minutes. For example, a
    // reply at 10:00 blocks 10:20 but not 10:31. A stored time in the future does not block.
    if (currentTime - 30 * 60 * 1000 < autoReplyTime && currentTime > autoReplyTime) {
      return;
    }
    // Cached content is used first. Otherwise requestSignIn fetches it, and wrapHelperMessage
    // stores it as a side effect, so the second load can succeed.
    JSONObject content = loadAutoReplyContent();
    boolean cache = false;
    if (content != null) {
      cache = true;
    }
    if (content == null) {
      requestSignIn();
      content = loadAutoReplyContent();
    }
    if (content != null) {
      // The reply time is stamped only when there is content to send, so a failed fetch does not
      // start the 30-minute quiet period.
      setAutoReplyTime();
      LocalMessage record = buildAutoReplyRecord(helperMsgId, sendTime,
          content);
      context.getDataManager().getMessageDao().saveSessionInfo(record);
      try {
        // These pauses run on the send task that called this method (through sendToServer's
        // success parser), spacing the notifications by up to 1.5 seconds in total.
        Thread.sleep(1000);
      } catch (Exception ex) {
      }
      NotificationCenter.post("NOTIFICATION_RECEIVER_REPLY_MESSAGE", record.toMessageInfo());
      // When the content was just fetched, the helper card stored by that same request is
      // announced too.
      if (!cache) {
        MessageInfo helperMsg = getLatestMessage(false);
        if (helperMsg != null) {
          try {
            Thread.sleep(500);
          } catch (Exception ex) {
          }
          NotificationCenter.post("kAssistantHelperMessage", helperMsg);
        }
      }
    }
  }

  /**
   * Same read-and-reset handling as loadAutoReplyContent, for the stored helper card.
   */
  private JSONObject loadHelperMessage() {
    JSONObject content = null;
    try {
      content = JSON.parseObject(getPrefs().get("KEY_ASSISTANT_HELPER_MESSAGE"));
    } catch (Exception ex) {
      getPrefs().put("KEY_ASSISTANT_HELPER_MESSAGE", "{}");
      LogUtils.error(ex);
    }
    return content;
  }

  @Override
  public MessageInfo getLatestMessage(boolean refresh) {
    // With refresh, the network is tried first and the stored card is the fallback. Without
    // refresh, the stored card is used first and the network only if nothing is stored. In both
    // cases a successful request also refreshes the stored card.
    JSONObject content = null;
    if (refresh) {
      content = requestSignIn();
    }
    if (content == null) {
      content = loadHelperMessage();
      if (content == null && !refresh) {
        content = requestSignIn();
      }
    }
    return content != null ? toMessageInfo(content) : null;
  }

  /**
   * Turns a stored helper card into a displayable message. TempId -100 and the negative msgId from
   * wrapHelperMessage keep it apart from stored server messages. The inner content is re-encoded
   * to the usual Base64 form.
   */
  public MessageInfo toMessageInfo(JSONObject msg) {
    MessageInfo info = new MessageInfo();
    info.setTempId(-100L);
    info.setSessionId("assistant-10000");
    info.setMsgId(msg.getLongValue("msgId"));
    info.setSendTime(msg.getLongValue("time"));
    info.setSender(0);
    info.setContent(encodeJson(msg.getJSONObject("content")));
    info.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
    return info;
  }

  public JSONObject requestSignIn() {
    // The request body is {"req":{"sessId":...}}. A success yields the "rsp" object and an error
    // yields null.
    JSONObject token = new JSONObject();
    token.put("sessId", getSessionId());
    JSONObject req = new JSONObject();
    req.put("req", token);
    JSONObject info = YDRedirectHttp.post(
            YDRedirectHttp.Type.Helper,
            YDURL.Assistant.SignIn,
            req.toJSONString(),
            new ResponseParser<JSONObject>() {
              @Override
              public JSONObject parseError(YDHttpResponse response) {
                return readEmpty(response);
              }

              @Override
              public JSONObject parseSuccess(YDHttpResponse response) {
                return readRsp(response);
              }

              public JSONObject readRsp(YDHttpResponse response) {
                return response.getJsonBody().getJSONObject("rsp");
              }
              public JSONObject readEmpty(YDHttpResponse response) {
                return null;
              }
            });
    return wrapHelperMessage(info);
  }

  /**
   * Synchronized so that two syncs cannot both create the session. The stored firstMsgId is always
   * the server's firstMsgId minus 2, which leaves room for the two local starter messages.
   */
  public synchronized boolean updateSession(long firstMsgId, long lastReadMsgId, long maxMsgId, long activeTime) {
    Session session = context.getSessionModel().getSession("assistant-10000");
    boolean isNewSession;
    if (session == null) {
      // On a new session where nothing past the first message has been read, lastRead is pulled
      // back by 2 so the starter messages count as unread. For example, first 50 and lastRead 50
      // give lastRead 48, with activeTime raised to at least now.
      if (firstMsgId == lastReadMsgId) {
        lastReadMsgId -= 2;
        activeTime = Math.max(System.currentTimeMillis(), activeTime);
      }
      session = ensureAssistantSession(firstMsgId - 2, lastReadMsgId, maxMsgId, activeTime);
      // When the server has only its first message, the new session is left with its created
      // values and no push happens.
      if (maxMsgId == firstMsgId) {
        return false;
      }
      isNewSession = true;
    } else {
      // On an existing session whose layout is unchanged (stored first + 2 equals server first),
      // the same pull-back of lastRead is applied.
      if (session.getFirstMsgId() + 2 == firstMsgId && firstMsgId == lastReadMsgId) {
        lastReadMsgId -= 2;
      }
      isNewSession = false;
    }

    // Messages are pushed when the session is new or the server's max id has grown. A null
    // session, which ensureAssistantSession returns if the session exists by then, skips both the
    // save and the push.
    boolean pushMessages = (session != null && (isNewSession || session.getMaxMsgId() < maxMsgId));
    if (session != null) {
      session.setActiveTime(activeTime);
      session.setFirstMsgId(firstMsgId - 2);
      // lastRead never moves backwards. A lower server value cannot undo a read recorded locally.
      session.setLastReadMsgId(Math.max(session.getLastReadMsgId(), lastReadMsgId));
      session.setMaxMsgId(maxMsgId);
      context.getDataManager().saveSession(session);

      if (pushMessages) {
        pushNewMessages(maxMsgId, isNewSession);
      }
    }
    return pushMessages;
  }

  //0: 有新消息, 1: 无新消息, 2: 请求失败
  private int fetchState = 0;

  public void setAutoReplyTime() {
    // Each of these timestamp accessors opens the SharedPrefs file "AssistantModel" + enterpriseId
    // + "_" + accountName, so every account keeps its own times. A time that was never set reads
    // as 0.
    String compoundKey = context.getAccountInfo().getEnterpriseId() + "_" + context.getAccountInfo().getAccountName();
    SharedPrefs valueStore = new SharedPrefs(AppContext.instance.getContext(), "AssistantModel" + compoundKey);
    valueStore.putLong("autoAutoReplyTTime", System.currentTimeMillis());
  }

  public long getAutoReplyTime() {
    String compoundKey = context.getAccountInfo().getEnterpriseId() + "_" + context.getAccountInfo().getAccountName();
    SharedPrefs valueStore = new SharedPrefs(AppContext.instance.getContext(), "AssistantModel" + compoundKey);
    return valueStore.getLong("autoAutoReplyTTime", 0);
  }

  //发送日志时间记录
  public void setSendLogTime() {
    // The time of the last log send, used by uploadLog to limit log sends to one per minute.
    String compoundKey = context.getAccountInfo().getEnterpriseId() + "_" + context.getAccountInfo().getAccountName();
    SharedPrefs valueStore = new SharedPrefs(AppContext.instance.getContext(), "AssistantModel" + compoundKey);
    valueStore.putLong("autoSendLogTime", System.currentTimeMillis());
  }

  public long getSendLogTime() {
    String compoundKey = context.getAccountInfo().getEnterpriseId() + "_" + context.getAccountInfo().getAccountName();
    SharedPrefs valueStore = new SharedPrefs(AppContext.instance.getContext(), "AssistantModel" + compoundKey);
    return valueStore.getLong("autoSendLogTime", 0);
  }

  //拉取时间记录
  public void setPullTime() {
    // The time of the last successful session-info pull, used by syncSession's 10-minute and
    // new-day checks.
    String compoundKey = context.getAccountInfo().getEnterpriseId() + "_" + context.getAccountInfo().getAccountName();
    SharedPrefs valueStore = new SharedPrefs(AppContext.instance.getContext(), "AssistantModel" + compoundKey);
    valueStore.putLong("pullTime", System.currentTimeMillis());
  }

  public long getPullTime() {
    String compoundKey = context.getAccountInfo().getEnterpriseId() + "_" + context.getAccountInfo().getAccountName();
    SharedPrefs valueStore = new SharedPrefs(AppContext.instance.getContext(), "AssistantModel" + compoundKey);
    return valueStore.getLong("pullTime", 0);
  }

  //发送消息时间记录
  public void setSendTime() {
    // The time of the last successful send, used by syncSession's 40-minute window.
    String compoundKey = context.getAccountInfo().getEnterpriseId() + "_" + context.getAccountInfo().getAccountName();
    SharedPrefs valueStore = new SharedPrefs(AppContext.instance.getContext(), "AssistantModel" + compoundKey);
    valueStore.putLong("sendTime", System.currentTimeMillis());
  }

  public long getSendTime() {
    String compoundKey = context.getAccountInfo().getEnterpriseId() + "_" + context.getAccountInfo().getAccountName();
    SharedPrefs valueStore = new SharedPrefs(AppContext.instance.getContext(), "AssistantModel" + compoundKey);
    return valueStore.getLong("sendTime", 0);
  }

  /**
   * Runs in the background and posts messages up to tillId that have not been pushed yet. It posts
   * only if the message with id tillId itself can be obtained.
   */
  private void pushNewMessages(final long tillId, final boolean isLogin) {
    TaskExecutors.global().execute(new Task() {
      @Override
      public void run() throws Exception {
        Session session = AppContext.instance.getModelManager().getSessionModel().getSession("assistant-10000");
        if (session == null) {
          return;
        }
        long maxMsgId = context.getDataManager().getMessageDao().getMaxMsgId("assistant-10000", 0, Long.MAX_VALUE);
        long keepAhead = 20;
        // The start is the highest of the session start, tillId - 20, the highest stored id and
        // the last pushed id. For example, first 48, till 100, stored max 70 and last push 90 give
        // 90, so ids 91..100 are fetched.
        long fromId = Math.max(session.getFirstMsgId(), tillId - keepAhead);
        fromId = Math.max(maxMsgId, fromId);
        fromId = Math.max(lastPushMsgId, fromId);
        if (fromId >= tillId) {
          return;
        }
        long startId = fromId;
        // No callback is passed, so fetchMessagesRange only returns the filled array, fetching any
        // gaps from the server.
        MessageInfo[] infos = fetchMessagesRange(startId, tillId, null);
        MessageInfo pushInfo = null;
        for (int i = 0; i < infos.length; i++) {
          if (infos[i] != null) {
            if (MessageUtils.toMessageItem(infos[i]).getMsgId() == tillId) {
              pushInfo = infos[i];
            }
          }
        }
        if (pushInfo == null) {
          if (LogUtils.debugEnabled) {
            LogUtils.debug("assistant message is null for push");
          }
          return;
        }
        // Recording the pushed position prevents later calls from posting the same messages again.
        lastPushMsgId = Math.max(maxMsgId, tillId);
        context.getDataManager().getSessionDao().setMaxShowMsgId(pushInfo.getSessionId(), 0);
        final MessageInfo notifyInfo = pushInfo;

        for (int i = 0; i < infos.length; i++) {
          if (infos[i] != null) {
            NotificationCenter.post("RECEIVE_NEW_MSG", infos[i], true);
          }
        }
        // After login the follow-up notification waits 3 seconds on the main thread and then runs
        // on the global executor. Otherwise it is posted at once.
        long delay = isLogin ? 3000 : 0;
        if (delay != 0) {
          TaskExecutors.mainThread().postDelayed(new Task() {
            @Override
            public void run() throws Exception {
              TaskExecutors.global().execute(new Task() {
                @Override
                public void run() throws Exception {
                  // Accounts with an enterprise id get the message notification and the event
                  // notifier callback. Others only get the new-question flag.
                  if (context.getAccountInfo().getEnterpriseId() > 0) {
                    NotificationCenter.post("FetchMessageNotification", notifyInfo);
                    EventNotifier notifier = AppContext.instance.getEventNotifier();
                    if (notifier != null) {
                      notifier.onMessage(notifyInfo);
                    }
                  } else {
                    // In the delayed path, the flag also requires more than two messages past the
                    // session start, so the welcome and guide pair alone do not raise it. For
                    // example, first 48 and max 50 give false.
                    NotificationCenter.post("kNewLoginQuestion", session.getMaxMsgId() > session.getLastReadMsgId()
                        && session.getMaxMsgId() - session.getFirstMsgId() > 2);
                  }
                }
              });
            }
          }, delay);
        } else {
          if (context.getAccountInfo().getEnterpriseId() > 0) {
            NotificationCenter.post("FetchMessageNotification", notifyInfo);
            EventNotifier notifier = AppContext.instance.getEventNotifier();
            if (notifier != null) {
              notifier.onMessage(notifyInfo);
            }
          } else {
            NotificationCenter.post("kNewLoginQuestion", session.getMaxMsgId() > session.getLastReadMsgId());
          }
        }
      }
    });
  }

  /**
   * The highest message id already pushed. It is kept in memory only and starts at 0 for each
   * instance.
   */
  private long lastPushMsgId;

  public JSONObject requestSessionInfo() {
    // The "rsp" object carries firstMsgId, lastReadMsgId, maxMsgId and activeTime (in seconds),
    // which syncSession reads. An error yields null.
    JSONObject token = new JSONObject();
    token.put("sessId", getSessionId());
    JSONObject req = new JSONObject();
    req.put("req", token);

    return YDRedirectHttp.post(
            YDRedirectHttp.Type.Helper,
            YDURL.Assistant.SessionInfo,
            req.toJSONString(),
            new ResponseParser<JSONObject>() {
              @Override
              public JSONObject parseSuccess(YDHttpResponse response) {
                return readRsp(response);
              }

              @Override
              public JSONObject parseError(YDHttpResponse response) {
                return readEmpty(response);
              }

              public JSONObject readRsp(YDHttpResponse response) {
                return response.getJsonBody().getJSONObject("rsp");
              }
              public JSONObject readEmpty(YDHttpResponse response) {
                return null;
              }
            });
  }

  @Override
  public void loadMessagesRange(final long fromId, final long toId,
                                final ResultCallback<Pair<Boolean, MessageInfo[]>> cb) {
    TaskExecutors.global().execute(new Task() {
      @Override
      public void run() throws Exception {
        // An empty range (fromId == toId) returns quietly with no data. A reversed range is also
        // logged.
        if (fromId >= toId) {
          if (fromId > toId) {
            LogUtils.error("from > to");
          }
          if (cb != null) {
            cb.onResult(new Pair<Boolean, MessageInfo[]>(false, null));
          }
          return;
        }
        // The callback can fire twice: first with local data only (false), then with server-filled
        // data (true) if any ids were missing.
        fetchMessagesRange(fromId, toId, cb);
      }
    });
  }

  public MessageInfo[] fetchMessagesRange(long fromId, long toId,
                                          ResultCallback<Pair<Boolean, MessageInfo[]>> cb) {
    // The range is (fromId, toId], so slot k of the array holds id fromId + 1 + k.
    MessageInfo[] infos = context.getDataManager().getMessageDao().getMessageRange(
            "assistant-10000", fromId + 1, toId);
    if (cb != null) {
      cb.onResult(new Pair<Boolean, MessageInfo[]>(false, infos));
    }
    //本地缺失的消息区间
    List<Pair<Long, Long>> intervals = new ArrayList<>();
    // Gaps are recorded as (low, high) pairs meaning ids low+1..high are missing. For example,
    // with from 10, to 15 and ids 11 and 14 stored, the gaps are (11,13) and (14,15).
    long begin = fromId;
    for (long i = fromId + 1; i <= toId; i++) {
      if (infos[(int) (i - fromId - 1)] != null) {
        if (begin < i - 1) {
          intervals.add(new Pair<Long, Long>(begin, i - 1));
        }
        begin = i;
      }
    }
    if (begin != toId) {
      intervals.add(new Pair<Long, Long>(begin, toId));
    }
    // All gaps are merged into one request from the smallest low to the largest high. In the
    // example this asks for 4 ids starting at 12, and ids already present are skipped at the fill
    // step.
    long queryFromId = toId;
    long queryToId = fromId;
    for (int i = 0; i < intervals.size(); i++) {
      Long low = intervals.get(i).first;
      Long high = intervals.get(i).second;
      queryFromId = Math.min(low, queryFromId);
      queryToId = Math.max(high, queryToId);
    }
    if (intervals.size() > 0) {
      long msgId = queryFromId;
      List<MessageInfo> messages = requestMessageList(msgId + 1, queryToId - queryFromId);
      if (messages != null && messages.size() > 0) {
        List<MessageInfo> saves = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
          // Server ids outside the requested window are logged and dropped so they never index
          // outside the array.
          int id = (int) (messages.get(i).getMsgId() - fromId - 1);
          if (id >= infos.length || id < 0) {
            LogUtils.error("pull message from " + (msgId + 1) + " to " + queryToId +
                    ", but requested msgId is " + messages.get(i).getMsgId());
            continue;
          }
          if (infos[id] == null) {
            saves.add(messages.get(i));
            infos[id] = messages.get(i);
          }
        }
        // Only newly filled messages are saved, and synchronously, before the second callback
        // reports them.
        context.getDataManager().saveMessagesSync(saves);
      }
      if (cb != null) {
        cb.onResult(new Pair<Boolean, MessageInfo[]>(true, infos));
      }
    }
    return infos;
  }

  @Override
  public void loadMessages(final long beforeId, final int size, final ResultCallback<MessageInfo[]> cb) {
    TaskExecutors.global().execute(new Task() {
      @Override
      public void run() throws Exception {
        MessageInfo[] infos = null;
        List<MessageInfo> page = context.getDataManager().getMessageDao().
                getMessagesBefore("assistant-10000", beforeId, size);
        if (page != null) {
          infos = new MessageInfo[page.size()];
          int idx = 0;
          for (int i = page.size() - 1; i >= 0; i--) {
            infos[idx++] = page.get(i);
          }
        }
        if (cb != null) {
          cb.onResult(infos);
        }
      }
    });
  }

  public List<MessageInfo> requestMessageList(long beginId, long count) {
    // Asks the server for count messages starting at beginId. An error response yields an empty
    // list rather than null, and each element is converted by parseMessage.
    JSONObject msg = new JSONObject();
    msg.put("from", beginId);
    msg.put("count", count);
    msg.put("sessId", getSessionId());
    JSONObject req = new JSONObject();
    req.put("req", msg);

    return YDRedirectHttp.post(
            YDRedirectHttp.Type.Helper,
            YDURL.Assistant.MessageList,
            req.toJSONString(),
            new ResponseParser<List<MessageInfo>>() {
              @Override
              public List<MessageInfo> parseError(YDHttpResponse response) {
                return emptyList(response);
              }

              @Override
              public List<MessageInfo> parseSuccess(YDHttpResponse response) {
                return readList(response);
              }

              public List<MessageInfo> readList(YDHttpResponse response) {
                List<MessageInfo> infos = new ArrayList<>();
                JSONArray list = response.getJsonBody().getJSONArray("rsp");
                for (int i = 0; i < list.size(); i++) {
                  infos.add(parseMessage(list.getJSONObject(i)));
                }
                return infos;
              }
                public List<MessageInfo> emptyList(YDHttpResponse response) {
                return new ArrayList<>();
              }
            });
  }

  @Override
  public void markSessionRead() {
    TaskExecutors.global().execute(new Task() {
      @Override
      public void run() throws Exception {
        // The local read mark moves to the max id and listeners are told before the server is
        // informed. The server result is ignored, so a failed report leaves the session read
        // locally.
        Session session = context.getSessionModel().getSession("assistant-10000");
        if (session != null) {
          long to = session.getMaxMsgId();
          session.setLastReadMsgId(to);
          context.getDataManager().saveSession(session);
          NotificationCenter.post("kSessionRead", "assistant-10000");
          reportRead(to);
        }
      }
    });
  }

  /**
   * Returns true only for a success response. Any error yields false.
   */
  public boolean reportRead(long msgId) {
    JSONObject msg = new JSONObject();
    msg.put("msgId", msgId);
    msg.put("sessId", getSessionId());
    JSONObject req = new JSONObject();
    req.put("req", msg);
    return YDRedirectHttp.post(
            YDRedirectHttp.Type.Helper,
            YDURL.Assistant.HasRead,
            req.toJSONString(),
            new ResponseParser<Boolean>() {
              @Override
              public Boolean parseError(YDHttpResponse response) {
                return alwaysFalse(response);
              }

              @Override
              public Boolean parseSuccess(YDHttpResponse response) {
                return alwaysTrue(response);
              }

              public Boolean alwaysTrue(YDHttpResponse response) {
                return true;
              }

              public Boolean alwaysFalse(YDHttpResponse response){
                return false;
              }
            });
  }

  public MessageInfo parseMessage(JSONObject json) {
    MessageInfo info = new MessageInfo();
    try {
      // A message counts as the user's own only when its sender equals the account name. Any other
      // sender becomes 0, the assistant side.
      String name = context.getAccountInfo().getAccountName();
      info.setSessionId("assistant-10000");
      if (name.equals(json.getString("sender"))) {
        info.setSender(context.getAccountInfo().getGid());
      } else {
        info.setSender(0);
      }
      info.setContent(json.getString("content"));
      info.setMsgId(json.getLong("msgId"));
      // Server time is in seconds. An exception anywhere in this block is logged and leaves a
      // partly filled message.
      info.setSendTime(json.getLong("time") * 1000);
      info.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
    } catch (Exception ex) {
      LogUtils.error(ex.toString());
    }
    return info;
  }

  /**
   * The message starts in the failed state with the current time and the user's own id as sender.
   * If nothing else changes it, it stays resendable.
   */
  private MessageInfo buildFailedMessage(String content, String sessionId) {
    AccountInfo2 user = context.getAccountInfo();
    MessageInfo info = new MessageInfo();
    info.setSendTime(System.currentTimeMillis());
    info.setSender(user.getGid());
    info.setSessionId(sessionId);
    info.setContent(content);
    info.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
    return info;
  }

  @Override
  public void sendText(final String text) {
    TaskExecutors.global().execute(new Task() {
      @Override
      public void run() throws Exception {
        // A null build result sends nothing.
        JSONObject msg = MessageSender.buildTextMessage(text);
        if (msg != null) {
          sendTextMessage(encodeJson(msg), "assistant-10000");
        }
      }
    });
  }

  @Override
  public void sendImage(final String path, final boolean original) {
    TaskExecutors.global().execute(new Task() {
      @Override
      public void run() throws Exception {
        String filePath = path;
        // A non-original image is sent from its resized copy. That path is what the attachment and
        // the message refer to.
        if (!original) {
          filePath = ImageUtils.getResizedImagePath(path);
        }
        JSONObject msg = MessageSender.buildImageJson(filePath, original);
        if (msg != null) {
          Attachment file = new Attachment();
          file.setFilePath(filePath);
          file.setAttachmentType(MsgSegmentBase.ContentType.IMAGE.getValue());
          file.setSizeType(2);
          file.setFileId(CipherHttp.FileId(filePath));
          file.setFileState(Attachment.AttachmentState.READY.getValue());
          // The attachment record is saved before sending, and a failed save stops the send
          // entirely.
          if (!context.getAttachmentImpl().saveAttachment(file)) {
            LogUtils.error("send Image failed on saving attachment");
            return;
          }
          sendTextMessage(encodeJson(msg), "assistant-10000");
        }
      }
    });
  }

  private String encodeJson(JSONObject json) {
    return encodeContent(JSON.toJSONString(json));
  }

  /**
   * Round-trips the segment through fastjson to get its properties as a JSONObject, then encodes
   * it like any other content.
   */
  private String encodeSegment(FileSegment segment) {
    return segment == null ? null : encodeJson(JSON.parseObject(JSON.toJSONString(segment)));
  }

  @Override
  public void sendFile(final String path) {
    TaskExecutors.global().execute(new Task() {
      @Override
      public void run() throws Exception {
        if (StringUtils.isEmpty(path)) {
          return;
        }
        // The displayed name comes from the original path. The attachment points at the encrypted
        // copy made by encryptLogFile.
        String fileName = FileUtils.getNameFromPath(path);
        String encFile = AppCommonUtils.encryptLogFile(path);
        if (encFile == null) {
          return;
        }
        String decrypedFile = null;
        // For a user file, the encrypted copy is decrypted into the tmp directory, so the
        // segment's size and id are built from the plain content.
        if (FileUtils.isUserFile(encFile)) {
          decrypedFile = FileUtils.decryptFile(encFile,
              context.getDataManager().getPath(FileUtils.PathType.Tmp),
              FileUtils.getFileName(encFile));
          if (decrypedFile == null) {
            return;
          }
        }
        FileSegment segment = buildFileSegment(decrypedFile);
        segment.setName(fileName);
        String content = encodeSegment(segment);
        if (StringUtils.isEmpty(content)) {
          return;
        }
        Attachment file = new Attachment();
        file.setFilePath(encFile);
        file.setFileId(segment.getId());
        file.setAttachmentType(MsgSegmentBase.ContentType.FILE.getValue());
        file.setFileState(Attachment.AttachmentState.READY.getValue());
        if (!context.getAttachmentImpl().saveAttachment(file)) {
          LogUtils.error("send file failed on saving attachment");
          return;
        }
        sendTextMessage(content, "assistant-10000");
      }
    });
  }

  //每次发送信息后尝试上传日志
  private synchronized void uploadLog(final long helperMsgId) {
    // Log upload happens only for accounts with enterprise id 0, and the throttle and file checks
    // run in the background.
    if (context.getAccountInfo().getEnterpriseId() != 0) {
      return;
    }
    TaskExecutors.global().execute(new Task() {
      @Override
      public void run() throws Exception {
        //限制短时间内重复发送助手日志
        long sendLogTime = getSendLogTime();
        long currentTime = System.currentTimeMillis();
        // Sends are spaced at least one minute apart. A stored time in the future does not block.
        if (currentTime - sendLogTime < 1  * 60 * 1000 && sendLogTime < currentTime) {
          return;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String date = formatter.format(currentTime);
        // Today's log file is at external storage + LogUtils.logDir + "/yyyy-MM-dd.log".
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + LogUtils.logDir + "/" + date + ".log";
        //非wifi下，日志不存在或超过1M时不上传
        if (!AppCommonUtils.isWifiConnected(AppContext.instance.getContext())) {
          File logFile = new File(filePath);
          if (!logFile.exists()) {
            return;
          }
          long logSize =  logFile.length();
          if (logSize > 1024 * 1024) {
            return;
          }
        }

        if (StringUtils.isEmpty(filePath)) {
          return;
        }
        String fileName = FileUtils.getNameFromPath(filePath);
        String encFile = AppCommonUtils.encryptLogFile(filePath);
        if (encFile == null) {
          return;
        }
        FileSegment segment = buildFileSegment(filePath);
        segment.setName(fileName);
        String content = encodeSegment(segment);
        if (StringUtils.isEmpty(content)) {
          return;
        }
        // The send time is stamped before the upload, so a failed upload still counts toward the
        // one-minute limit.
        setSendLogTime();
        // The file is only announced to the helper message after a successful upload.
        if (uploadFile(YDURL.Assistant.UploadLog.getUrl(), segment.getId(), filePath)) {
          requestSendExtend(helperMsgId, content);
        }
      }
    });

  }

  //请求发送文件至server
  private boolean requestSendExtend(long helperMsgId, String content) {
    // Attaches the uploaded file's segment content to the helper message with the given id.
    // Returns true only for a success response.
    JSONObject msg = new JSONObject();
    msg.put("sessId", getSessionId());
    msg.put("msgId", helperMsgId);
    msg.put("content", content);
    JSONObject req = new JSONObject();
    req.put("req", msg);
    return YDRedirectHttp.post(
            YDRedirectHttp.Type.Helper,
            YDURL.Assistant.SendExtend,
            req.toJSONString(),
            new ResponseParser<Boolean>() {
              @Override
              public Boolean parseError(YDHttpResponse response) {
                return alwaysFalse(response);
              }

              @Override
              public Boolean parseSuccess(YDHttpResponse response) {
                return alwaysTrue(response);
              }

              public Boolean alwaysTrue(YDHttpResponse response) {
                return true;
              }

              public Boolean alwaysFalse(YDHttpResponse response){
                return false;
              }
            });
  }

  /**
   * Returns null when the file does not exist. The id comes from CipherHttp.FileId of the path.
   */
  private FileSegment buildFileSegment(String path) {
    File file = new File(path);
    if (!file.exists())
      return null;
    FileSegment segment = new FileSegment();
    segment.setContentType(MsgSegmentBase.ContentType.FILE);
    segment.setName(file.getName());
    segment.setFilePath(path);
    segment.setSize(new File(path).length());
    segment.setId(CipherHttp.FileId(path));
    return segment;
  }

  /**
   * Listeners receive a clone, so later state changes to info during sending do not alter what
   * they hold. If cloning fails, null is posted.
   */
  private void notifyNewMessage(MessageInfo message) {
    MessageInfo copy = null;
    try {
      copy = (MessageInfo) message.clone();
    } catch (CloneNotSupportedException ex) {
      LogUtils.error(ex);
    }
    NotificationCenter.post("RECEIVE_NEW_MSG", copy, false);
  }

  private void sendTextMessage(String content, String sessionId) {
    // The message enters the send chain in the failed state and with no server id.
    MessageInfo info = buildFailedMessage(content, sessionId);
    sendMessage(info);
  }

  /**
   * initTask stores the message as failed, then flips only the in-memory copy to pending and
   * notifies. A send that never finishes therefore stays failed in storage. prepareTask uploads
   * media, and sendTask either posts to the server or marks the message failed.
   */
  private void sendMessage(final MessageInfo info) {
    final AsyncTask2<Boolean> initTask = new AsyncTask2<Boolean>(new BackgroundJob<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        info.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
        boolean ret = context.getDataManager().saveMessageSync(info);
        info.setMsgState(MessageInfo.MsgState.MSG_PENDING.getValue());
        notifyNewMessage(info);
        return ret;
      }
    });
    final AsyncTask2<Boolean> prepareTask = new AsyncTask2<Boolean>(new BackgroundJob<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        // The upload runs only if the save succeeded. A null result from initTask counts as
        // failure.
        return (initTask.get() != null ? initTask.get() : false) && deliverMessage(info);
      }
    });
    AsyncTask2<Void> sendTask = new AsyncTask2<Void>(new BackgroundJob<Void>() {
      @Override
      public Void call() throws Exception {
        Boolean ret = prepareTask.get() != null ? prepareTask.get() : false;
        if (ret) {
          sendToServer(info);
        } else {
          markFailed(info);
        }
        return null;
      }
    });

    // The dependencies order the three tasks. Only sendTask is keyed by session and message id,
    // which is what resendMessage checks to refuse a duplicate send.
    prepareTask.addDependent(initTask);
    sendTask.addDependent(prepareTask);

    BackgroundTaskManager.submitTask(initTask);
    BackgroundTaskManager.submitTask(prepareTask);

    BackgroundTaskManager.submitKeyedTask(MessageSender.buildTaskKey(info.getSessionId(), info.getMsgId()),
            sendTask);
  }

  @Override
  public void resendMessage(final long messageId) {
    TaskExecutors.global().execute(new Task() {
      @Override
      public void run() throws Exception {
        MessageInfo info = context.getDataManager().getMessageDao().
                getMessage("assistant-10000", messageId);
        if (info != null && info.getContent() != null) {
          info.setTempId(info.getMsgId());
          String failureKey = MessageSender.buildTaskKey(info.getSessionId(), info.getMsgId());
          // A keyed task still pending for this message means a send is already in flight, so
          // nothing is done.
          if (BackgroundTaskManager.hasKeyedTask(failureKey)) {
            LogUtils.info("failed to resend " + failureKey);
            return;
          }
          info.setSendTime(System.currentTimeMillis());
          sendMessage(info);
        }
      }
    });
  }

  /**
   * Clears the temporary id and writes the message, now with its server id, back to storage.
   */
  private void resetMessageId(MessageInfo info) {
    info.setTempId(0);
    context.getDataManager().updateMessage(info);
  }

  /**
   * Only the in-memory state and listeners change. Storage already holds the failed state from
   * initTask.
   */
  private void markFailed(MessageInfo info) {
    info.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
    notifyNewMessage(info);
  }

  /**
   * Temp ids of log-file messages that are mid-send. sendToServer checks this set so that sending
   * a log does not trigger another automatic log upload.
   */
  private HashSet<Long> uploadingMsgIds = new HashSet<Long>();

  private void markSucceeded(MessageInfo info) {
    // The row under the temporary id is removed before resetMessageId writes the message under its
    // server id, so the message is not stored twice.
    context.getDataManager().getMessageDao().deleteMessage(info.getSessionId(), info.getTempId());
    info.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
    resetMessageId(info);
    context.getSessionModel().onSessionMessage(info);
    context.getDataManager().getSessionDao().setMaxShowMsgId(info.getSessionId(), 0);
    notifyNewMessage(info);
    NotificationCenter.post("FetchMessageNotification", info);
  }

  /**
   * Uploads the media behind a message before it is posted. Non-media types return true at once.
   * Undecodable content, unparsable JSON or missing media info return false, and sendMessage then
   * marks the message failed.
   */
  private boolean deliverMessage(MessageInfo info) {
    String content = null;
    try {
      byte[] data = Base64.decode(info.getContent(), Base64.NO_WRAP);
      content = new String(data, "utf-8");
    } catch (UnsupportedEncodingException ex) {
      LogUtils.error(ex);
    } catch (Exception ex) {
      LogUtils.error(ex);
    }
    if (StringUtils.isEmpty(content)) {
      return false;
    }
    JSONObject json = JSON.parseObject(content);
    if (json == null) {
      return false;
    }
    YDURL.UrlProvider provider = null;
    int msgType = json.getIntValue("msgType");
    //3: 日志文件, 1: 图片，其余类型无需上传
    if (msgType == 3) {
      uploadingMsgIds.add(info.getTempId());
      provider = YDURL.Assistant.UploadLog;
    } else if (msgType == 1) {
      provider = YDURL.Assistant.UploadImage;
    } else {
      return true;
    }
    // The pair holds the file id first and the local path second.
    Pair<String, String> data = MessageSender.extractMediaInfo(json);
    if (data == null) {
      return false;
    }
    String fileId = data.first;
    String filePath = data.second;
    // User files are decrypted into the tmp directory so the plain content is what gets uploaded.
    if (FileUtils.isUserFile(filePath)) {
      filePath = FileUtils.decryptFile(filePath, context.getDataManager().getPath(FileUtils.PathType.Tmp), FileUtils.getFileName(filePath));
    }
    return uploadFile(provider.getUrl(), fileId, filePath);
  }

  private boolean uploadFile(String url, String fileId, String filePath) {
    // Sends a multipart post with the session id as both token and sessId. Success needs an HTTP
    // OK, curl code 0 and error code 0. Only then is the transfer recorded in the file cache.
    RedirectHttp http = ApiClient2.getInstance().createHelperRedirectHttp(url);
    http.AddMultiTextPart("token", getSessionId());
    http.AddMultiTextPart("sessId", getSessionId());
    http.AddMultiTextPart("fileId", fileId);
    http.AddMultiFilePart("file", filePath);
    HttpResp resp = http.PostFile("");
    if (resp == null || (!resp.IsHttpOk()) || (resp.CUrlCode() != 0) || (resp.ErrorCode() != 0)) {
      return false;
    }
    FileCache.getInstance().onFileTransfer(null,
            new File(filePath),
            1);
    return true;
  }

  private boolean sendToServer(final MessageInfo info) {
    // The post carries the still-encoded content. The response's "rsp" gives the server msgId and
    // the time in seconds.
    JSONObject msg = new JSONObject();
    msg.put("content", info.getContent());
    msg.put("sessId", getSessionId());
    JSONObject req = new JSONObject();
    req.put("req", msg);
    Boolean ret = YDRedirectHttp.post(
            YDRedirectHttp.Type.Helper,
            YDURL.Assistant.Send,
            req.toJSONString(),
            new ResponseParser<Boolean>() {
              @Override
              public Boolean parseError(YDHttpResponse response) {
                return onFailure(response);
              }

              @Override
              public Boolean parseSuccess(YDHttpResponse response) {
                return onSuccess(response);
              }

              public Boolean onSuccess(YDHttpResponse response) {
                try {
                  JSONObject rsp = response.getJsonBody().getJSONObject("rsp");
                  long time = rsp.getLong("time") * 1000;
                  info.setSendTime(time);
                  long msgId = rsp.getLong("msgId");
                  info.setMsgId(msgId);
                } catch (Exception ex) {
                  LogUtils.error(ex);
                }
                Session session = context.getSessionModel().getSession("assistant-10000");
                // If the server id jumps more than one past the local max, other messages arrived
                // in between and are pushed. For example, local max 40 and server id 43 push up to
                // 43. The session must exist here.
                if (info.getMsgId() > session.getMaxMsgId() + 1) {
                  pushNewMessages(info.getMsgId(), false);
                }
                if (!uploadingMsgIds.contains(info.getTempId())) {
                  uploadLog(info.getMsgId());
                }
                // Follow-ups run in this order: an optional log upload, storing the success,
                // stamping the send time for syncSession, then the auto-reply timed no earlier
                // than now.
                markSucceeded(info);
                setSendTime();
                sendAutoReply(info.getMsgId(), Math.max(System.currentTimeMillis(), info.getSendTime()));
                return true;
              }

              public Boolean onFailure(YDHttpResponse response) {
                markFailed(info);
                return false;
              }
            });
    // The temp id is cleared from the set after the post, whatever the result.
    uploadingMsgIds.remove(info.getTempId());
    return ret;
  }

  @Override
  public String downloadImage(final String fileId, final String fileName) {
    // An attachment must exist for fileId. If its file is already on disk, that path is returned
    // without any network call.
    Attachment attachment = context.getAttachmentImpl().findAttachment(fileId);
    String filePath = attachment.getFilePath();
    boolean fileExist = FileUtils.fileExists(filePath);
    if (!fileExist) {
      ImageSegment segment = new ImageSegment();
      segment.setContentType(MsgSegmentBase.ContentType.IMAGE);
      segment.setId(fileId);
      segment.setName(fileName);
      // The download target path comes from the data manager's path map and the segment built from
      // fileId and fileName.
      filePath = AppCommonUtils.getSegmentFilePath(
              context.getDataManager().getPathMap(), segment);
      RedirectHttp http = ApiClient2.getInstance().createHelperRedirectHttp(YDURL.Assistant.Download.getUrl());
      http.AddMultiTextPart("sessId", getSessionId());
      HttpResp resp =  http.DownFile(segment.getId(), filePath,
              "");
      YDHttpResponse response = new YDHttpResponse(YDURL.Assistant.Download.getUrl());
      response.parseResponse(resp);
      if (response.isPlainSuccess()) {
        attachment.setFilePath(filePath);
        attachment.setFileState(Attachment.AttachmentState.READY.getValue());
      } else {
        attachment.setFileState(Attachment.AttachmentState.FAILED.getValue());
      }
      // Only a READY or NOT_EXIST_IN_SVR state is written back. A failed download changes the
      // attachment in memory only, and the computed path is still returned.
      if (attachment.getFileState() == Attachment.AttachmentState.READY.getValue() ||
              attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
        context.getDataManager().getOrgInfoDao().updateAttachment(attachment);
        context.getDataManager().getOrgInfoDao().saveAttachment(attachment);
      }
    }
    return filePath;
  }
}
