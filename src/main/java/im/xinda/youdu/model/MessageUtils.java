package im.xinda.youdu.model;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.R;
import im.xinda.youdu.app.AppLifecycle;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.MessageAttachment;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.datastructure.tables.TempMessage;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.item.ChatGroupInfo;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.item.DetailField;
import im.xinda.youdu.item.FileInfo;
import im.xinda.youdu.item.GroupMessageItem;
import im.xinda.youdu.item.KeyValueEntry;
import im.xinda.youdu.item.StatusRecord;
import im.xinda.youdu.item.MapPoint;
import im.xinda.youdu.item.MatchResultInfo;
import im.xinda.youdu.item.MessageExtraInfo;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.item.ProfileInfo;
import im.xinda.youdu.item.ResultRow;
import im.xinda.youdu.item.SessionInfo;
import im.xinda.youdu.item.SessionListItem;
import im.xinda.youdu.item.SessionOrderItem;
import im.xinda.youdu.item.ShareInfo;
import im.xinda.youdu.item.TimeSpan;
import im.xinda.youdu.item.UIAudioInfo;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.item.UIImageInfo;
import im.xinda.youdu.item.UIVideoInfo;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.item.UiSimpleUserInfo;
import im.xinda.youdu.jgapi.UserState;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ChatTarget;
import im.xinda.youdu.utils.EmojiTable;
import im.xinda.youdu.utils.LinkClickSpan;
import im.xinda.youdu.utils.PinyinUtils;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;
import im.xinda.youdu.utils.TextFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MessageUtils {
    public static ChatGroupInfo buildMessageItem(MessageInfo messageInfo) {
        JSONArray bodys = null;
        JSONObject msgObject = parseMsgContent(messageInfo);
        boolean isGroup = Session.isBroadcastSession(messageInfo.getSessionId());
        String vTitle = "";
        String displayReceivers = "";
        String from = "";
        if (msgObject != null) {
            try {
                switch (msgObject.getIntValue("msgType")) {
                    case 5:
                        vTitle = msgObject.getString("title");
                        bodys = msgObject.getJSONArray("text");
                        displayReceivers = msgObject.getString("displayReceivers");
                        break;
                    case 6:
                        vTitle = msgObject.getString("title");
                        bodys = msgObject.getJSONArray("text");
                        break;
                    case 7:
                        bodys = msgObject.getJSONArray("text");
                        vTitle = msgObject.getString("displayReceivers");
                        from = msgObject.getString("from");
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtils.d(e.toString());
            }
        }
        ChatGroupInfo info = new ChatGroupInfo();
        info.setUnread(messageInfo.getMsgState() != MessageInfo.MsgState.MSG_ISREAD.getValue() && messageInfo.getMsgState() != MessageInfo.MsgState.MSG_ISREAD_NOT_SERVER.getValue());
        info.setSessionId(vTitle);
        info.setBody(bodys);
        info.setSendTime(messageInfo.getSendTime());
        info.setMsgId(messageInfo.getMsgId());
        info.setTitle(messageInfo.getSessionId());
        info.setSender(messageInfo.getSender());
        if (isGroup)
            info.setReceivers(displayReceivers);
        info.setFrom(from);
        return info;
    }

    public static String toPlainText(JSONArray bodys) {
        if (bodys == null)
            return "";

        try {
            String text = "";
            for (int i = 0; i < bodys.size(); i++) {
                JSONObject item = bodys.getJSONObject(i);
                if (item.containsKey("txt")) {
                    text += item.getString("txt");
                } else if (item.containsKey("em")) {
                    text += item.getString("em");
                } else if (item.containsKey("link")) {
                    text += item.getJSONObject("link").getString("title");
                }
            }
            return text;
        } catch (Exception e) {
            LogUtils.d(e.toString());
            return AppContext.instance.getContext().getString(R.string.unable_to_display_msg);
        }
    }

    public static SpannableStringBuilder toSpannable(Context context, JSONArray bodys) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        if (bodys == null) {
            builder.append(AppContext.instance.getContext().getString(R.string.unable_to_display_msg));
        } else {
            TextFormatter formatter = new TextFormatter();
            List<Pair<Integer, Integer>> hrefs = new ArrayList<Pair<Integer, Integer>>();

            try {
                for (int i = 0; i < bodys.size(); i++) {
                    JSONObject item = bodys.getJSONObject(i);
                    if (item.containsKey("txt")) {
                        builder.append(item.getString("txt").replace('\r', '\n'));
                    } else if (item.containsKey("em")) {
                        builder.append(item.getString("em"));
                    } else if (item.containsKey("link")) {
                        JSONObject link = item.getJSONObject("link");
                        String title = link.getString("title");
                        String url = link.getString("url");
                        int action = link.getIntValue("action");

                        int start = builder.length();
                        builder.append(title);
                        int end = builder.length();

                        LinkClickSpan urlSpan = new LinkClickSpan(context, url, 1, true);
                        urlSpan.setOpenInApp(action == 1);
                        builder.setSpan(urlSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        hrefs.add(new Pair<Integer, Integer>(start, end));
                    }
                }
            } catch (Exception e) {
                LogUtils.d(e.toString());
                return new SpannableStringBuilder(context.getString(R.string.unable_to_display_msg));
            }

            // Handle emojis, etc...
            formatter.applyEmojiSpans(context, formatter.findEmojiSpans(builder.toString(), hrefs), false, builder);
        }
        return builder;
    }

    public static List<MessageItem> parseForwardMessages(MessageInfo messageInfo) {
        List<MessageItem> children = new ArrayList<MessageItem>();
        JSONObject content = parseMsgContent(messageInfo);
        if (content != null) {
            try {
                JSONArray subMsgs = content.getJSONArray("list");
                for (int i = 0; i < subMsgs.size(); i++) {
                    JSONObject subMsg = subMsgs.getJSONObject(i);
                    MessageItem child = new MessageItem();
                    child.setSenderName(subMsg.getString("senderName"));
                    child.setSender(subMsg.getLong("sender").longValue());
                    child.setSendTime(subMsg.getLong("sendTime").longValue());
                    fillMessageContent(child, parseJsonSafe(decodeBase64Utf8(subMsg.getString("content"))));
                    children.add(child);
                }
            } catch (Exception e) {
                LogUtils.d(e.toString());
            }
        }
        return children;
    }

    public static void removeAtUsers(JSONObject object) {
        if (object.getJSONObject("reference") != null) {
            object.getJSONArray("atUser").clear();
        } else {
            object.remove("atUser");
            JSONArray textjson = object.getJSONArray("text");
            // AtList要素は削除する
            boolean hasImage = false;
            for (int i = 0; i < textjson.size(); i++) {
                if (textjson.getJSONObject(i).getJSONArray("atList") != null) {
                    textjson.remove(i);
                    i--;
                } else if (!hasImage && textjson.getJSONObject(i).getJSONObject("img") != null) {
                    hasImage = true;
                }
            }
            object.put("msgType", hasImage ? 1 : 0);
        }
    }

    private static boolean attachFileToObject(JSONObject object, String fileId) {
        String newPath = AppModelManager.getAppModel().getAttachmentModel().findAttachment(fileId).getFilePath();

        if (FileUtils.isUserFile(newPath)) {
            newPath = FileUtils.decryptFile(newPath, AppModelManager.getAppModel().getDataManager().getPath(FileUtils.PathType.Tmp) + "/repost", FileUtils.getFileName(newPath));
            if (newPath == null)
                return false;
        }

        String uuid = FileUtils.getFileId(newPath);
        if (uuid == null)
            return false;

        File file = new File(newPath);
        if (!file.exists())
            return false;

        object.put("id", uuid);
        object.put("size", file.length());
        FileUtils.cacheFile(newPath);
        return true;
    }

    public static JSONObject buildFileMessage(JSONObject jsonMsg) {
        JSONObject fileObj = jsonMsg.getJSONObject("file");
        JSONObject msg = new JSONObject();
        if (attachFileToObject(msg, fileObj.getString("id"))) {
            msg.put("name", fileObj.getString("name"));
            if (AppContext.instance.getModelManager().getUploadModel().getApiType() == YDUploadModel.UPLOAD_API_TYPE.QINIU)
                msg.put("msgType", 11);
            else
                msg.put("msgType", 3);
        } else
            msg = null;
        return msg;
    }

    public static JSONObject buildFileMessageForward(JSONObject jsonMsg) {
        JSONObject msg = new JSONObject();
        JSONObject reMsg = new JSONObject();
        if (attachFileToObject(msg, jsonMsg.getString("id"))) {
            msg.put("name", jsonMsg.getString("name"));
            reMsg.put("file", msg);
            reMsg.put("msgType", 18);
            reMsg.put("clientType", 3);
            return reMsg;
        }
        return null;
    }

    public static JSONObject buildImageMessage(JSONObject jsonMsg) {
        JSONObject imgObj = jsonMsg.getJSONObject("img");
        JSONObject object = new JSONObject();
        object.put("img", imgObj);
        JSONObject message = new JSONObject();
        JSONArray array = new JSONArray();
        array.add(object);
        message.put("msgType", 1);
        message.put("text", array);
        return message;
    }

    public static JSONObject extractImageMessage(JSONObject jsonMsg) {
        JSONArray textjson = jsonMsg.getJSONArray("text");
        if (textjson != null) {
            JSONObject imgObj = null;
            for (int i = 0; i < textjson.size() && imgObj == null; i++) {
                imgObj = textjson.getJSONObject(i).getJSONObject("img");
            }

            if (imgObj != null) {
                JSONObject message = new JSONObject();
                message.put("msgType", 16);
                message.put("img", imgObj);
                message.put("clientType", 3);
                return message;
            }
        }
        return null;
    }

    public static boolean isSupportedMsgType(int msgType) {
        boolean supported = false;

        int supportTypes[] = {0, 1, 3, 11, 10, 15, 16, 18, 26};
        for (int i = 0; i < supportTypes.length; i++) {
            if (msgType == supportTypes[i]) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    /**
     * 対応しているタイプのメッセージかどうかを判定する
     *
     * @param sessionId
     * @param msgId
     * @return
     */
    public static boolean isSupportedMessage(String sessionId, long msgId) {
        boolean ret = false;
        JSONObject jsonMsg = parseMsgContent(AppModelManager.getAppModel().getDataManager().getMessageDao().getMessage(sessionId, msgId));
        if (jsonMsg != null) {
            try {
                if (jsonMsg.containsKey("msgType")) {
                    ret = isSupportedMsgType(jsonMsg.getIntValue("msgType"));
                }
            } catch (Exception e) {
                LogUtils.d(e.toString());
            }
        }
        return ret;
    }

    public static List<String> buildSendPayloads(MessageItem item, String msg, int type) {
        List<String> payloads = new ArrayList<String>();

        JSONObject jsonMsg = JSONObject.parseObject(msg);
        int msgType = jsonMsg.getIntValue("msgType");

        if (msgType == 10) {
            removeAtUsers(jsonMsg);
        }

        if (type == 0) {
            if (!isSupportedMsgType(msgType)) {
                return null;
            }
            switch (msgType) {
                case 0:
                case 1:
                case 10: {
                    String replyName = null;
                    JSONObject reference;
                    if (msgType == 10 && (reference = jsonMsg.getJSONObject("reference")) != null) {
                        jsonMsg.remove("reference");
                        replyName = reference.getString("senderName");
                    }
                    jsonMsg = extractImageMessage(jsonMsg);
                    String text = (replyName != null ? "@" + replyName : "") +
                            item.getFirstPart().getTitle() + item.getPart(1).getTitle() + item.getPart(2).getTitle();
                    if (text.length() > 0 && (jsonMsg == null || !text.equals(ResourceUtils.getString(R.string.pic_with_bracket)))) {
                        JSONObject txtmsg = AssistantMessageHelper.buildTextMessage(text);
                        if (jsonMsg != null) {
                            payloads.add(JSON.toJSONString(txtmsg));
                            txtmsg = jsonMsg;
                        }
                        jsonMsg = txtmsg;
                    }
                    break;
                }
                case 3:
                case 11:
                    jsonMsg = buildFileMessageForward(jsonMsg);
                    break;
                case 18: {
                    JSONObject fileObject = jsonMsg.getJSONObject("file");
                    if (!attachFileToObject(fileObject, fileObject.getString("id"))) {
                        jsonMsg = null;
                        break;
                    }
                    jsonMsg.put("clientType", 3);
                    break;
                }
                default:
                    jsonMsg.put("clientType", 3);
                    break;
            }
        } else if (type == 1) {
            switch (msgType) {
                case 3:
                case 11:
                    if (!attachFileToObject(jsonMsg, jsonMsg.getString("id"))) {
                        jsonMsg = null;
                    }
                    break;
                case 15:
                    jsonMsg = MessageSender.buildTextMessage(item.getFirstPart().getTitle());
                    break;
                case 16:
                    jsonMsg = buildImageMessage(jsonMsg);
                    break;
                case 18:
                    jsonMsg = buildFileMessage(jsonMsg);
                    break;
                case 26:
                    break;
                default:
                    return null;
            }
        } else if (type == 2) {
            switch (msgType) {
                case 3:
                case 11:
                    if (!attachFileToObject(jsonMsg, jsonMsg.getString("id"))) {
                        jsonMsg = null;
                    }
                    break;
                default:
                    break;
            }
        }

        if (jsonMsg != null) {
            jsonMsg.remove("isAnnouncement");
            payloads.add(JSON.toJSONString(jsonMsg));
            return payloads;
        } else
            return null;
    }

    //根据消息实体构造viewItem:MsgItem
    public static MessageItem toMessageItem(MessageInfo msgItem) {
        long currentUserId = AppModelManager.getAppModel().getAccountInfo().getGid();
        MessageItem m = new MessageItem();
        m.setViewType(0);

        m.setMsgId(msgItem.getMsgId());
        m.setLocalId(msgItem.getTempId());
        if (m.getLocalId() == 0L && m.getMsgId() > 0L) {
            m.setLocalId(msgItem.getMsgId());
        }
        m.setSendTime(msgItem.getSendTime());
        m.setSender(msgItem.getSender());
        m.setSelf(currentUserId == msgItem.getSender());

        m.setState(msgItem.getMsgState());
        m.setSessionId(msgItem.getSessionId());
        m.setClientType(msgItem.getType());

        JSONObject object = parseMsgContent(msgItem);

        int entId = UserInfo.getEntId(m.getSender());
        if (entId != 0) {
            m.setEntName(AppModelManager.getAppModel().getUserModel().getEntity(entId).getName());
        }

        if (msgItem.isSystemMessage()) {
            if (msgItem.getExtraJson() != null) {
                JSONObject users = msgItem.getExtraJson();
                m.setReadCount(splitByFlag(users).second.size());
                m.setReceiverCount(users.size());
                if (!m.isSelf()) {
                    m.setNeedReceipt(!users.getBooleanValue("" + currentUserId));
                }
            } else if (msgItem.getMsgState() == MessageInfo.MsgState.MSG_FAIL.getValue()
                    || msgItem.getMsgState() == MessageInfo.MsgState.MSG_PENDING.getValue()) {
                m.setReceiverCount(-1);
            }
        }
        fillMessageContent(m, object);
        return m;
    }

    /**
     * 根据消息实体构造数据库record
     *
     * @param msgItem
     * @return
     */
    public static TempMessage toDbRecord(MessageInfo msgItem) {
        TempMessage m = new TempMessage();

        m.setId(msgItem.getTempId());
        m.setContent(msgItem.getContent());
        m.setMsgId(msgItem.getMsgId());
        m.setSender(msgItem.getSender());
        m.setSessionId(msgItem.getSessionId());
        m.setType(msgItem.getType());

        return m;
    }

    public static void fillImageInfo(UIImageInfo info, JSONObject object) throws JSONException {
        fillFileInfo(info, object);
        info.setWidth(object.getIntValue("width"));
        info.setHeight(object.getIntValue("height"));
        if (object.containsKey("isGif")) {
            try {
                info.setGif(object.getIntValue("isGif") == 1);
            } catch (Exception e1) {
            }
        }
        if (object.containsKey("isSticker")) {
            try {
                info.setSticker(object.getIntValue("isSticker") == 1);
            } catch (Exception e1) {
            }
        }
    }

    public static void fillFileState(UIFileInfo info) {
        Attachment attachmentInfo = AppModelManager.getAppModel().getAttachmentModel().findAttachment(info.getFileId());
        if (attachmentInfo.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue())
            info.setState(UIFileInfo.State.NOT_IN_SERVER);
        else if (FileUtils.fileExists(attachmentInfo.getFilePath()))
            info.setState(UIFileInfo.State.EXITS);
        else
            info.setState(UIFileInfo.State.PENDING);
        info.setPath(attachmentInfo.getFilePath());

        if (info instanceof UIImageInfo) {
            ((UIImageInfo) info).setEmoji(attachmentInfo.getAttachmentType() == 2);
        }
    }

    public static void fillFileInfo(UIFileInfo info, JSONObject object) throws JSONException {
        info.setSize(object.getIntValue("size"));
        info.setName(object.getString("name"));
        info.setFileId(object.getString("id"));
        fillFileState(info);
    }

    /**
     * 返回当前用户对应的本地化内容
     *
     * @param msgObject 消息对象
     *
     * @return String 当前语言的内容
     *
     * @throws JSONException
     */
    public static String getLocalizedContent(JSONObject msgObject) throws JSONException {
        JSONObject content = null;
        long selfGid = AppModelManager.getAppModel().getAccountInfo().getGid();
        if (msgObject.containsKey("others")) {
            JSONArray others = msgObject.getJSONArray("others");
            for (int i = 0; i < others.size(); i++) {
                JSONObject oneLoc = others.getJSONObject(i);
                JSONArray gids = oneLoc.getJSONArray("gids");
                for (int j = 0; j < gids.size(); j++) {
                    if (selfGid == gids.getLong(j).longValue()) {
                        content = oneLoc;
                        break;
                    }
                }
                if (content != null) {
                    break;
                }
            }
        }
        if (content == null) {
            content = msgObject;
        }
        return content.getString(ResourceUtils.getLanguageKey());
    }

    public static void fillPollText(String sessionId, ResultRow focusMeta, JSONObject object) throws JSONException {
        String langKey = ResourceUtils.getLanguageKey();
        JSONArray textjson = null;
        long selfGid = AppModelManager.getAppModel().getAccountInfo().getGid();
        if (object.containsKey("others")) {
            JSONArray others = object.getJSONArray("others");
            for (int i = 0; i < others.size(); i++) {
                JSONObject oneLoc = others.getJSONObject(i);
                JSONArray gids = oneLoc.getJSONArray("gids");
                for (int j = 0; j < gids.size(); j++) {
                    if (selfGid == gids.getLong(j).longValue()) {
                        textjson = oneLoc.getJSONArray(langKey);
                        break;
                    }
                }
                if (textjson != null)
                    break;
            }
        }
        if (textjson == null)
            textjson = object.getJSONArray(langKey);
        StringBuilder builder = new StringBuilder();
        if (textjson != null) {
            for (int i = 0; i < textjson.size(); i++) {
                JSONObject item = textjson.getJSONObject(i);
                if (item.containsKey("txt")) {
                    builder.append(item.getString("txt"));
                } else if (item.containsKey("title")) {
                    String title = item.getString("title");
                    if (item.containsKey("voteId")) {
                        long voteId = item.getLongValue("voteId");
                        focusMeta.addVote(builder.length(), title, voteId, sessionId);
                    }
                    builder.append(title);
                }
            }
        }
        focusMeta.setText(builder.toString());
        focusMeta.setType(4);
    }

    public static void fillVoteInfo(TimeSpan timeSpan, JSONObject object) throws JSONException {
        timeSpan.setDeadline(object.getLong("deadLine").longValue());
        timeSpan.setTitle(object.getString("title"));
        timeSpan.setVoteId(object.getLong("voteId").longValue());
    }

    // UIAudioInfo
    public static void fillAudioInfo(UIAudioInfo audioInfo, JSONObject object) throws JSONException {
        audioInfo.setFileId(object.getString("id"));
        audioInfo.setDuration(object.getIntValue("time"));
        fillFileState(audioInfo);
    }

    public static void fillVideoInfo(UIVideoInfo videoInfo, JSONObject videoObj) throws JSONException {
        videoInfo.setSize(videoObj.getIntValue("size"));
        videoInfo.setName(videoObj.getString("name"));
        videoInfo.setFileId(videoObj.getString("id"));
        videoInfo.setDuration(videoObj.getIntValue("time"));
        videoInfo.setWidth(videoObj.getIntValue("width"));
        videoInfo.setHeight(videoObj.getIntValue("height"));
        fillFileState(videoInfo);
    }

    public static void fillChatHistoryInfo(KeyValueEntry info, JSONObject jsonData) throws JSONException {
        String title = jsonData.getString("title");
        info.setTitle(ResourceUtils.getString(R.string.fs_chat_history, title));
        StringBuilder builder = new StringBuilder();

        JSONArray array = jsonData.getJSONArray("list");
        for (int i = 0; i < array.size() && i < 4; i++) {
            JSONObject item = array.getJSONObject(i);
            String mate = item.getString("senderName");
            String text = getSummary(item.getString("content"), false);
            builder.append(mate).append(": ").append(text);
            if (i != array.size() - 1 && i != 3) {
                builder.append("\n");
            }
        }
        info.setSummary(builder.toString());
    }

    public static void fillReplyInfo(GroupMessageItem info, JSONObject jsonData) throws JSONException {
        info.setSenderName(jsonData.getString("senderName"));
        info.setSender(jsonData.getLong("sender").longValue());
        info.setMsgId(jsonData.getLong("msgId").longValue());
        info.setTime(jsonData.getLong("time").longValue());
        info.setSessionId(jsonData.getString("sessionId"));

        String content = "";
        JSONArray textjson = jsonData.getJSONArray("text");
        for (int i = 0; i < textjson.size(); i++) {
            JSONObject item = textjson.getJSONObject(i);
            String text = "";
            if (item.containsKey("txt")) {
                text = item.getString("txt");
            } else if (item.containsKey("em")) {
                text = item.getString("em");
            } else if (item.containsKey("link")) {
                text = item.getJSONObject("link").getString("title");
            }
            content += text;
        }
        info.setContent(content);
    }

    public static void fillArticleInfo(DetailField detailField, JSONObject articleObj) throws JSONException {
        detailField.setArticleId(articleObj.getString("articleId"));
        detailField.setUrl(articleObj.getString("url"));
        detailField.setDigest(articleObj.getString("digest"));
        detailField.setTitle(articleObj.getString("title"));
        detailField.setMediaId(articleObj.getString("mediaId"));
    }

    public static void fillAppNoticeInfo(MessageExtraInfo messageExtraInfo, JSONObject appObj) throws JSONException {
        messageExtraInfo.setAction(appObj.getInteger("action").intValue());
        messageExtraInfo.setTips(appObj.getString("tips"));
        messageExtraInfo.setAppAction(appObj.getInteger("appaction"));
        messageExtraInfo.setOpenModel(appObj.getInteger("openmodel"));
        messageExtraInfo.setTitle(appObj.getString("title"));
        messageExtraInfo.setAction(appObj.getInteger("action").intValue());
        messageExtraInfo.setUrl(appObj.getString("url"));
    }

    public static void fillReminderInfo(ShareInfo info, JSONObject timeObj) throws JSONException {
        info.setTitle(timeObj.getString("title"));
        info.setTime(timeObj.getLongValue("timex") * 1000L);
        info.setSender(timeObj.getString("sender"));
    }

    public static void fillContactInfo(ProfileInfo userInfo, JSONObject contactInfoObj) throws JSONException {
        userInfo.setMobile(contactInfoObj.getString("mobile"));
        userInfo.setQq(contactInfoObj.getString("qq"));
        userInfo.setMobileTitle(contactInfoObj.getString("mobile_title"));
        userInfo.setQqTitle(contactInfoObj.getString("qq_title"));
        userInfo.setTitle(contactInfoObj.getString("title"));

        List<String> defaultNames = new ArrayList<String>();
        List<String> customList = new ArrayList<String>();
        JSONArray customContacts = contactInfoObj.getJSONArray("list");
        for (int i = 0; i < customContacts.size(); i++) {
            JSONObject object = customContacts.getJSONObject(i);
            defaultNames.add(object.getString("title"));
            customList.add(object.getString("url"));
        }
        userInfo.setLinkTitles(defaultNames);
        userInfo.setLinkUrls(customList);
    }

    public static void fillLocationInfo(MapPoint locationInfo, JSONObject locationObj) throws JSONException {
        locationInfo.setTitle(locationObj.getString("title"));
        locationInfo.setFileId(locationObj.getString("fileId"));
        locationInfo.setAddress(locationObj.getString("address"));
        JSONObject location = locationObj.getJSONObject("location");
        if (location != null) {
            locationInfo.setLatitude(location.getDouble("lat").doubleValue());
            locationInfo.setLongitude(location.getDouble("lng").doubleValue());
            locationInfo.setZoom(location.getFloat("zoom").floatValue());
        }
    }

    public static void fillMessageContent(MessageItem m, JSONObject rtxMessage) {
        String sub[] = new String[3];
        for (int i = 0; i < 3; i++) {
            sub[i] = "";
        }

        try {
            if (rtxMessage == null) {
                sub[0] = AppContext.instance.getContext().getString(R.string.unable_to_display_msg);
                m.setError(true);
                m.setViewType(6);
                m.getFirstPart().setTitle(sub[0]);
                return;
            }
            if (rtxMessage.containsKey("clientType"))
                m.setClientType(rtxMessage.getIntValue("clientType"));

            int msgType = rtxMessage.getIntValue("msgType");
            switch (msgType) {
                case 0:
                case 1:
                case 10: {
                    boolean isAnnouncement = rtxMessage.getBooleanValue("isAnnouncement");
                    m.setAnnouncement(isAnnouncement);
                    JSONArray textjson = rtxMessage.getJSONArray("text");
                    if (isAnnouncement) {
                        for (int i = 0; i < textjson.size(); i++) {
                            JSONObject item = textjson.getJSONObject(i);
                            if (item.containsKey("atList")) {
                                JSONArray atList = item.getJSONArray("atList");
                                List<String> gids = new ArrayList<String>();
                                for (int j = 0; j < atList.size(); j++) {
                                    gids.add(atList.getString(j));
                                }
                                m.setAtList(gids);
                            } else if (item.containsKey("txt")) {
                                String text = item.getString("txt");
                                if (i >= 2 && i < 5) {
                                    sub[i - 2] = text;
                                }
                            }
                        }
                        String announcePre = "群公告：";
                        sub[0] = announcePre + (sub[0].length() > 0 ? sub[0].substring(0, sub[0].length() - 1) : "");
                        sub[2] = sub[2].replace("\n", "");
                        m.setViewType(5);
                    } else {
                        boolean hasText = false;
                        int imagecnt = 0;
                        for (int i = 0; i < textjson.size(); i++) {
                            JSONObject item = textjson.getJSONObject(i);
                            if (item.containsKey("atList")) {
                                JSONArray atList = item.getJSONArray("atList");
                                List<String> gids = new ArrayList<String>();
                                for (int j = 0; j < atList.size(); j++) {
                                    gids.add(atList.getString(j));
                                }
                                m.setAtList(gids);
                            } else if (item.containsKey("img")) {
                                JSONObject imgObj = item.getJSONObject("img");
                                fillImageInfo(m.getImageInfoAt(imagecnt), imgObj);
                                imagecnt++;
                                imagecnt = Math.min(2, imagecnt);
                            } else {
                                String mText = "";
                                if (item.containsKey("txt")) {
                                    mText = item.getString("txt");
                                } else if (item.containsKey("em")) {
                                    mText = item.getString("em");
                                } else if (item.containsKey("link")) {
                                    JSONObject link = item.getJSONObject("link");
                                    m.getPart(imagecnt).addNewItem(sub[imagecnt].length(),
                                            link.getString("title"),
                                            link.getString("url"),
                                            link.getIntValue("action"));

                                    mText = link.getString("title");
                                }
                                sub[imagecnt] += mText;
                                hasText = true;
                            }
                        }
                        if (imagecnt <= 1 && (imagecnt != 1 || !hasText)) {
                            if (imagecnt == 1) {
                                m.setViewType(1);
                                sub[0] = ResourceUtils.getString(R.string.pic_with_bracket);
                            } else {
                                m.setViewType(0);
                            }
                        } else {
                            m.setViewType(5);
                        }
                    }

                    // @关系列表
                    if (msgType == 10) {
                        try {
                            JSONArray atUser = rtxMessage.getJSONArray("atUser");
                            List<Long> gids = new ArrayList<Long>();
                            for (int i = 0; i < atUser.size(); i++) {
                                long mid = atUser.getLong(i);
                                if (mid == 1L)
                                    mid = AppModelManager.getAppModel().getAccountInfo().getGid();
                                gids.add(mid);
                            }
                            m.setAtUsers(gids);
                        } catch (Exception e) {
                        }

                        try {
                            JSONObject reference = rtxMessage.getJSONObject("reference");
                            fillReplyInfo(m.getLinkInfo(), reference);

                            String referenceName = m.getLinkInfo().getSenderName();
                            if (sub[0].startsWith("@" + referenceName)) {
                                sub[0] = sub[0].substring(referenceName.length() + 1, sub[0].length());
                            }
                            m.setViewType(7);
                        } catch (Exception e) {
                        }
                    }
                    break;
                }
                case 2:
                    sub[0] = rtxMessage.getString("html");
                    m.setViewType(0);
                    break;
                case 3:
                case 11:
                    // 文件
                    m.setViewType(2);
                    fillFileInfo(m.getFileInfo(), rtxMessage);
                    if (msgType == 11) {
                        m.getFileInfo().setQiniuOnly(true);
                    }
                    sub[0] = ResourceUtils.getString(R.string.file_with_bracket) + m.getFileInfo().getName();
                    break;
                case 4:
                    // 语音
                    m.setViewType(3);
                    fillAudioInfo(m.getAudioInfo(), rtxMessage);
                    sub[0] = ResourceUtils.getString(R.string.voice);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    break;
                case 12:
                    // 聊天历史
                    m.setViewType(8);
                    fillChatHistoryInfo(m.getLocationInfo(), rtxMessage);
                    sub[0] = ResourceUtils.getString(R.string.history_with_bracket);
                    break;
                case 13:
                    // 视频
                    m.setViewType(9);
                    fillVideoInfo(m.getVideoInfo(), rtxMessage);
                    sub[0] = ResourceUtils.getString(R.string.video_with_bracket);
                    break;
                case 14:
                    m.setViewType(4);
                    fillFileInfo(m.getFileInfo(), rtxMessage);
                    m.getMediaData().setType(2);
                    m.getMediaData().setText(
                            ResourceUtils.getString(m.isSelf() ? R.string.you_have_sent_file_in_rtx_client
                                    : R.string.you_have_received_file_in_rtx_client)
                                    + " \"" + m.getFileInfo().getName() + "\""
                                    + "(" + AppCommonUtils.formatFileSize(m.getFileInfo().getSize()) + ")");
                    sub[0] = ResourceUtils.getString(R.string.p2p_file_with_bracket);
                    break;
                case 15:
                    sub[0] = rtxMessage.getJSONObject("text").getString("content");
                    break;
                case 16: {
                    // 图片
                    m.setViewType(1);
                    sub[0] = ResourceUtils.getString(R.string.pic_with_bracket);
                    JSONObject imgObject = rtxMessage.getJSONObject("img");
                    fillImageInfo(m.getImageInfo(), imgObject);
                    break;
                }
                case 17: {
                    JSONArray articles = rtxMessage.getJSONArray("mpnews");
                    m.setViewType(articles.size() > 1 ? 17 : 18);
                    sub[0] = (articles.size() > 1) ? ResourceUtils.getString(R.string.pic_text_msg_with_bracket) : ResourceUtils.getString(R.string.link_msg_with_bracket);
                    for (int i = 0; i < articles.size(); i++) {
                        DetailField articleInfo = new DetailField();
                        m.getMediaItems().add(articleInfo);
                        fillArticleInfo(articleInfo, articles.getJSONObject(i));
                    }
                    break;
                }
                case 18:
                    // 文件
                    m.setViewType(2);
                    fillFileInfo(m.getFileInfo(), rtxMessage.getJSONObject("file"));
                    sub[0] = ResourceUtils.getString(R.string.file_with_bracket);
                    break;
                case 19: {
                    m.setViewType(18);
                    JSONArray articles = rtxMessage.getJSONArray("exlink");
                    m.setViewType(articles.size() > 1 ? 17 : 18);
                    sub[0] = (articles.size() > 1) ? ResourceUtils.getString(R.string.pic_text_link_with_bracket) : ResourceUtils.getString(R.string.link_msg_with_bracket);
                    for (int i = 0; i < articles.size(); i++) {
                        DetailField articleInfo = new DetailField();
                        m.getMediaItems().add(articleInfo);
                        fillArticleInfo(articleInfo, articles.getJSONObject(i));
                    }
                    break;
                }
                case 20: {
                    m.setViewType(4);
                    m.getMediaData().setType(3);
                    sub[0] = ResourceUtils.getString(R.string.fs_recalled_a_msg, m.isSelf() ? ResourceUtils.getString(R.string.you) : "\"" + getUserName(m.getSender()) + "\" ");
                    m.getMediaData().setText(sub[0]);
                    break;
                }
                case 21: {
                    m.setViewType(4);
                    fillPollText(m.getSessionId(), m.getMediaData(), rtxMessage);
                    sub[0] = m.getMediaData().getText();
                    break;
                }
                case 22: {
                    m.setViewType(20);
                    fillVoteInfo(m.getDetailInfo(), rtxMessage);
                    sub[0] = ResourceUtils.getString(R.string.vote_with_bracket) + m.getDetailInfo().getTitle();
                    break;
                }
                case 23: {
                    m.setViewType(21);
                    sub[0] = getLocalizedContent(rtxMessage);
                    m.setHungUp(rtxMessage.getIntValue("voipType") == 1);
                    break;
                }
                case 24: {
                    m.setViewType(19);
                    fillContactInfo(m.getProfileInfo(), rtxMessage);
                    sub[0] = m.getProfileInfo().getTitle();
                    break;
                }
                case 25: {
                    m.setViewType(23);
                    fillReminderInfo(m.getKindInfo(), rtxMessage);
                    sub[0] = m.getKindInfo().getTitle();
                    break;
                }
                case 26: {
                    m.setViewType(24);
                    fillLocationInfo(m.getMentionInfo(), rtxMessage);
                    sub[0] = ResourceUtils.getString(R.string.location_with_bracket);
                    break;
                }
                case 100: {
                    m.setViewType(22);
                    fillAppNoticeInfo(m.getJobInfo(), rtxMessage);
                    break;
                }
                case 101: {
                    m.setViewType(0);
                    JSONArray textjson = rtxMessage.getJSONArray("content");
                    for (int i = 0; i < textjson.size(); i++) {
                        JSONObject item = textjson.getJSONObject(i);
                        String mText = "";
                        if (item.containsKey("txt")) {
                            mText = item.getString("txt");
                        } else if (item.containsKey("em")) {
                            mText = item.getString("em");
                        } else if (item.containsKey("link")) {
                            JSONObject link = item.getJSONObject("link");
                            m.getFirstPart().addNewItem(sub[0].length(),
                                    link.getString("title"),
                                    "youdu://open_mobile",
                                    0);

                            mText = link.getString("title");
                        }
                        sub[0] += mText;
                    }
                    break;
                }
                default:
                    m.setTypeName(rtxMessage.getString("typeName"));
                    sub[0] = buildErrorText(m);
                    break;
            }
        } catch (Exception e) {
            LogUtils.e(e);
            m.setViewType(6);
            m.setError(true);
            sub[0] = AppContext.instance.getContext().getString(R.string.unable_to_display_msg);
        }

        for (int i = 0; i < 3; i++) {
            m.getPart(i).setTitle(sub[i]);
        }
    }

    public static String resolveTip(String conversationTip) {
        if (StringUtils.isEmpty(conversationTip))
            return buildTipText(null).first;
        else
            return conversationTip;
    }

    public static Pair<String, StatusRecord> buildTipText(String conversationTip) {
        StatusRecord tipHref = null;
        JSONObject tipObj = AppModelManager.getAppModel().getChatModel().getConfigJson();
        JSONArray textjson = null;
        if (tipObj != null)
            textjson = tipObj.getJSONArray("tips");

        String tips = null;
        if (textjson != null) {
            Pair<String, StatusRecord> data = parseTipArray(textjson);
            tips = data.first;
            tipHref = data.second;
        }

        boolean hasConversation = !StringUtils.isEmpty(conversationTip);

        if (StringUtils.isEmpty(tips)) {
            if (hasConversation) {
                tips = conversationTip + " 升级最新版可查看";
            } else {
                tips = AppContext.instance.getContext().getString(R.string.msg_not_support_with_bracket);
            }
        } else if (hasConversation) {
            final String prefix = "[消息类型不支持，升级最新版可查看]";

            if (tips.startsWith(prefix)) {
                String replace = conversationTip + " 升级最新版可查看";
                if (tipHref != null && !StringUtils.isEmpty(tipHref.getBody())) {
                    replace += "，";
                }
                tips = tips.replace(prefix, replace);
                if (tipHref != null) {
                    int start = tipHref.getId();
                    tipHref.setId(replace.length() - prefix.length() + start);
                }
            } else {
                tips = conversationTip + "\n" + tips;
                if (tipHref != null) {
                    tipHref.setId(tipHref.getId() + conversationTip.length() + 1);
                }
            }
        }

        return new Pair<String, StatusRecord>(tips, tipHref);
    }

    /**
     * 构造提示信息
     *
     * @param msgItem
     * @return
     */
    public static String buildErrorText(MessageItem msgItem) {
        msgItem.setError(true);
        msgItem.setViewType(6);

        Pair<String, StatusRecord> data = buildTipText(msgItem.getTypeName());
        if (data.second != null) {
            msgItem.getFirstPart().addItem(data.second);
        }
        return data.first;
    }

    /**
     * 解析返回的消息模板列表
     *
     * @param array
     * @return
     */
    private static Pair<String, StatusRecord> parseTipArray(JSONArray array) {
        StringBuilder builder = new StringBuilder();
        StatusRecord tipLink = null;
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (item.getString("txt") != null)
                builder.append(item.getString("txt"));
            JSONObject link = item.getJSONObject("link");
            if (link != null && link.getString("title") != null) {
                String title = link.getString("title");
                String url = link.getString("url");
                if (url != null && title != null) {
                    tipLink = new StatusRecord(builder.length(), title, url, 0);
                }
                builder.append(title);
            }
        }

        return new Pair<String, StatusRecord>(builder.toString(), tipLink);
    }

    /**
     * 收集所有的图片列表
     *
     * @param msgs
     * @param position
     * @return
     */
    public static Pair<List<ChatImageInfo>, Integer> collectChatImages(List<MessageItem> msgs, int position, int offset) {
        List<ChatImageInfo> chatImageInfos = new ArrayList<ChatImageInfo>();

        int pos = 0;
        for (int i = 0; i < msgs.size(); i++) {
            if (msgs.get(i).getViewType() == 1 || msgs.get(i).getViewType() == 5) {
                int imageCount = 0;
                MessageItem msg = msgs.get(i);
                if (msg.getImageInfoAt(0).getFileId() != null) {
                    chatImageInfos.add(ChatImageInfo.fromChatMessage(msg, 0));
                }

                if (msg.getImageInfoAt(1).getFileId() != null) {
                    chatImageInfos.add(ChatImageInfo.fromChatMessage(msg, 1));
                    imageCount++;
                }

                if (position == i)
                    pos = chatImageInfos.size() - (1 + imageCount) + offset;
            }
        }

        return new Pair<List<ChatImageInfo>, Integer>(chatImageInfos, pos);
    }

    public static ChatTarget buildUserEntry(UserInfo info) {
        return new ChatTarget(info.getGid(), getDisplayName(info), "", info.getGender() == 0);
    }

    public static String getEntName(long gid) {
        int entId = UserInfo.getEntId(gid);
        return entId == 0 ? "" : AppModelManager.getAppModel().getUserModel().getEntity(entId).getName();
    }

    public static SessionOrderItem buildUserItem(UserInfo info) {
        return new SessionOrderItem(info.getGid(), getDisplayName(info), "", info.getDisplayPosition(), info.getGender() == 0, getEntName(info.getGid()));
    }

    public static SessionListItem buildSessionItem(Session sessionInfo, MessageInfo msgItem) {
        String title = getSessionDisplayText(sessionInfo);
        if (title == null || title.length() == 0) {
            title = "";
        }

        String summary;
        if (msgItem.isPlaceholder())
            summary = "";
        else
            summary = getMsgSummary(msgItem);

        String set = null;
        if (sessionInfo.isGroup() || Session.isBroadcastSession(sessionInfo.getSessionId())) {
            if (StringUtils.isEmpty(summary) || (summary.length() > 0 && summary.charAt(summary.length() - 1) != '\u0005'))
                set = getUserName(msgItem.getSender());
        }
        SessionListItem item = new SessionListItem(sessionInfo.getSessionId(), msgItem.getMsgId(), title, msgItem.getSender(), set, summary,
                sessionInfo.getLatestTime(), sessionInfo.getDraft(),
                AppModelManager.getAppModel().getSettingModel().isSessionSilent(sessionInfo.getSessionId()),
                false, sessionInfo.isPinned(), sessionInfo.getRemindFlag());
        item.setUnreadCount(sessionInfo.getUnreadCount());
        if (msgItem.getMsgState() == 4 && msgItem.getSender() != AppModelManager.getAppModel().getAccountInfo().getGid()
                && isVoiceMessage(msgItem))
            item.setVoiceUnplayed();

        if (msgItem.isPlaceholder()) {
            if (sessionInfo.getLastReadMsgId() == sessionInfo.getMaxMsgId()) {
                item.markRead();
            } else {
                item.markUnread();
            }
        }
        return item;
    }

    public static ChatImageInfo toChatImageInfo(MessageAttachment record) {
        ChatImageInfo info;
        if (record == null)
            info = null;
        else {
            info = new ChatImageInfo();
            UIImageInfo image = new UIImageInfo();
            info.setImage(image);
            image.setHeight(record.getHeight());
            image.setWidth(record.getWidth());
            image.setName(record.getDisplayName());
            image.setFileId(record.getFileId());

            Attachment attachment = AppModelManager.getAppModel().getAttachmentModel().findAttachment(record.getFileId());
            info.getImage().setEmoji(attachment.getAttachmentType() == 2);
            info.setSessionId(record.getSessionId());
            info.setMsgId(record.getMsgId());
            info.setTime(record.getMsgTime());
            info.setTimeBucket(getTimeBucket(record.getMsgTime()));
            info.getImage().setGif(record.isGif());
            info.getImage().setSize((int) record.getFileLength());
            info.getImage().setPath(attachment.getFilePath());
        }
        return info;
    }

    public static int getTimeBucket(long msgTime) {
        int bucket = 1;
        Calendar today = Calendar.getInstance();
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
        today.set(Calendar.MILLISECOND, 0);

        long start = today.getTimeInMillis();
        // 29 days before today
        long monthAgo = start - 2505600000L;

        // within 6 days
        if (msgTime >= start - 518400000L) {
            bucket = 0;
        } else if (msgTime < monthAgo) {
            bucket = 2;
        }
        return bucket;
    }

    public static String getMessagePreview(MessageItem msgItem) {
        String text = "";
        switch (msgItem.getViewType()) {
            case 0:
            case 6:
                text = msgItem.getFirstPart().getTitle();
                break;
            case 1:
                text = ResourceUtils.getString(R.string.pic_with_bracket);
                break;
            case 2:
                text = ResourceUtils.getString(R.string.file_with_bracket) + msgItem.getFileInfo().getName();
                break;
            case 3:
                text = ResourceUtils.getString(R.string.voice);
                break;
            case 5: {
                String atHeader = msgItem.getFirstPart().getTitle();

                if (msgItem.getImageInfo().getFileId() != null) {
                    atHeader += ResourceUtils.getString(R.string.pic_with_bracket);
                }

                atHeader += msgItem.getPart(1).getTitle();

                if (msgItem.getImageInfoAt(1).getFileId() != null) {
                    atHeader += ResourceUtils.getString(R.string.pic_with_bracket);
                }

                atHeader += msgItem.getPart(2).getTitle();
                text = atHeader;
                break;
            }
            case 7:
                text = msgItem.getFirstPart().getTitle();
                break;
            case 8:
                text = ResourceUtils.getString(R.string.history_with_bracket);
                break;
            case 17:
            case 18:
                text = ((DetailField) msgItem.getMediaItems().get(0)).getTitle();
                break;
            default:
                break;
        }

        return text;
    }

    //--------------------- users ---------------------------

    public static String getUserName(long gid) {
        if (gid == -1)
            return "";

        UserInfo param = AppModelManager.getAppModel().getUserModel().getUser(gid, new ResultCallback<UserInfo>() {
            @Override
            public void onResult(UserInfo result) {

            }
        });
        return getDisplayName(param);
    }

    public static String getUserNameOrEmpty(long gid) {
        if (gid == -1)
            return "";
        UserInfo param = AppModelManager.getAppModel().getUserModel().getUser(gid, new ResultCallback<UserInfo>() {
            @Override
            public void onResult(UserInfo result) {
            }
        });
        return getChsNameOrAccount(param);
    }

    public static String getChsNameOrAccount(UserInfo param) {
        if (param == null)
            return "";

        String name = param.getChsName();
        if (StringUtils.isEmpty(name)) {
            name = param.getAccount();
        }

        if (StringUtils.isEmpty(name))
            name = "";
        return name;
    }

    public static String getDisplayName(UserInfo param) {
        return formatUserName(param, AppContext.instance.getDataManager().getSettingCache().contactShowMode());
    }

    public static String formatUserName(UserInfo param, int displayNameMode) {
        if (param == null) {
            return "";
        }

        String name;
        switch (displayNameMode) {
            case 0:

                StringBuilder nameBuilder = new StringBuilder();
                if (!StringUtils.isEmpty(param.getChsName())) {
                    nameBuilder.append(param.getChsName());
                    if (!StringUtils.isEmpty(param.getAccount())) {
                        nameBuilder.append("(").append(param.getAccount()).append(")");
                    }
                    name = nameBuilder.toString();
                } else
                    name = getChsNameOrAccount(param);
                break;
            case 1:

                StringBuilder name2Builder = new StringBuilder();
                if (!StringUtils.isEmpty(param.getAccount())) {
                    name2Builder.append(param.getAccount());
                    if (!StringUtils.isEmpty(param.getChsName())) {
                        name2Builder.append("(").append(param.getChsName()).append(")");
                    }
                    name = name2Builder.toString();
                } else
                    name = getChsNameOrAccount(param);
                break;
            case 2:
                name = StringUtils.isEmpty(param.getChsName()) ? getChsNameOrAccount(param) : param.getChsName();
                break;
            case 3:
                name = StringUtils.isEmpty(param.getAccount()) ? getChsNameOrAccount(param) : param.getAccount();
                break;
            default:
                name = getChsNameOrAccount(param);
                break;
        }

        return name;
    }

    /**
     * Whether the session list follows the message's own read state: a message of a system or
     * broadcast session, whose screen reads each message apart. A session's placeholder message
     * carries no session id and is not.
     */
    public static boolean isUnreadCountable(MessageInfo message) {
        String sessionId = message.getSessionId();
        return sessionId != null && (Session.isSystemSession(sessionId) || Session.isBroadcastSession(sessionId));
    }

    public static boolean isVoiceMessage(MessageInfo msg) {
        boolean result = false;
        JSONObject msgObject = parseMsgContent(msg);
        if (msgObject != null) {
            try {
                Integer msgType = msgObject.getInteger("msgType");
                if (msgType != null) {
                    switch (msgType) {
                        case 4:
                            result = true;
                            break;
                        default:
                            break;
                    }
                }
            } catch (JSONException e) {
            }
        }

        return result;
    }

    public static String getRemarkName(long gid) {
        return AppModelManager.getAppModel().getUserStateService().getUserStateText(gid);
    }

    /** True until the connection is signed in (state 3); reads the last reported state, so any thread may ask. */
    public static boolean isOffline() {
        return ApiClient2.getInstance().getLastConnectState() != 3;
    }

    public static String getConnectionStatusText() {
        String status;
        switch (ApiClient2.getInstance().getConnectState()) {
            case 0:
                status = ResourceUtils.getString(R.string.not_connected);
                break;
            case 1:
                status = ResourceUtils.getString(R.string.connecting);
                break;
            case 2:
                status = ResourceUtils.getString(R.string.connected);
                break;
            case 3:
                status = ResourceUtils.getString(R.string.logined);
                break;
            default:
                status = ResourceUtils.getString(R.string.connected);
                break;
        }

        return status;
    }

    public static String getConnectingHint() {
        String status;
        switch (ApiClient2.getInstance().getConnectState()) {
            case 0:
                status = ResourceUtils.getString(R.string.not_connected);
                break;
            case 1:
            case 2:
                status = ResourceUtils.getString(R.string.connecting_dots);
                break;
            case 3:
                status = ResourceUtils.getString(R.string.conversation);
                break;
            default:
                status = ResourceUtils.getString(R.string.conversation);
                break;
        }

        return status;
    }

    public static JSONObject parseJsonSafe(String message) {
        if (message == null || message.length() > 50000) {
            return null;
        }

        try {
            return JSONObject.parseObject(message);
        } catch (Exception e1) {
        }
        return null;
    }

    public static String decodeBase64Utf8(String in) {
        if (in == null) {
            return null;
        }

        try {
            byte[] bt = Base64.decode(in, Base64.NO_WRAP);
            String value = new String(bt, "utf-8");

            if (value.length() > 50000) {
                return null;
            }

            return value;
        } catch (Exception e) {
        }

        return null;
    }

    public static JSONObject parseMsgContent(MessageInfo msgInfo) {
        if (msgInfo == null)
            return null;

        return parseJsonSafe(msgInfo.isEncoded() ? msgInfo.getContent() : decodeBase64Utf8(msgInfo.getContent()));
    }

    public static String getMsgSummary(MessageInfo messageInfo) {
        JSONObject jsonMsg = parseMsgContent(messageInfo);
        if (jsonMsg == null) {
            return AppContext.instance.getContext().getString(R.string.unable_to_display_msg);
        }
        return buildSummary(jsonMsg, messageInfo.getSender());
    }

    private static String buildSummary(JSONObject jsonMsg, long sender) {
        return buildSummary(jsonMsg, true, sender);
    }

    public static String getPlainSummary(MessageInfo msgInfo) {
        JSONObject jsonMsg = parseMsgContent(msgInfo);
        if (jsonMsg == null) {
            return AppContext.instance.getContext().getString(R.string.unable_to_display_msg);
        }
        return buildSummary(jsonMsg, false, msgInfo.getSender());
    }

    public static String getSummary(String message, boolean withEm) {
        JSONObject object = null;
        byte[] bt = Base64.decode(message, Base64.NO_WRAP);
        try {
            String content = new String(bt, "utf-8");
            if (content.length() > 50000) {
                return AppContext.instance.getContext().getString(R.string.unable_to_display_msg);
            }

            object = JSONObject.parseObject(content);
        } catch (Exception e1) {
            if (LogUtils.DEBUG)
                LogUtils.e(e1.toString());
        }

        return buildSummary(object, withEm, 0L);
    }

    public static String buildSummary(JSONObject jsonMsg, boolean withEm, long sender) {
        String summary = "";
        if (jsonMsg == null) {
            return AppContext.instance.getContext().getString(R.string.unable_to_display_msg);
        }
        try {
            switch (jsonMsg.getIntValue("msgType")) {
                case 0:
                case 1:
                case 10: {
                    // 文本消息，em表情按需构造为[em]形式
                    JSONArray textjson = jsonMsg.getJSONArray("text");
                    StringBuilder builder = new StringBuilder();

                    for (int i = 0; i < textjson.size(); i++) {
                        JSONObject item = textjson.getJSONObject(i);
                        if (item.containsKey("img")) {
                            JSONObject img = item.getJSONObject("img");
                            if (img.containsKey("isSticker")
                                    && img.getIntValue("isSticker") == 1)
                                builder.append(ResourceUtils.getString(R.string.sticker_with_bracket));
                            else
                                builder.append(ResourceUtils.getString(R.string.pic_with_bracket));
                        } else {
                            String mText = "";
                            if (item.containsKey("txt")) {
                                mText = item.getString("txt");
                            } else if (item.containsKey("em")) {
                                mText = item.getString("em");
                                if (!withEm) {
                                    mText = "[" + EmojiTable.getEmojiName((CharSequence) mText) + "]";
                                }
                            } else if (item.containsKey("link")) {
                                mText = item.getJSONObject("link").getString("title");
                            }
                            builder.append(mText);
                        }
                    }
                    summary = builder.toString();

                    if (jsonMsg.containsKey("reference")) {
                        try {
                            String atHeader = "@" + jsonMsg.getJSONObject("reference").getString("senderName");
                            if (summary.startsWith(atHeader)) {
                                summary = summary.substring(atHeader.length(), summary.length());
                            }
                        } catch (Exception e) {
                            LogUtils.d(e.toString());
                        }
                    }
                    break;
                }
                case 2:
                    summary = "" + jsonMsg.getString("html");
                    break;
                case 3:
                case 11:
                    summary = ResourceUtils.getString(R.string.file_with_bracket)
                            + jsonMsg.getString("name");
                    break;
                case 4:
                    summary = "" + ResourceUtils.getString(R.string.voice);
                    break;
                case 5:
                    summary = "" + jsonMsg.getString("title");
                    break;
                case 6:
                    summary = "" + jsonMsg.getString("title");
                    break;
                case 7:
                    summary = "" + toPlainText(jsonMsg.getJSONArray("text"));
                    break;
                case 8:
                    break;
                case 12:
                    summary = "" + ResourceUtils.getString(R.string.history_with_bracket);
                    break;
                case 13:
                    summary = "" + ResourceUtils.getString(R.string.video_with_bracket);
                    break;
                case 14: {
                    UIFileInfo fInfo = new UIFileInfo();
                    fillFileInfo(fInfo, jsonMsg);
                    summary = ResourceUtils.getString(
                            AppModelManager.getAppModel().getAccountInfo().getGid() == sender ?
                                    R.string.you_have_sent_file_in_rtx_client
                                    : R.string.you_have_received_file_in_rtx_client) + " \"" + fInfo.getName() + "\" " + '\u0005';
                    break;
                }
                case 15:
                    summary = jsonMsg.getJSONObject("text").getString("content");
                    if (!withEm) {
                        final StringBuilder replaced = new StringBuilder(summary);
                        new TextFormatter().forEachEmoji(summary, new TextFormatter.EmojiCallback() {
                            @Override
                            public void onEmoji(int from, String emCode, int type) {
                                replaced.replace(from, emCode.length() + from, "[" + EmojiTable.getEmojiName(emCode, type) + "]");
                            }
                        });
                        summary = replaced.toString();
                    }
                    break;
                case 16:
                    summary = "" + ResourceUtils.getString(R.string.pic_with_bracket);
                    break;
                case 17: {
                    JSONArray articles = jsonMsg.getJSONArray("mpnews");
                    if (articles.size() > 0) {
                        DetailField articleInfo = new DetailField();
                        fillArticleInfo(articleInfo, articles.getJSONObject(0));
                        summary = articleInfo.getTitle();
                    }
                    break;
                }
                case 18:
                    summary = ResourceUtils.getString(R.string.file_with_bracket);
                    break;
                case 19: {
                    JSONArray textjson = jsonMsg.getJSONArray("exlink");
                    if (textjson.size() > 0) {
                        DetailField articleInfo = new DetailField();
                        fillArticleInfo(articleInfo, textjson.getJSONObject(0));
                        summary = articleInfo.getTitle();
                    }
                    break;
                }
                case 20: {
                    String titleRecall = ResourceUtils.getString(R.string.fs_recalled_a_msg,
                            AppModelManager.getAppModel().getAccountInfo().getGid() == sender
                                    ? ResourceUtils.getString(R.string.you) : "\"" + getUserName(sender) + "\" ");
                    summary = "" + titleRecall + '\u0005';
                    break;
                }
                case 21:
                    summary = renderVoteText(null, jsonMsg) + "\u0005";
                    break;
                case 22:
                    summary = ResourceUtils.getString(R.string.vote_with_bracket);
                    break;
                case 23:
                    summary = getLocalizedContent(jsonMsg) + "\u0005";
                    break;
                case 24:
                    summary = jsonMsg.getString("title");
                    break;
                case 25:
                    summary = jsonMsg.getString("title");
                    break;
                case 26:
                    if (jsonMsg.getString("title").equals("[位置]")) {
                        summary = ResourceUtils.getString(R.string.location_with_bracket);
                    } else {
                        summary = ResourceUtils.getString(R.string.location_with_bracket) + jsonMsg.getString("title");
                    }
                    break;
                default:
                    summary = resolveTip(jsonMsg.getString("typeName"));
                    break;
            }
        } catch (Exception e) {
            LogUtils.d(e.toString());
            summary = AppContext.instance.getContext().getString(R.string.unable_to_display_msg);
        }
        summary = summary.replaceAll("\n", " ");

        return summary;
    }

    private static String renderVoteText(String sessionId, JSONObject jsonMsg) throws JSONException {
        ResultRow focusMeta = new ResultRow();
        fillPollText(sessionId, focusMeta, jsonMsg);
        return focusMeta.getText();
    }

    public static Pair<String, String> buildNotificationPair(MessageInfo message, boolean showSender) {
        JSONObject jsonMsg = parseMsgContent(message);
        if (jsonMsg == null) {
            return new Pair<String, String>(null, AppContext.instance.getContext().getString(R.string.unable_to_display_msg));
        }
        String title = getSessionTitleById(message.getSessionId());
        String defaultTitle = ResourceUtils.getAppName();

        StringBuilder builder = new StringBuilder();
        try {
            int msgType = jsonMsg.getIntValue("msgType");
            switch (msgType) {
                case 0:
                case 1:
                case 10: {
                    boolean atMe = false;
                    boolean hasReference = false;

                    if (msgType == 10) {
                        JSONArray atUser = jsonMsg.getJSONArray("atUser");
                        long selfGid = AppModelManager.getAppModel().getAccountInfo().getGid();

                        for (int i = 0; i < atUser.size(); i++) {
                            long mid = atUser.getLong(i);
                            if (mid == selfGid || mid == 1L) {
                                atMe = true;
                                break;
                            }
                        }

                        if (jsonMsg.containsKey("reference")) {
                            hasReference = true;
                        }
                    }

                    if (atMe) {
                        builder.append(ResourceUtils.getString(hasReference ? R.string.fs_replied_you : R.string.fs_mentioned_you, getUserNameOrEmpty(message.getSender())));
                        break;
                    }
                    builder.append(getUserNameOrEmpty(message.getSender()));
                    builder.append(": ");
                    JSONArray textjson = jsonMsg.getJSONArray("text");
                    for (int i = 0; i < textjson.size(); i++) {
                        JSONObject item = textjson.getJSONObject(i);
                        if (item.containsKey("img")) {
                            JSONObject img = item.getJSONObject("img");
                            if (img.containsKey("isSticker")
                                    && img.getIntValue("isSticker") == 1)
                                builder.append(ResourceUtils.getString(R.string.sticker_with_bracket));
                            else
                                builder.append(ResourceUtils.getString(R.string.pic_with_bracket));
                        } else {
                            String mText = "";
                            if (item.containsKey("txt")) {
                                mText = item.getString("txt");
                            } else if (item.containsKey("em")) {
                                mText = "[" + EmojiTable.getEmojiName((CharSequence) item.getString("em")) + "]";
                            } else if (item.containsKey("link")) {
                                mText = item.getJSONObject("link").getString("title");
                            }
                            builder.append(mText);
                        }
                    }
                    break;
                }
                case 2:
                    builder.append(jsonMsg.getString("html"));
                    title = defaultTitle;
                    break;
                case 3:
                case 11:
                case 14:
                    appendSender(builder, message.getSender(),
                            ResourceUtils.getString(R.string.file_with_bracket) + " " + jsonMsg.getString("name"));
                    break;
                case 4:
                    appendSender(builder, message.getSender(), ResourceUtils.getString(R.string.voice));
                    break;
                case 5:
                    builder.append(ResourceUtils.getString(R.string.broadcast_with_bracket));
                    builder.append(" ");
                    builder.append(jsonMsg.getString("title"));
                    title = defaultTitle;
                    break;
                case 6:
                    builder.append(ResourceUtils.getString(R.string.system_with_bracket));
                    builder.append(" ");
                    builder.append(jsonMsg.getString("title"));
                    title = defaultTitle;
                    break;
                case 7:
                    builder.append(ResourceUtils.getString(R.string.sms_with_bracket));
                    builder.append(" ");
                    builder.append(toSpannable(AppContext.instance.getContext(), jsonMsg.getJSONArray("text")));
                    title = defaultTitle;
                    break;
                case 12:
                    appendSender(builder, message.getSender(), ResourceUtils.getString(R.string.history_with_bracket));
                    break;
                case 13:
                    appendSender(builder, message.getSender(), ResourceUtils.getString(R.string.video_with_bracket));
                    break;
                case 15: {
                    String text = jsonMsg.getJSONObject("text").getString("content");
                    final StringBuilder msgBuilder = new StringBuilder(text);
                    new TextFormatter().forEachEmoji(text, new TextFormatter.EmojiCallback() {
                        @Override
                        public void onEmoji(int from, String emCode, int type) {
                            msgBuilder.replace(from, emCode.length() + from, "[" + EmojiTable.getEmojiName(emCode, type) + "]");
                        }
                    });
                    builder.append(title);
                    builder.append(": ");
                    builder.append(msgBuilder);
                    title = defaultTitle;
                    break;
                }
                case 16:
                    builder.append(title);
                    builder.append(": ");
                    builder.append(ResourceUtils.getString(R.string.pic_with_bracket));
                    title = defaultTitle;
                    break;
                case 17: {
                    JSONArray articles = jsonMsg.getJSONArray("mpnews");
                    if (articles.size() > 0) {
                        DetailField articleInfo = new DetailField();
                        fillArticleInfo(articleInfo, articles.getJSONObject(0));
                        builder.append(title);
                        builder.append(": ");
                        builder.append(articleInfo.getTitle());
                    }
                    title = defaultTitle;
                    break;
                }
                case 18:
                    builder.append(title);
                    builder.append(": ");
                    builder.append(ResourceUtils.getString(R.string.file_with_bracket));
                    builder.append(" ");
                    builder.append(jsonMsg.getJSONObject("file").getString("name"));
                    title = defaultTitle;
                    break;
                case 19: {
                    JSONArray articles = jsonMsg.getJSONArray("exlink");
                    if (articles.size() > 0) {
                        DetailField articleInfo = new DetailField();
                        fillArticleInfo(articleInfo, articles.getJSONObject(0));
                        builder.append(title);
                        builder.append(": ");
                        builder.append(articleInfo.getTitle());
                    }
                    title = defaultTitle;
                    break;
                }
                case 20: {
                    String titleRecall = ResourceUtils.getString(R.string.fs_recalled_a_msg,
                            "\"" + getUserName(message.getSender()) + "\" ");
                    builder.append(titleRecall);
                    break;
                }
                case 21:
                    builder.append(renderVoteText(null, jsonMsg)).append('\u0005');
                    title = defaultTitle;
                    break;
                case 22:
                    appendSender(builder, message.getSender(), ResourceUtils.getString(R.string.vote_with_bracket));
                    break;
                case 23:
                    builder.append(getLocalizedContent(jsonMsg)).append('\u0005');
                    title = defaultTitle;
                    break;
                case 24:
                    appendSender(builder, message.getSender(), jsonMsg.getString("title"));
                    break;
                case 25:
                    builder.append(title);
                    builder.append(": ");
                    builder.append(jsonMsg.getString("title"));
                    title = defaultTitle;
                    break;
                case 26:
                    builder.append(title);
                    builder.append(": ");
                    builder.append(ResourceUtils.getString(R.string.location_with_bracket));
                    if (!jsonMsg.getString("title").equals("[位置]")) {
                        builder.append(" ");
                        builder.append(jsonMsg.getString("title"));
                    }
                    title = defaultTitle;
                    break;
                default:
                    builder.append(resolveTip(jsonMsg.getString("typeName")));
                    title = defaultTitle;
                    break;
            }
        } catch (Exception e) {
            LogUtils.d(e.toString());
            title = null;
            builder.append(AppContext.instance.getContext().getString(R.string.unable_to_display_msg));
        }

        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\u0005' && !showSender) {
            return new Pair<String, String>(null, "");
        }

        return new Pair<String, String>(title, builder.toString());
    }

    private static void appendSender(StringBuilder builder, long sender, String text) {
        builder.append(getUserNameOrEmpty(sender));
        builder.append(": ");
        builder.append(text);
    }

    public static boolean isBlockedById(long gid) {
        return AppModelManager.getAppModel().getAppModel().isFreqUser(gid);
    }

    public static boolean isBlockedBySessionId(String sessionId) {
        return AppModelManager.getAppModel().getAppModel().isFreqSession(sessionId);
    }

    public static boolean isSessionMuted(Session sessionInfo) {
        if (sessionInfo.isGroup()) {
            return AppModelManager.getAppModel().getAppModel().isFreqSession(sessionInfo.getSessionId());
        } else {
            return AppModelManager.getAppModel().getAppModel().isFreqUser(sessionInfo.getOtherUserId());
        }
    }

    public static float getChatFontSize(int fontSize) {
        float size;
        switch (fontSize) {
            case 0:
                size = AppContext.instance.getContext().getResources().getDimension(R.dimen.chat_font_small);
                break;
            case 1:
                size = AppContext.instance.getContext().getResources().getDimension(R.dimen.chat_font_standard);
                break;
            case 2:
                size = AppContext.instance.getContext().getResources().getDimension(R.dimen.chat_font_medium);
                break;
            case 3:
                size = AppContext.instance.getContext().getResources().getDimension(R.dimen.chat_font_large);
                break;
            case 4:
                size = AppContext.instance.getContext().getResources().getDimension(R.dimen.chat_font_extra_large);
                break;
            case 5:
                size = AppContext.instance.getContext().getResources().getDimension(R.dimen.chat_font_extrem_large);
                break;
            default:
                size = AppContext.instance.getContext().getResources().getDimension(R.dimen.chat_font_standard);
                break;
        }
        return size;
    }

    public static UserInfo createFakeUser(long gid) {
        UserInfo fakeUser = new UserInfo();
        fakeUser.setGid(gid);
        fakeUser.setFake(true);
        fakeUser.setChsName(ResourceUtils.getString(R.string.undefined));
        return fakeUser;
    }

    public static UserInfo createDeletedUser(long gid) {
        UserInfo fakeUser = new UserInfo();
        fakeUser.setGid(gid);
        fakeUser.setDeleted(true);
        fakeUser.setChsName(ResourceUtils.getString(R.string.undefined));
        return fakeUser;
    }

    public static String getSessionTitle(Session sessionInfo) {
        String title;
        if (sessionInfo.isGroup()) {
            int realCnt = sessionInfo.getMemberIds().size();
            if (realCnt == 0 && sessionInfo.containsSelf())
                realCnt = 1;

            if (StringUtils.isEmpty(sessionInfo.getTitle())) {
                title = ResourceUtils.getString(R.string.groups)
                        + String.format("(%s)", "" + realCnt);
            } else {
                title = sessionInfo.getTitle() + "(" + realCnt + ")";
            }
        } else {
            long p2pGid = sessionInfo.getOtherUserId();
            String otherName = getDisplayName(AppModelManager.getAppModel().getUserModel().getUser(p2pGid, null));
            String myName = getDisplayName(AppModelManager.getAppModel().getUserModel().getUser(AppModelManager.getAppModel().getAccountInfo().getGid(), new ResultCallback<UserInfo>() {
                @Override
                public void onResult(UserInfo result) {

                }
            }));
            title = ResourceUtils.getString(R.string.fs2_and, otherName, myName);
        }

        return title;
    }

    public static SpannableStringBuilder getSessionSpannable(Session sessionInfo) {
        String newTitle;
        if (sessionInfo.isGroup()) {
            if (!StringUtils.isEmpty(sessionInfo.getTitle())) {
                newTitle = sessionInfo.getTitle();
            } else {
                newTitle = ResourceUtils.getString(R.string.groups);
            }
            if (!sessionInfo.isMemberCountHidden()) {
                newTitle += "(" + sessionInfo.getMemberCount() + ")";
            }
        } else {
            newTitle = getSessionDisplayText(sessionInfo);
        }

        boolean emoji_on = AppModelManager.getAppModel().getSettingModel().isSilentModeEnabled();
        boolean sendMode = AppModelManager.getAppModel().getSettingModel().isSessionSilent(sessionInfo.getSessionId());

        SpannableStringBuilder stringBuilder;
        if (emoji_on && sendMode)
            stringBuilder = EmojiTable.withDndAndMuteIcon(newTitle);
        else if (emoji_on)
            stringBuilder = EmojiTable.withDndIcon(newTitle);
        else if (sendMode)
            stringBuilder = EmojiTable.withMuteIcon(newTitle);
        else
            stringBuilder = new SpannableStringBuilder(newTitle);

        return stringBuilder;
    }

    public static SpannableStringBuilder getSessionSpannableText(String sessionId, String newTitle) {
        boolean emoji_on = AppModelManager.getAppModel().getSettingModel().isSilentModeEnabled();
        boolean sendMode = AppModelManager.getAppModel().getSettingModel().isSessionSilent(sessionId);

        SpannableStringBuilder stringBuilder;
        if (emoji_on && sendMode)
            stringBuilder = EmojiTable.withDndAndMuteIcon(newTitle);
        else if (emoji_on)
            stringBuilder = EmojiTable.withDndIcon(newTitle);
        else if (sendMode)
            stringBuilder = EmojiTable.withMuteIcon(newTitle);
        else
            stringBuilder = new SpannableStringBuilder(newTitle);

        return stringBuilder;
    }

    public static SpannableStringBuilder getSessionSpannableSimple(Session sessionInfo) {
        String newTitle = getSessionDisplayText(sessionInfo);
        SpannableStringBuilder stringBuilder;
        if (AppModelManager.getAppModel().getSettingModel().isSessionSilent(sessionInfo.getSessionId()))
            stringBuilder = EmojiTable.withMuteIcon(newTitle);
        else
            stringBuilder = new SpannableStringBuilder(newTitle);
        return stringBuilder;
    }

    public static String getSessionNameById(String sessionId) {
        return getSessionDisplayText(AppModelManager.getAppModel().getSessionModel().getSession(sessionId));
    }

    public static String getSessionTitleById(String sessionId) {
        Session sessionInfo = AppModelManager.getAppModel().getSessionModel().getSession(sessionId);
        String title;

        if (sessionInfo == null) {
            LogUtils.d("sessionInfo is null");
            throw new NullPointerException("sessionInfo is null");
        }

        if (Session.isSystemSession(sessionInfo.getSessionId())) {
            title = ResourceUtils.getString(R.string.system_msg);
        } else if (Session.isBroadcastSession(sessionInfo.getSessionId())) {
            title = ResourceUtils.getString(R.string.broadcast_msg);
        } else if (Session.isAssistantSession(sessionInfo.getSessionId())) {
            title = ResourceUtils.getString(R.string.suggestions);
        } else if (Session.isSmsSession(sessionInfo.getSessionId())) {
            title = ResourceUtils.getString(R.string.sms);
        } else if (sessionInfo.isServiceSession()) {
            AppInfo appInfo = AppModelManager.getInstance().getAppModel().getDataManager().getStorage().getAppInfo(sessionInfo.getDisplayId(), false);
            if (appInfo != null && !StringUtils.isEmpty(appInfo.getName())) {
                sessionInfo.setTitle(appInfo.getName());
                title = appInfo.getName();
            } else {
                title = ResourceUtils.getString(R.string.app_session);
            }
        } else if (StringUtils.isEmpty(sessionInfo.getTitle())) {
            if (!sessionInfo.isSingleChat()) {
                title = ResourceUtils.getString(R.string.groups);
            } else {
                title = getUserNameOrEmpty(sessionInfo.getOtherUserId());
            }
        } else {
            title = sessionInfo.getTitle();
        }

        return title;
    }

    private static List<UserInfo> loadUsers(List<Long> userGids) {
        List<UserInfo> shortUsers;
        if (userGids != null && userGids.size() > 0) {
            shortUsers = AppModelManager.getAppModel().getDataManager().getOrgDao().getUsers(userGids, new ResultCallback<List<UserInfo>>() {
                @Override
                public void onResult(List<UserInfo> result) {
                }
            });
        } else {
            shortUsers = new ArrayList<UserInfo>();
        }

        return shortUsers;
    }

    public static String getSessionDisplayText(Session sessionInfo) {
        String simpleText;
        if (sessionInfo == null) {
            LogUtils.d("sessionInfo is null");
            throw new NullPointerException("sessionInfo is null");
        }

        if (Session.isSystemSession(sessionInfo.getSessionId())) {
            simpleText = ResourceUtils.getString(R.string.system_msg);
        } else if (Session.isBroadcastSession(sessionInfo.getSessionId())) {
            simpleText = ResourceUtils.getString(R.string.broadcast_msg);
        } else if (Session.isAssistantSession(sessionInfo.getSessionId())) {
            simpleText = ResourceUtils.getString(R.string.suggestions);
        } else if (Session.isSmsSession(sessionInfo.getSessionId())) {
            simpleText = ResourceUtils.getString(R.string.sms);
        } else if (sessionInfo.isServiceSession()) {
            AppInfo appInfo = AppModelManager.getInstance().getAppModel().getDataManager().getStorage().getAppInfo(sessionInfo.getDisplayId(), false);
            if (appInfo != null && !StringUtils.isEmpty(appInfo.getName())) {
                sessionInfo.setTitle(appInfo.getName());
                simpleText = appInfo.getName();
            } else {
                simpleText = ResourceUtils.getString(R.string.app_session);
            }
        } else {
            List<Long> userGids = sessionInfo.getMemberIds();
            List<UserInfo> shortUserInfos = null;
            if (sessionInfo.isGroup() && sessionInfo.getDeletedCount() == -1) {
                shortUserInfos = loadUsers(userGids);
                int disableCount = 0;
                for (UserInfo si : shortUserInfos)
                    if (si.isDeleted())
                        disableCount++;
                sessionInfo.setDeletedCount(disableCount);
            }

            if (sessionInfo.isGroup() && sessionInfo.getEntCount() == -1) {
                ArrayList<Integer> entids = new ArrayList<Integer>();
                for (Long mid : userGids) {
                    int entId = UserInfo.getEntId(mid.longValue());
                    if (!entids.contains(entId))
                        entids.add(entId);
                }
                sessionInfo.setEntCount(entids.size());
            }

            if (!sessionInfo.isSingleChat() && !StringUtils.isEmpty(sessionInfo.getTitle())) {
                simpleText = sessionInfo.getTitle();
            } else {
                if (shortUserInfos == null) {
                    shortUserInfos = loadUsers(userGids);
                }
                List<Pair<String, String>> displayUsers = new ArrayList<>();
                long selfGid = AppModelManager.getAppModel().getAccountInfo().getGid();
                for (UserInfo userInfo : shortUserInfos) {
                    if (userInfo.isDeleted() || userInfo.getGid() == selfGid) {
                        continue;
                    }

                    String text = getDisplayName(userInfo);
                    String pinyinTxt = PinyinUtils.getPinyin(text);
                    displayUsers.add(new Pair<String, String>(pinyinTxt, text));

                    if (displayUsers.size() > 6) {
                        break;
                    }
                }

                if (displayUsers.size() == 0) {
                    if (!sessionInfo.isSingleChat()) {
                        return ResourceUtils.getString(R.string.groups);
                    } else {
                        long gid = sessionInfo.getOtherUserId();
                        UserInfo user = null;
                        if (gid != 0) {
                            user = AppModelManager.getAppModel().getUserModel().getUser(gid, new ResultCallback<UserInfo>() {
                                @Override
                                public void onResult(UserInfo result) {
                                }
                            });
                        }

                        if (user != null) {
                            String text = getDisplayName(user);
                            String pinyinTxt = PinyinUtils.getPinyin(text);
                            displayUsers.add(new Pair<String, String>(pinyinTxt, text));
                        } else {
                            return ResourceUtils.getString(R.string.undefined);
                        }
                    }
                }

                Collections.sort(displayUsers, new Comparator<Pair<String, String>>() {
                    @Override
                    public int compare(Pair<String, String> o1, Pair<String, String> o2) {
                        return o1.first.compareTo(o2.first);
                    }
                });

                StringBuilder titleBuilder = new StringBuilder(displayUsers.get(0).second);
                for (int i = 1; i < displayUsers.size(); i++) {
                    titleBuilder.append("、");
                    titleBuilder.append(displayUsers.get(i).second);
                }
                simpleText = titleBuilder.toString();
            }
        }

        return simpleText;
    }

    public static SpannableString highlightKeyword(Context context, String nameKeyword, String sessionDisplayName) {
        int blueColor = ContextCompat.getColor(context, R.color.font_blue);
        if (StringUtils.isEmpty(sessionDisplayName)) {
            return null;
        }

        SpannableString spannableString = new SpannableString(sessionDisplayName);
        if (StringUtils.isEmpty(nameKeyword)) {
            return spannableString;
        }

        for (Integer index : StringUtils.indexesOf(nameKeyword, sessionDisplayName)) {
            int start = index;
            spannableString.setSpan(new ForegroundColorSpan(blueColor), start, nameKeyword.length() + start,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    public static UIFileInfo toUIFileInfo(im.xinda.youdu.utils.File file) {
        UIFileInfo info = new UIFileInfo();
        info.setFileId(file.getFileId());
        info.setQiniuOnly(false);
        info.setName(file.getName());
        info.setPath(file.path);
        info.setSize((int) file.len);
        info.setState(UIFileInfo.State.EXITS);
        return info;
    }

    public static int compareSortKey(long gid1, long gid2) {
        int result = 0;
        UserStateService userStateService = AppModelManager.getAppModel().getUserStateService();
        if (userStateService.isOnline()) {
            int online1 = userStateService.getUserState(gid1);
            int online2 = userStateService.getUserState(gid2);
            if (online1 < online2) {
                result = 1;
            } else if (online1 > online2) {
                result = -1;
            }
        }
        return result;
    }

    public static int compareSortKeyIf(boolean sortByOnline, long gid1, long gid2) {
        int result = 0;
        UserStateService userStateService = AppModelManager.getAppModel().getUserStateService();
        if (sortByOnline) {
            int online1 = userStateService.getUserState(gid1);
            int online2 = userStateService.getUserState(gid2);
            if (online1 < online2) {
                result = 1;
            } else if (online1 > online2) {
                result = -1;
            }
        }
        return result;
    }

    public static List<Long> collectOnlineGids(UiDepartmentInfo root, ArrayList<UserState> onlineState) {
        ArrayList<Long> gids = new ArrayList<Long>();
        collectOnlineGidsRecursive(root, onlineState, gids);
        return gids;
    }

    private static void collectOnlineGidsRecursive(UiDepartmentInfo departmentInfo, ArrayList<UserState> onlineState, List<Long> gids) {
        if (departmentInfo != null) {
            if (departmentInfo.getUserCount() > 0) {
                boolean sorted = false;
                for (UiSimpleUserInfo u : departmentInfo.getUsers()) {
                    int offset = AppCommonUtils.indexOfUser(onlineState, u.getGid());
                    if (offset == -1)
                        continue;
                    if (!sorted) {
                        gids.add(u.getDeptId());
                        sorted = true;
                    }
                    u.setState(onlineState.get(offset).getState());
                }
                if (sorted) {
                    AppCommonUtils.sortConversations(departmentInfo.getUsers());
                }
            }
            if (departmentInfo.getChildCount() > 0) {
                for (UiDepartmentInfo deptInfo : departmentInfo.getChildren()) {
                    collectOnlineGidsRecursive(deptInfo, onlineState, gids);
                }
            }
        }
    }

    public static void refreshGroupState(UiDepartmentInfo info, boolean setName, boolean setState) {
        if (info != null) {
            UserStateService userStateService = AppModelManager.getAppModel().getUserStateService();

            if (info.getUserCount() > 0) {
                for (UiSimpleUserInfo u : info.getUsers()) {
                    if (setName) {
                        u.setName(getUserName(u.getGid()));
                        u.setPinyin(PinyinUtils.getPinyin(u.getName()));
                    }
                    if (setState)
                        u.setState(userStateService.getUserState(u.getGid()));
                }
                AppCommonUtils.sortConversations(info.getUsers());
            }
        }
    }

    public static String getSimpleClassName(Class<?> cls) {
        String className = cls.toString();
        int last = className.lastIndexOf(".");
        int atPos = className.indexOf("@");
        if (atPos == -1)
            atPos = className.length();
        if (last == -1 || atPos <= last + 1)
            className = "void";
        else
            className = className.substring(last + 1, atPos);

        return className;
    }

    public static boolean containsKeyword(List<FileInfo> infos, String keyword2) {
        if (infos != null) {
            for (FileInfo info : infos) {
                if (keyword2.equals(info.getName()) || keyword2.equals(info.getPinyin()))
                    return true;
            }
        }

        return false;
    }

    public static SessionInfo parseGroupInfo(JSONObject groupInfoObject) {
        SessionInfo groupInfo = null;
        if (groupInfoObject != null) {
            groupInfo = new SessionInfo();
            groupInfo.setJoined(JSON.parseArray(groupInfoObject.getString("joined"), Long.class));
            groupInfo.setMembers(JSON.parseArray(groupInfoObject.getString("members"), Long.class));
            groupInfo.setSessionId(groupInfoObject.getString("sessionId"));
            groupInfo.setVoipType(groupInfoObject.getIntValue("voipType"));
            JSONObject deviceIds = groupInfoObject.getJSONObject("memberDeviceIds");
            if (deviceIds != null) {
                groupInfo.setDeviceId(deviceIds.getString("" + AppContext.instance.getModelManager().getAccountModel().getGid()));
            }
        }
        return groupInfo;
    }

    public static void ensureDefaultGroup(UiDepartmentInfo groupInfo) {
        if (groupInfo.getId() == 0L && groupInfo.getUserCount() > 0) {
            if (groupInfo.getChildren() == null) {
                groupInfo.setChildren(new ArrayList<UiDepartmentInfo>());
            }
            UiDepartmentInfo defaultGroup = null;
            for (UiDepartmentInfo c : groupInfo.getChildren()) {
                if (c.getId() == -1000L) {
                    defaultGroup = c;
                    break;
                }
            }

            if (defaultGroup == null) {
                defaultGroup = new UiDepartmentInfo();
                defaultGroup.setOrder(Integer.MAX_VALUE);
                defaultGroup.setId(-1000L);
                defaultGroup.setParentId(0L);
                defaultGroup.setName(GroupNames.DEFAULT);
                groupInfo.getChildren().add(defaultGroup);
            }

            defaultGroup.setUsers(groupInfo.getUsers());
            groupInfo.setUsers((List) null);
        }
    }

    //--------------------- App ---------------------------
    public static boolean isAppPending() {
        AppLifecycle app = AppContext.instance.getLifecycle();
        return app != null && !app.isStarted();
    }

    public static boolean isAppRunning() {
        AppLifecycle app = AppContext.instance.getLifecycle();
        return app != null && app.isRunning();
    }

    public static String getFileUrl(long fileId) {
        return AppContext.instance.getDataManager().getOrgDao().getCustomFieldValue(fileId);
    }

    //---------------- app ------------------
    public static boolean hasUnreadNotice() {
        List<AppNotice> apps = AppModelManager.getAppModel().getAppModel().getNotices();
        if (hasUnreadCount(apps)) {
            List<AppInfo> appInfos = AppModelManager.getAppModel().getAppModel().getAllApps();
            for (AppNotice app : apps) {
                if (app.getCount() > 0 && findAppById(appInfos, app.getAppId()) == null) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean hasUnreadCount(List<AppNotice> apps) {
        if (apps == null || apps.isEmpty())
            return false;
        for (AppNotice app : apps) {
            if (app.getCount() > 0)
                return true;
        }
        return false;
    }

    public static int getTotalUnread() {
        return sumUnread(AppModelManager.getAppModel().getAppModel().getNotices());
    }

    public static int sumUnread(List<AppNotice> apps) {
        int totalCount = 0;
        if (apps == null || apps.isEmpty())
            return totalCount;
        for (AppNotice app : apps) {
            if (app != null && app.getCount() > 0)
                totalCount += app.getCount();
        }
        return totalCount;
    }

    public static int getUnreadCountFor(List<AppNotice> apps, String appId) {
        if (apps != null) {
            for (AppNotice app : apps) {
                if (appId != null && appId.equals(app.getAppId())) {
                    return app.getCount();
                }
            }
        }
        return 0;
    }

    public static AppInfo findAppById(List<AppInfo> apps, String appId) {
        if (apps != null) {
            for (AppInfo app : apps) {
                if (appId != null && appId.equals(app.getAppId())) {
                    return app;
                }
            }
        }
        return null;
    }

    public static Pair<ArrayList<AppInfo>, ArrayList<AppInfo>> splitApps(List<AppInfo> apps) {
        ArrayList<AppInfo> pinnedApps = new ArrayList<AppInfo>();
        ArrayList<AppInfo> normalApps = new ArrayList<AppInfo>();
        if (apps == null || apps.isEmpty())
            return new Pair<ArrayList<AppInfo>, ArrayList<AppInfo>>(pinnedApps, normalApps);
        for (AppInfo app : apps) {
            if (app.isPinned()) {
                pinnedApps.add(app);
            } else {
                normalApps.add(app);
            }
        }

        return new Pair<ArrayList<AppInfo>, ArrayList<AppInfo>>(pinnedApps, normalApps);
    }

    public static SpannableString highlightMatch(String text, int start, MatchResultInfo info) {
        SpannableString highlighted = new SpannableString(text);
        int matchStart = text.indexOf(info.getKeyword(), start);
        if (matchStart != -1) {
            int highlightStart = matchStart + info.getOffset();
            int highlightEnd = info.getLength() + highlightStart;
            highlighted.setSpan(new ForegroundColorSpan(ContextCompat.getColor(AppContext.instance.getContext(), R.color.font_blue)), highlightStart, highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return highlighted;
    }

    public static void applyUnreadCounts(List<Session> sessions, Map<String, Long> unread) {
        if (sessions == null || sessions.size() == 0)
            return;

        for (Session sessionInfo : sessions) {
            Long value = 0L;
            if (unread != null && unread.containsKey(sessionInfo.getSessionId()))
                try {
                    value = unread.get(sessionInfo.getSessionId());
                } catch (Exception e) {

                }
            sessionInfo.setUnreadCount(value.longValue());
        }
    }

    public static void applyUnreadMap(List<SessionListItem> list) {
        if (list == null || list.size() == 0)
            return;

        Map<String, Long> unread = AppContext.instance.getModelManager().getDataManager().getStorage().getUnreadCounts();
        for (SessionListItem item : list) {
            Long value = 0L;
            if (unread != null && unread.containsKey(item.getSessionId()))
                value = unread.get(item.getSessionId());
            item.setUnreadCount(value.intValue());
        }
    }

    /**
     * Sets each item's sticky time from the stored sticky map; an item missing from it is unpinned.
     */
    public static void updateStickyState(List<SessionListItem> list) {
        if (list == null || list.size() == 0)
            return;

        Map<String, Long> sticky = AppContext.instance.getModelManager().getDataManager().getStorage().getStickyMap();
        for (SessionListItem item : list) {
            Long value = sticky.get(item.getSessionId());
            item.setMentionTime(value == null ? 0L : value.longValue());
        }
    }

    public static Pair<List<Long>, List<Long>> splitByFlag(JSONObject jsonNicks) {
        List<Long> toAdd = new ArrayList<Long>();
        List<Long> toDel = new ArrayList<Long>();
        if (jsonNicks != null) {
            for (String key : jsonNicks.keySet()) {
                try {
                    long gid = Long.parseLong(key);
                    if (jsonNicks.getBooleanValue(key))
                        toDel.add(gid);
                    else
                        toAdd.add(gid);
                } catch (Exception e) {
                }
            }
        }
        return new Pair<List<Long>, List<Long>>(toAdd, toDel);
    }
}
