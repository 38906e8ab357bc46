/*
 * Sends, loads, forwards, deletes and revokes chat messages for the message model, running most of
 * the work on background task executors and reporting back through NotificationCenter posts and
 * ResultCallback calls. An outgoing message is built as fastjson content, any file it names is
 * recorded as an attachment, and sendContent wraps it in a MessageInfo. sendMessage marks it
 * pending, and sendMessageWithSession uploads media through uploadMedia before postMessage sends
 * it, ending in onSendSuccess or onSendFailed. Incoming pushes go through processPushMessage,
 * which fetches the missing range, scans it for mentions and advances the session, while the
 * shared state is the per-session last pushed id map and the set of client ids still being sent.
 */
package im.xinda.youdu.model;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Base64;
import android.util.LongSparseArray;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.app.EventNotifier;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.MessageAttachment;
import im.xinda.youdu.datastructure.tables.KeyValueInfo;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.ReceiptInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.datastructure.cache.KeyedFuture;
import im.xinda.youdu.datastructure.cache.KeyedTask;
import im.xinda.youdu.datastructure.cache.RangeKey;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.item.CommonConfig;
import im.xinda.youdu.item.GroupMessageItem;
import im.xinda.youdu.item.ImmediateEventInfo;
import im.xinda.youdu.item.MapMarkerInfo;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.item.UIAudioInfo;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.item.UIImageInfo;
import im.xinda.youdu.item.UIVideoInfo;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.jgapi.MsgReadInfo;
import im.xinda.youdu.jgapi.PushMsgInfo;
import im.xinda.youdu.jgapi.PushSessionInfo;
import im.xinda.youdu.jgapi_impl.ApiClientImpl;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutor;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.PackageUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.storage.AttachmentDownloader;
import im.xinda.youdu.ResourceIds.StringRes;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.segment.SegmentOrder;
import im.xinda.youdu.service.NetworkRetryManager;
import im.xinda.youdu.service.SendRetryThread;
import im.xinda.youdu.stats.StatsReporter;
import im.xinda.youdu.storage.AccountInfo2;
import im.xinda.youdu.storage.AttachmentDownloader;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;
import im.xinda.youdu.utils.TextFormatter;
import im.xinda.youdu.utils.TimeFormatter;
import im.xinda.youdu.utils.task.AsyncTask2;
import im.xinda.youdu.utils.task.BackgroundJob;
import im.xinda.youdu.utils.task.BackgroundTaskManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 消息管理类，管理消息的查询、发送、加载更多等操作;
 */
final public class MessageSender extends MessageModel {

	/**
	 * Last message id fetched per session by processPushMessage. Every read and write is
	 * synchronized on the map itself because push tasks and clearPushRecord run on different
	 * threads. A missing entry makes the next push fetch from 20 ids back.
	 */
	private final HashMap<String, Long> lastMessageIds = new HashMap<String, Long>();
	/**
	 * Client ids of messages between markSending and onSendSuccess or onSendFailed. loadMessages
	 * uses this set to show rows still being sent as pending. It is copy-on-write, so contains can
	 * be called from any thread without a lock.
	 */
	private CopyOnWriteArraySet<Long> pendingMessageIds = new CopyOnWriteArraySet<Long>();
	private final LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Pool with four core threads and at most eight, idle non-core threads kept for 30 seconds,
	 * with tasks waiting in taskQueue.
	 */
	private final ExecutorService executor = new ThreadPoolExecutor(4, 8, 30L, TimeUnit.SECONDS, taskQueue);
	/**
	 * Single named thread shared by all instances, so single-message forwards run one at a time in
	 * the order they were posted.
	 */
	private static final TaskExecutor repostExecutor = TaskExecutors.singleThread("Repost");
	private ModelManagerImpl dataCenter;
	/**
	 * Codes reported as the first value of the Pair from uploadMedia, uploadEncryptedFile and
	 * queryFileState; sendMessageWithSession branches on them.
	 */
	private int resultSuccess = 0;
	private int resultNotFound = 1;
	private int resultError = 2;
	private int resultLimit = 3;
	private int resultUploadFailed = 4;

	/**
	 * The manager is the source of every DAO, model and path used below.
	 */
	protected MessageSender(ModelManagerImpl manager) {
		dataCenter = manager;
	}

	//////////////////////////////////////////////
	// 发送消息入口
	//////////////////////////////////////////////
	@Override
	public void sendText(String session, String text) {
		// Plain text is sent as an at-text with no mentioned users, which buildTextMessageWithRef
		// turns into msgType 0.
		sendAtText(session, text);
	}

	@Override
	public void sendAtText(String session, String text, Pair<Long, String>... uids) {
		// No reference is passed, so the text carries an at-list only when uids are given.
		sendReplyText(session, text, null, uids);
	}

	@Override
	public void sendReplyText(String session, String text, GroupMessageItem reference, Pair<Long, String>... uids) {
		sendTextInternal(session, text, reference, uids);
	}

	@Override
	public void sendImage(String session, String path, boolean isOrig) {
		sendImageInternal(session, path, isOrig);
	}

	/**
	 * 发送贴纸;
	 */
	@Override
	public void sendSticker(final String session, final String fileName) {
		// Work runs on the global executor. The sticker must exist in the sticker directory, must
		// pass the image size limit checked as an original (so no resized copy can stand in), and
		// the session must be known. The message goes out only if the attachment row saves.
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				String path = FileUtils.getPath(FileUtils.PathType.Sticker) + "/" + fileName;
				if (FileUtils.isFileExists(path) && checkUploadLimit(session, 0, path, new boolean[] {true})
						&& dataCenter.getSessionModel().getSession(session) != null) {
					JSONObject object = buildStickerJson(path, fileName);
					if (object != null) {
						// The file id is read back from the first text segment, which is the only
						// segment buildStickerJson creates.
						String fileId = object.getJSONArray("text").getJSONObject(0).getJSONObject("img").getString("id");
						if (saveAttachment(fileId, path, MsgSegmentBase.ContentType.IMAGE.getValue(), 2)) {
							sendContent(session, object);
						}
					}
				}
			}
		});
	}

	@Override
	public void sendFile(String session, String path) {
		sendFileInternal(session, path);
	}

	@Override
	public void sendStoredFile(String session, long recordId) {
		sendStoredFileInternal(session, recordId);
	}

	/**
	 * 发送已保存的文件记录;
	 */
	private void sendStoredFileInternal(final String session, final long recordId) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				// A missing record, or one whose file id has no attachment row, ends the send with
				// no notice.
				MessageAttachment record = dataCenter.getDataManager().getOrgInfoDao().getFileRecord(recordId);
				if (record != null) {
					JSONObject object = buildStoredFileJson(record);
					if (object != null) {
						sendContent(session, object);
					}
				}
			}
		});
	}

	/** 构建已保存文件的JSON格式;*/
	private JSONObject buildStoredFileJson(MessageAttachment record) {
		JSONObject object;
		if (dataCenter.getDataManager().getOrgInfoDao().getAttachment(record.getFileId()) == null) {
			object = null;
		} else {
			object = new JSONObject();
			object.put("id", record.getFileId());
			object.put("size", record.getFileLength());
			object.put("name", record.getDisplayName());
			// The upload API decides the type: 11 when it is QINIU, else 3. uploadMedia later
			// takes the Qiniu path only for type 11.
			if (dataCenter.getUploadModel().getApiType() == YDUploadModel.UPLOAD_API_TYPE.QINIU) {
				object.put("msgType", 11);
			} else {
				object.put("msgType", 3);
			}
		}
		return object;
	}

	@Override
	public void sendAudio(String session, String path, int timeLen) {
		sendAudioInternal(session, path, timeLen);
	}

	@Override
	public void sendVideo(String session, String path) {
		sendVideoInternal(session, path);
	}

	@Override
	public void sendSms(String session, List<String> mobiles, String displayReceivers, String content,
			ResultCallback<Pair<Integer, Pair<List<String>, List<String>>>> callback) {
		sendSmsInternal(session, mobiles, displayReceivers, content, callback);
	}

	@Override
	public void sendLocation(String session, MapMarkerInfo poiInfo, int zoom, String path) {
		sendLocationInternal(session, poiInfo, zoom, path);
	}

	//////////////////////////////////////////////
	// 查询消息
	//////////////////////////////////////////////

	/**
	 * 判断消息类型是否是可转发的消息;
	 */
	private boolean isRepostType(int type) {
		// Linear scan of a fixed list of types; loadMessageItems shows any item that gets false
		// here as type 6.
		boolean result = false;
		int[] publicTypes = new int[] {0, 1, 2, 5, 6, 7, 9};
		for (int i = 0; i < publicTypes.length; i++) {
			if (publicTypes[i] == type) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public void loadMessageItems(final String session, final long msgId, final ResultCallback<List<MessageItem>> callback) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				// Decodes the forwarded bundle stored in the message into items. Items whose type
				// isRepostType rejects are rewritten to type 6 before they reach the callback,
				// which runs on the main thread.
				final List<MessageItem> messageItems = MessageUtils.parseForwardMessages(findMessage(session, msgId));
				for (int i = 0; i < messageItems.size(); ++i) {
					if (!isRepostType(messageItems.get(i).getMsgType())) {
						messageItems.get(i).setMsgType(6);
					}
				}
				if (callback != null) {
					TaskExecutors.mainThread().post(new Task() {
						@Override
						public void run() throws Exception {
							callback.onResult(messageItems);
						}
					});
				}
			}
		});
	}

	/**
	 * 在指定区间内获取本地消息，如果该区间消息不全，则向后台请求补全;
	 */
	@Override
	public void loadMessagePairs(final String sessionId, final long fromId, final long toId, final ResultCallback<Pair<Boolean, MessageInfo[]>> callback) {
		// The callback can fire twice: first with false and the local rows, then with true once
		// gaps were found (see queryMessagesInternal). An empty or reversed range answers (false,
		// null) once.
		queryMessagesRange(sessionId, fromId, toId, callback);
	}

	/**
	 * 分页获取消息;
	 */
	@Override
	public void loadHistoryMessages(final String sessionId, final long fromId, final long beforeId, final int count, final ResultCallback<MessageInfo[]> callback) {
		// A beforeId of 0 with a non-zero fromId pages forward from fromId; otherwise it pages
		// back from beforeId.
		queryMessagesPage(sessionId, fromId, beforeId, count, callback);
	}

	/**
	 * 获取指定会话中的消息;
	 */
	@Override
	public List<MessageInfo> getTempMessages(String session) {
		// Rows whose client id is still in pendingMessageIds come back marked pending.
		return loadMessages(session);
	}

	/**
	 * 重新发送指定的消息;
	 */
	@Override
	public void resendMessage(String session, long msgId) {
		// Runs on the global executor and resends through sendMessage, since no request id is
		// given.
		resendMessageAsync(session, msgId);
	}

	/** 重新发送指定的消息;*/
	@Override
	public void resendMessage(final String requestId, final String sessionId, final long msgId) {
		// Runs on the caller's thread. The request id goes through to sendMessageWithSession,
		// which uses it when posting and when reporting to SendRetryThread.
		resendMessageInternal(requestId, sessionId, msgId);
	}

	/**
	 * 转发指定序号的消息;
	 */
	@Override
	public void forwardMessage(final String session, final long msgId, final String conversation) {
		// Single forwards go through the one-thread repost executor.
		repostMessageAsync(session, msgId, conversation);
	}

	/**
	 * 转发指定序号的消息集合;
	 */
	@Override
	public void forwardMessages(final String session, final ArrayList<Long> msgIds, final String conversation) {
		// Several messages are forwarded as one summary message rather than one by one, unless the
		// source is a service session.
		repostMessagesAsync(session, msgIds, conversation);
	}

	/**
	 * 更新消息的标记并发出语音状态通知;
	 */
	@Override
	public void loadReadStates(final String session, final List<Long> msgIds) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				// Reads each message's state and writes it back as a flag. Listeners are told only
				// when at least one state came back.
				List<Boolean> result = applyMessageFlagsSync(session, msgIds);
				if (result.size() > 0) {
					NotificationCenter.post("NOTIFICATION_VOICE_STATE", session, msgIds, result);
				}
			}
		});
	}

	/**
	 * 更新消息的标记并返回结果;
	 */
	@Override
	public List<Boolean> checkMessagesRead(String session, List<Long> msgIds) {
		return applyMessageFlagsSync(session, msgIds);
	}

	@Override
	protected void onPushMessage(final PushMsgInfo info) {
		// processPushMessage skips pushes that are not newer than the last id fetched for the
		// session.
		processPushMessage(info);
	}

	/**
	 * 标记指定会话中的消息;
	 */
	@Override
	public void markMessagesRead(final String session, final List<Long> msgIds) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				// The stored state becomes 2 when the DAO update succeeds and 1 when it does not.
				boolean ret = dataCenter.getDataManager().getMessageDao().setMessageStates(session, msgIds, true);
				dataCenter.getDataManager().updateMessageStates(session, msgIds, ret ? 2 : 1);
			}
		});
	}

	/**
	 * 删除会话中的消息及附件;
	 */
	@Override
	protected boolean deleteSessionMessages(String session) {
		// Deletes every row of the session, then its attachments up to the session's highest
		// message id. The session must still be known here, because its max id is read after the
		// rows are gone.
		boolean result = dataCenter.getDataManager().deleteSessionAll(session);
		Session info = dataCenter.getSessionModel().getSession(session);
		dataCenter.getAttachmentImpl().deleteSessionAttachments(session, info.getMaxMsgId());
		return result;
	}

	/**
	 * 清空会话;
	 */
	@Override
	public void clearConversation(final String session) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				// The unread count is set to -1 after the delete. Listeners get the delete result
				// together with the session id.
				final boolean safeSession = deleteSessionMessages(session);
				dataCenter.getDataManager().getSessionDao().setUnreadCount(session, -1L);
				NotificationCenter.post("DELETE_MESSAGE", safeSession, session);
			}
		});
	}

	/**
	 * 根据会话ID和消息ID，删除会话中的这条消息;
	 */
	private boolean removeMessage(String sessionId, Long msgIds) {
		// Wraps the id in a one-element list so single and multi deletes share removeMessages.
		ArrayList<Long> msgs = new ArrayList<Long>();
		msgs.add(msgIds);
		return removeMessages(sessionId, msgs);
	}

	/**
	 * 根据会话ID和消息ID集合，删除会话中的这些消息;
	 */
	private boolean removeMessages(String sessionId, ArrayList<Long> msgIds) {

		List<MessageInfo> updateInfos = new ArrayList<MessageInfo>();
		// Negative ids are deleted outright, and others are kept as rows flagged deleted. An id
		// with no stored row is skipped entirely, including its attachment delete. Search index
		// entries and the unread count are updated after the loop.
		for (Long id : msgIds) {
			// Negative ids below -1000 in this session also have a local record to delete.
			if ("assistant-10000".equals(sessionId) && id < -1000L) {
				dataCenter.getDownloadModel().deleteLocalMessage(id.longValue());
			}
			if (id < 0L) {
				dataCenter.getDataManager().getMessageDao().deleteMessage(sessionId, id.longValue());
			} else {
				MessageInfo msgInfo = dataCenter.getDataManager().getMessageDao().getMessage(sessionId, id.longValue());
				if (msgInfo == null) {
					continue;
				}
				msgInfo.markDeleted();
				updateInfos.add(msgInfo);
			}
			dataCenter.getAttachmentImpl().deleteMessageAttachments(sessionId, id.longValue());
		}
		// The flagged rows are written in one batch after the loop.
		dataCenter.getDataManager().saveMessagesSync(updateInfos);
		dataCenter.getDataManager().deleteSearchMessages(sessionId, msgIds);

		Session sessionInfo = dataCenter.getSessionModel().getSession(sessionId);

		// Unread is recounted from the later of the last read id and the first id, up to the max
		// id. For example, with lastRead 40, first 10 and max 55, the count over ids 40 to 55
		// becomes the new unread count. The method returns true whatever the DAO calls did.
		long msgId = Math.max(sessionInfo.getLastReadMsgId(), sessionInfo.getFirstMsgId());
		long newLastRead = dataCenter.getDataManager().getMessageDao().countUnread(sessionId, msgId, sessionInfo.getMaxMsgId());
		dataCenter.getDataManager().getSessionDao().setUnreadCount(sessionId, newLastRead);
		return true;
	}

	/**
	 * 删除指定会话中的单条消息;
	 */
	@Override
	public void deleteMessage(final String session, final long msgId) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				removeMessage(session, msgId);
				// The notice is posted after the delete returns, so listeners read the updated
				// store.
				NotificationCenter.post("DELETE_SINGLE_MESSAGE", session, msgId);
			}
		});
	}

	/**
	 * 删除指定会话中的多条消息;
	 */
	@Override
	public void deleteMessages(final String session, final ArrayList<Long> msgIds) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				removeMessages(session, msgIds);
				NotificationCenter.post("DELETE_MULTI_MESSAGE", session, msgIds);
			}
		});
	}

	/**
	 * 转发指定会话中的消息集合;
	 */
	protected void repostMessagesAsync(final String sessionId, final ArrayList<Long> msgIds, final String oSessionId) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				Session session = dataCenter.getSessionModel().getSession(sessionId);
				// Service sessions hand the whole list to the call model. Other sessions build one
				// summary message from the stored rows, in the order of msgIds, titled with the
				// source session's title.
				if (session.isServiceSession()) {
					dataCenter.getCallModel().repostMessages(sessionId, msgIds, oSessionId);
				} else {
					ArrayList<MessageInfo> msgInfos = new ArrayList<MessageInfo>();
					for (int i = 0; i < msgIds.size(); i++) {
						msgInfos.add(dataCenter.getDataManager().getMessageDao().getMessage(sessionId, msgIds.get(i).longValue()));
					}
					String sname = MessageUtils.getSessionTitle(session);
					final JSONObject json = buildForwardSummary(sname, msgInfos);
					if (json != null) {
						sendContent(oSessionId, json);
						NotificationCenter.post("NOTIFICATION_REPOST_FINISH");
					}
				}
			}
		});

	}

	/**
	 * 构建消息汇总;
	 */
	private JSONObject buildForwardSummary(String sname, ArrayList<MessageInfo> msgInfos) {
		// Summary of type 12: the title is the source session title, and the list holds one object
		// per message with sender, display name, send time and base64 content.
		JSONObject json = new JSONObject();
		json.put("msgType", 12);
		json.put("title", sname);

		ArrayList<JSONObject> objectArr = new ArrayList<JSONObject>();
		for (int i = 0; i < msgInfos.size(); i++) {
			JSONObject object = new JSONObject();
			object.put("sender", msgInfos.get(i).getSender());
			object.put("senderName", MessageUtils.getUserName(msgInfos.get(i).getSender()));
			object.put("sendTime", msgInfos.get(i).getSendTime());
			String jsonString = encodeMessage(msgInfos.get(i));
			// Messages that encode to an empty string are dropped, so the list can be shorter than
			// msgInfos.
			if (StringUtils.isEmpty(jsonString)) {
				continue;
			}
			object.put("content", jsonString);
			objectArr.add(object);
		}
		json.put("list", objectArr);
		return json;
	}

	/**
	 * 设置消息转发;
	 */
	protected void repostMessageAsync(final String sessionId, final long msgId, final String oSessionId) {
		// The content is parsed into an item. Audio (type 4) is never forwarded, and a message
		// whose files are not all downloaded stops with a notice.
		repostExecutor.post(new Task() {
			@Override
			public void run() throws Exception {
				Session session = dataCenter.getSessionModel().getSession(sessionId);
				JSONObject object = MessageUtils.parseMsgContent(findMessage(sessionId, msgId));
				if (object != null) {
					MessageItem msg = new MessageItem();
					MessageUtils.fillMessageContent(msg, object);
					if (msg.getMsgType() != 4 && checkFilesDownloaded(msg)) {
						// Payload kind: 0 when UserInfo.isOtherEnt holds for the target's other
						// gid, 1 when the source is a service session, else 2.
						int type = UserInfo.isOtherEnt(Session.parseOtherGid(oSessionId)) ? 0 : session.isServiceSession() ? 1 : 2;
						List<String> receiver = MessageUtils.buildSendPayloads(msg, object.toString(), type);
						if (receiver == null) {
							return;
						}
						// Any empty payload aborts the forward before anything is sent, so the
						// target never gets part of a forward.
						for (String s : receiver) {
							if (StringUtils.isEmpty(s)) {
								return;
							}
						}
						for (String s : receiver) {
							// Each payload is sent to the target session as a message of its own.
							sendMessage(createMessageInfo(oSessionId, s));
						}
						NotificationCenter.post("NOTIFICATION_REPOST_FINISH");
					}
				}
			}
		});
	}

	/**
	 * 检查消息中的文件是否都已下载，未下载时发出通知;
	 */
	private boolean checkFilesDownloaded(MessageItem messageItem) {
		// Only stored messages (id of at least 0) are checked; local ones with negative ids pass.
		// The loop stops at the first file not downloaded, posts a notice worded for its kind and
		// returns false.
		if (messageItem.getMsgId() >= 0L) {
			Iterator<UIFileInfo> iterator = messageItem.getAvailableFiles().iterator();
			UIFileInfo info;
			do {
				if (!iterator.hasNext()) {
					return true;
				}
				info = iterator.next();
			} while (info.isDownloaded());
			if (info instanceof UIImageInfo) {
				NotificationCenter.post("NOTIFICATION_FILE_NOT_DOWNLOADED_NOR_EXIST",
						ResourceUtils.getString(StringRes.unable_to_repost_an_undownloaded_pic));
			} else if (info instanceof UIVideoInfo) {
				NotificationCenter.post("NOTIFICATION_FILE_NOT_DOWNLOADED_NOR_EXIST",
						ResourceUtils.getString(StringRes.unable_to_repost_an_undownloaded_video));
			} else if (info instanceof UIAudioInfo) {
				NotificationCenter.post("NOTIFICATION_FILE_NOT_DOWNLOADED_NOR_EXIST",
						ResourceUtils.getString(StringRes.voice_cannot_be_repost));
			} else {
				NotificationCenter.post("NOTIFICATION_FILE_NOT_DOWNLOADED_NOR_EXIST",
						ResourceUtils.getString(StringRes.unable_to_repost_an_undownloaded_file));
			}
			return false;
		}
		return true;
	}

	/**
	 * 消息的编码;
	 */
	private String encodeMessage(MessageInfo msgInfo) {
		JSONObject object = MessageUtils.parseMsgContent(msgInfo);
		// At lists of type 10 are taken out before encoding, so the forwarded copy carries no
		// mentions.
		if (object.getIntValue("msgType") == 10) {
			MessageUtils.removeAtUsers(object);
		}
		// The JSON is turned into bytes with the platform default charset and base64-encoded
		// without line breaks.
		return Base64.encodeToString(JSON.toJSONString(object).getBytes(), Base64.NO_WRAP);
	}

	/**
	 * 清除会话的推送消息记录;
	 */
	@Override
	protected void clearPushRecord(String session) {
		// Removing the entry makes the next push for the session fetch from 20 ids before the
		// pushed id.
		synchronized (lastMessageIds) {
			lastMessageIds.remove(session);
		}
	}

	/**
	 * 收到PUSH消息后，把消息内容解析放入消息列表中;
	 */
	private void processPushMessage(PushMsgInfo info) {

		Long lastId;
		synchronized (lastMessageIds) {
			lastId = lastMessageIds.get(info.getSessionId());
		}
		// Pushes at or below the last fetched id are ignored. Without a record, the fetch starts
		// 20 ids below the pushed id.
		if (lastId == null || lastId < info.getMsgId()) {
			final long from = lastId == null ? info.getMsgId() - 20L : lastId.longValue();

			// The session, the pushed id and the session version travel in the key and are read
			// back inside the task; from is captured directly.
			RangeKey key = new RangeKey().setName(info.getSessionId()).setEndVersion(info.getMsgId()).setVersion(info.getSessionVer());

			NetworkRetryManager.submit(new KeyedFuture<>(new KeyedTask(key) {

				@Override
				public Object call() throws Exception {
					return fetchPushedMessages();
				}

				public Boolean fetchPushedMessages() throws Exception {
					RangeKey lockedKey = (RangeKey) getKey();
					String session = lockedKey.getName();
					long to = lockedKey.getEndVersion();
					long version = lockedKey.getVersion();
					// An unknown session is fetched from the server and saved. If it still cannot
					// be had, or it is a service session whose app info is missing, the push is
					// dropped with false.
					Session sinfo = dataCenter.getSessionModel().getSession(session);
					if (sinfo == null) {
						sinfo = dataCenter.getDataManager().getSessionDao().getSessionFromServer(session);
						dataCenter.getDataManager().saveSession(sinfo);
					}

					if (sinfo == null) {
						return false;
					}
					if (sinfo.isServiceSession()) {
						if (dataCenter.getDataManager().getStorage().getAppInfo(sinfo.getDisplayId(), true) == null) {
							return false;
						}
					}

					// Fetch window: from the latest of the last read id, the previous pushed id,
					// and 20 below the new id. Example: lastRead 50, no record, push 100 gives
					// from 80 and ids 81 to 100; a lastRead of 90 gives ids 91 to 100.
					long lastRead = Math.max(sinfo.getLastReadMsgId(), sinfo.getFirstMsgId());
					long fr = Math.max(lastRead, Math.max(from, to - 20L));
					final MessageInfo[] messages = AppContext.instance.getModelManager().getMessageModel().getMessagesInRange(session, fr, to);
					boolean containAt = false;
					MessageInfo lastMessage = null;

					boolean lastMessageAtMe = false;
					boolean replyToMe = false;
					List<Long> atCheckIds = new ArrayList<Long>();
					List<Long> containAtMeIds = new ArrayList<Long>();

					for (int i = 0; i < messages.length; ++i) {
						if (messages[i] == null) {
							continue;
						}
						String sessionId = messages[i].getSessionId();
						// Each message is turned into an item so its type, mentions and link info
						// can be read.
						MessageItem mitem = MessageUtils.toMessageItem(messages[i]);
						// update read state
						if ((Session.isSystemSession(sessionId) || sinfo.isServiceSession() || mitem.getMsgType() == 3)
								&& messages[i].getMsgState() < 4) {
							messages[i].setMsgState(MessageInfo.MsgState.MSG_UNREAD.getValue());
						}
						// The sender's user record is requested with no callback.
						dataCenter.getOrgModel().getUser(messages[i].getSender(), null);

						// The message carrying the pushed id becomes lastMessage. If the range did
						// not include it, the push ends with false below.
						lastMessage = mitem.getMsgId() == to ? messages[i] : lastMessage;
						// Only messages after the last read id are scanned for mentions of this
						// user. Each hit goes to atCheckIds, and also to containAtMeIds when its
						// link info names this user as sender. A hit on the pushed message sets
						// the flags used for the immediate event.
						if (mitem.getAtUserIds() != null && mitem.getMsgId() > sinfo.getLastReadMsgId()) {
							List<Long> atIds = mitem.getAtUserIds();
							long uid = dataCenter.getAccountInfo().getUid();
							for (int j = 0; j < atIds.size(); ++j) {
								if (atIds.get(j).longValue() == uid) {
									containAt = true;
									atCheckIds.add(mitem.getMsgId());
									if (mitem.getLinkInfo().getSenderId() == uid) {
										containAtMeIds.add(mitem.getMsgId());
									}
									if (mitem.getMsgId() == to) {
										lastMessageAtMe = true;
										replyToMe = mitem.getLinkInfo().getSenderId() == uid ? true : replyToMe;
									}
									break;
								}
							}
						}

					}
					// Mention ids are saved and the session list refreshed only when a mention was
					// found.
					if (containAt) {
						dataCenter.getDataManager().getMessageDao().saveAtMsgIds(session, atCheckIds, containAtMeIds);
						dataCenter.getSessionModel().refreshSessions();
					}
					if (lastMessage == null) {
						LogUtils.info("message is null for push");
						return false;
					} else {
						// The last fetched id is recorded before any notice, so later pushes up to
						// this id are skipped.
						synchronized (lastMessageIds) {
							lastMessageIds.put(session, to);
						}

						// The unread count for the session is set to 0 here.
						dataCenter.getDataManager().getSessionDao().setUnreadCount(lastMessage.getSessionId(), 0L);

						boolean updateLast = true;
						// If the stored session version differs from the pushed one, the session
						// is refetched and saved. When that fetch returns a session,
						// updateMaxMsgId is skipped.
						if (!dataCenter.getDataManager().getSessionDao().matchesVersion(session, version)) {
							Session fetched = dataCenter.getDataManager().getSessionDao().getSessionFromServer(session);
							dataCenter.getDataManager().saveSession(fetched);
							if (fetched != null) {
								updateLast = false;
							}
						}

						if (updateLast) {
							boolean isSentByMyself = dataCenter.getAccountInfo().getUid() == lastMessage.getSender();
							dataCenter.getDataManager().updateMaxMsgId(session, to, lastMessage.getSendTime(), isSentByMyself);
						}

						// Every fetched message is posted, then the last one. A mention on the
						// last message also raises an immediate event, worded as a reply when it
						// replies to this user.
						for (int i = 0; i < messages.length; ++i) {
							if (messages[i] == null) {
								continue;
							}
							NotificationCenter.post("RECEIVE_NEW_MSG", messages[i], true);
						}

						NotificationCenter.post("FetchMessageNotification", lastMessage);
						if (lastMessageAtMe) {
							String name = MessageUtils.getUserName(lastMessage.getSender());
							ImmediateEventInfo ievent = new ImmediateEventInfo();
							ievent.setText(!replyToMe ? ResourceUtils.getString(StringRes.fs_mentioned_you_click_to_see, name) : ResourceUtils.getString(StringRes.fs_replied_you_click_to_see, name));
							ievent.setMsgId(to);
							ievent.setSessionId(session);
							ievent.setType(ImmediateEventInfo.Type.At);

							EventNotifier notifier = AppContext.instance.getEventNotifier();
							if (notifier != null) {
								notifier.onImmediateEvent(ievent);
							}

						}
						LogUtils.info("receiver a notification of message info");
						EventNotifier notifier = AppContext.instance.getEventNotifier();
						if (notifier != null) {
							notifier.onMessage(lastMessage);
						}
						return true;
					}
				}
			}));
		}
	}

	/**
	 * 发送文字消息;
	 */
	private void sendTextInternal(final String session, final String message, final GroupMessageItem reference, @SuppressWarnings("unchecked") final Pair<Long, String>... uids) {
		// Service sessions get assistant text with no mentions or reference; other sessions get
		// buildTextMessageWithRef.
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				Session sinfo = dataCenter.getSessionModel().getSession(session);
				if (sinfo != null) {
					JSONObject object = null;
					if (sinfo.isServiceSession()) {
						object = AssistantMessageHelper.buildTextMessage(message);
					} else {
						object = buildTextMessageWithRef(message, reference, uids);
					}
					if (object != null) {
						sendContent(session, object);
					}
				}
			}
		});
	}

	/**
	 * 发送群公告消息;
	 */
	@Override
	protected void sendAnnouncement(final String session, final String title, final String content) {
		TaskExecutors.global().post(new Task() {
			@Override
			protected void run() throws Exception {
				// buildAnnouncementJson never returns null, so the object is sent without a check.
				if (dataCenter.getSessionModel().getSession(session) != null) {
					JSONObject object = buildAnnouncementJson(title, content);
					sendContent(session, object);
				}
			}
		});
	}

	/**
	 * Images pass the image limit first, with isOrig deciding whether a resized copy may stand in.
	 */
	private void sendImageInternal(final String session, final String path, final boolean isOrig) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				if (!checkUploadLimit(session, 0, path, new boolean[] {isOrig})) {
					return;
				}

				JSONObject object = null;
				JSONObject imgObj = null;
				Session sinfo = dataCenter.getSessionModel().getSession(session);
				if (sinfo != null) {
					if (sinfo.isServiceSession()) {
						object = AssistantMessageHelper.buildImageMessage(path, isOrig);
						if (object == null) {
							return;
						}
						imgObj = object.getJSONObject("img");
					} else {
						object = buildImageJson(path, isOrig);
						if (object == null) {
							return;
						}
						JSONArray array = object.getJSONArray("text");
						imgObj = array.getJSONObject(0).getJSONObject("img");
					}
					// For a non-original image, the content id is swapped for the id of the
					// resized copy when one exists. The attachment row keeps the original path
					// under that id.
					boolean isOrigImage = imgObj.getBooleanValue("isOrig");
					String fileId = imgObj.getString("id");
					if (!isOrigImage) {
						String tmpPath = ImageUtils.getResizedImagePath(path);
						if (!StringUtils.isEmpty(tmpPath)) {
							fileId = CipherHttp.FileId(tmpPath);
							imgObj.put("id", fileId);
						}
					}
					if (saveAttachment(fileId, path, MsgSegmentBase.ContentType.IMAGE.getValue(), 2)) {
						sendContent(session, object);
					}
				}
			}
		});
	}

	/**
	 * 检查发送文件的大小是否符合规定;
	 */
	private boolean checkUploadLimit(String session, int type, String path, boolean... isOrignImage) {
		// Picks the limit config by kind: 0 image, 1 file, 2 audio, 3 video, and a company-type
		// session always uses kind 4. Unknown kinds pass, and only images may fall back to a
		// resized copy. An unknown session gives false, and a failed check posts the too-large
		// notice a second later.
		boolean result = false;
		final Session info = dataCenter.getSessionModel().getSession(session);
		if (info != null) {
			CommonConfig common = null;
			if (info.hasCompanyType()) {
				type = 4;
			}
			switch (type) {
				case 0:
					common = dataCenter.getDataManager().getSettingCache().getImageUploadConfig();
					break;
				case 1:
					common = dataCenter.getDataManager().getSettingCache().getFileUploadConfig();
					break;
				case 2:
					common = dataCenter.getDataManager().getSettingCache().getAudioUploadConfig();
					break;
				case 3:
					common = dataCenter.getDataManager().getSettingCache().getVideoUploadConfig();
					break;
				case 4:
					common = dataCenter.getDataManager().getSettingCache().getRcaFileConfig();
					break;
				default:
					return true;
			}
			if (type == 0) {
				result = isFileSizeAllowedOrClean(common, path, isOrignImage.length > 0 && isOrignImage[0]);
			} else {
				result = isFileSizeAllowed(common, path);
			}
			if (!result) {
				notifyFileTooLarge(session, common);
			}
		}
		return result;
	}

	public static boolean isFileSizeAllowed(CommonConfig common, String path) {
		// A missing config allows any size and a disabled one refuses all. Otherwise the config
		// value must be at least the file length as FileUtils reports it.
		return common == null || (common.isEnable() && common.getValueByMB() >= FileUtils.getFileLength(path));
	}

	public static boolean isFileSizeAllowedOrClean(CommonConfig common, String path, boolean isOrignImage) {
		// Same rule as isFileSizeAllowed, except that an over-limit non-original image may pass
		// when its resized copy fits. A resized copy that also exceeds the limit is deleted and
		// the image refused; an original that is too large is refused.
		boolean result = true;
		if (common != null) {
			if (!common.isEnable()) {
				result = false;
			} else if (common.getValueByMB() < FileUtils.getFileLength(path)) {
				if (!isOrignImage) {
					String cpath = ImageUtils.getResizedImagePath(path);
					if (!(common.getValueByMB() >= FileUtils.getFileLength(cpath))) {
						FileUtils.deleteFile(cpath);
						result = false;
					}
				} else {
					result = false;
				}
			}
		}
		return result;
	}

	@Override
	public JSONObject getConfigJson() {
		// Returns the stored config at once, possibly null. When it is missing or daysBetween
		// reports a positive gap, a refresh runs in the background, and only a non-null response
		// is saved and announced.
		JSONObject config = dataCenter.getDataManager().getStorage().getUnsupportedText();
		if (config == null || TimeFormatter.daysBetween(System.currentTimeMillis(), config.getLongValue("time")) > 0) {
			// update
			TaskExecutors.global().post(new Task() {
				@Override
				public void run() throws Exception {
					JSONObject entity = new JSONObject();
					entity.put("type", "android");
					entity.put("version", "" + PackageUtils.getVersionCode(AppContext.instance.getContext()));
					// The request names the platform and this app's version code; any failure
					// parses to null.
					JSONObject result = YDCipherHttp.post(YDURL.Message.TipsLower, entity.toJSONString(), new ResponseParser<JSONObject>() {
						@Override
						public JSONObject parseError(YDHttpResponse response) {
							return parseFailure(response);
						}

						public JSONObject onSuccess(YDHttpResponse response) {
							return parseSuccess(response);
						}

						public JSONObject parseSuccess(YDHttpResponse response) {
							return response.getJsonBody();
						}

						public JSONObject parseFailure(YDHttpResponse response) {
							return null;
						}
					});
					if (result != null) {
						dataCenter.getDataManager().getStorage().saveUnsupportedText(result);
						NotificationCenter.post("NOTIFICATION_UNSUPPORT_TEXT_GET", result);
					}
				}
			});
		}
		return config;
	}

	private void sendSmsInternal(final String session, final List<String> mobiles, final String displayReceivers, final String content, final ResultCallback<Pair<Integer, Pair<List<String>, List<String>>>> callback) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				// The mobiles list is put into the content before the MessageInfo is built. The
				// callback runs on the main thread and is called without a null check.
				JSONObject object = buildDisplayJson(displayReceivers, content);
				if (object != null) {
					object.put("mobiles", mobiles);
					final MessageInfo info = createMessageInfo(session, JSON.toJSONString(object));
					final Pair<Integer, Pair<List<String>, List<String>>> result = sendSmsMessage(info, mobiles);
					TaskExecutors.mainThread().post(new Task() {
						@Override
						public void run() throws Exception {
							callback.onResult(result);
						}
					});
				}
			}
		});
	}

	/** 发送指定会话内地图的位置信息;*/
	private void sendLocationInternal(final String session, final MapMarkerInfo poiInfo, final int zoom, final String path) {
		TaskExecutors.global().post(new Task() {
			@Override
			protected void run() throws Exception {
				Session info = dataCenter.getSessionModel().getSession(session);
				if (info != null) {
					JSONObject object = buildLocationJson(poiInfo, zoom, path);
					if (object != null) {
						// Service sessions mark the location with clientType 3.
						if (info.isServiceSession()) {
							object.put("clientType", 3);
						}
						String fileId = object.getString("fileId");
						// The map image is encrypted into the file directory under its file id.
						// The source file is deleted whether or not the encryption worked.
						String nPath = FileUtils.encryptFile(path, dataCenter.getPath(FileUtils.PathType.File), fileId);
						FileUtils.deleteFile(path);
						if (nPath == null || !saveAttachment(fileId, nPath, MsgSegmentBase.ContentType.FILE.getValue(), 2)) {
							return;
						}
						sendContent(session, object);
					}

				}
			}
		});
	}

	/** 构建图片的贴纸的JSON格式;*/
	public static JSONObject buildStickerJson(String path, String fileName) {
		JSONObject object = null;
		File file = new File(path);
		if (!file.exists()) {
			LogUtils.error("send a sticker is not exist " + path);
			return null;
		} else {
			// When the sticker can be decrypted to a temp copy, the dimensions, GIF flag and id
			// come from that copy, while the name and byte size still come from the stored file.
			String tmpDir = FileUtils.decryptToDecryptionDir(path, fileName);
			if (tmpDir != null) {
				path = tmpDir + "/" + fileName;
			}
		}
		// A size of zero or less in either dimension gives null.
		Point point = ImageUtils.getImageSize(path);
		if (point.x <= 0 || point.y <= 0) {
			LogUtils.error("wrong image size" + JSON.toJSONString(point));
			return object;
		}
		int isGif = FileUtils.isGifFile(path) ? 1 : 0;
		object = new JSONObject();

		JSONArray array = new JSONArray();
		JSONObject temp = new JSONObject();
		JSONObject img = new JSONObject();
		img.put("id", CipherHttp.FileId(path));
		img.put("name", file.getName());
		img.put("width", point.x);
		img.put("height", point.y);
		img.put("size", file.length());
		img.put("isGif", isGif);
		img.put("isSticker", 1);
		temp.put("img", img);
		array.add(temp);
		object.put("msgType", 1);
		object.put("text", array);
		return object;
	}

	/** 构建图片的JSON格式;*/
	public static JSONObject buildImageJson(String path, boolean isOrig) {
		JSONObject object = null;

		File file = new File(path);
		if (!file.exists()) {
			LogUtils.error("send a image is not exist " + path);
			return object;
		}
		Point point = ImageUtils.getImageSize(path);
		if (point.x <= 0 || point.y <= 0) {
			LogUtils.error("wrong image size" + JSON.toJSONString(point));
			return object;
		}
		int isGif = FileUtils.isGifFile(path) ? 1 : 0;
		object = new JSONObject();

		JSONArray array = new JSONArray();
		JSONObject temp = new JSONObject();
		JSONObject img = new JSONObject();
		img.put("id", CipherHttp.FileId(path));
		img.put("name", file.getName());
		img.put("width", point.x);
		img.put("height", point.y);
		img.put("size", file.length());
		img.put("isGif", isGif);
		// GIFs are always marked original, so no resized copy replaces them.
		img.put("isOrig", isOrig || isGif == 1);
		temp.put("img", img);
		array.add(temp);
		object.put("msgType", 1);
		object.put("text", array);
		return object;
	}

	/** 构建发送文件的JSON格式;*/
	private JSONObject buildFileJson(String path) {
		// Same type rule as buildStoredFileJson: 11 under the QINIU upload API, else 3.
		JSONObject object = null;

		File file = new File(path);
		if (!file.exists()) {
			LogUtils.error("send a file is not exist " + path);
			return null;
		}
		object = new JSONObject();
		object.put("id", CipherHttp.FileId(path));
		object.put("name", file.getName());
		object.put("size", file.length());
		if (dataCenter.getUploadModel().getApiType() == YDUploadModel.UPLOAD_API_TYPE.QINIU) {
			object.put("msgType", 11);
		} else {
			object.put("msgType", 3);
		}
		return object;
	}

	/** 构建地图位置信息的JSON格式;*/
	private JSONObject buildLocationJson(MapMarkerInfo poiInfo, int zoom, String path) {
		// Null is returned for a missing marker, a missing map image or an unreadable size. The
		// file id is that of the map image, which sendLocationInternal then encrypts under the
		// same id.
		JSONObject object = null;
		if (poiInfo == null) {
			LogUtils.error("send a location but poiInfo is null");
			return null;
		}

		if (!new File(path).exists()) {
			LogUtils.error("send a location but map path is not exist " + path);
			return null;
		}

		Point point = ImageUtils.getImageSize(path);
		if (point.x <= 0 || point.y <= 0) {
			LogUtils.error("wrong map image size" + JSON.toJSONString(point));
			return object;
		}
		object = new JSONObject();
		object.put("msgType", 26);

		object.put("fileId", CipherHttp.FileId(path));
		object.put("title", poiInfo.getTitle());
		object.put("address", poiInfo.getAddress());
		JSONObject location = new JSONObject();
		location.put("lat", poiInfo.getLocation().latitude);
		location.put("lng", poiInfo.getLocation().longitude);
		location.put("zoom", zoom);
		object.put("location", location);
		return object;
	}

	/**
	 * 发送文件;
	 * */
	private void sendFileInternal(final String session, final String path) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				// Checks run in order: empty path, size limit, path resolution, then session. Each
				// failure ends the send quietly.
				if (StringUtils.isEmpty(path)) {
					return;
				}
				if (!checkUploadLimit(session, 1, path, new boolean[0])) {
					return;
				}
				String nPath = AppCommonUtils.resolvePath(path);
				if (nPath == null) {
					return;
				}
				Session info = dataCenter.getSessionModel().getSession(session);
				if (info != null) {
					String returnPath = null;
					// Files for which FileUtils.isUserFile holds are decrypted to the temp dir, so
					// the id and size come from the plain bytes. The temp copy is deleted right
					// after the JSON is built, and the attachment still points at the stored path.
					if (FileUtils.isUserFile(nPath)) {
						returnPath = FileUtils.decryptFile(nPath, dataCenter.getDataManager().getPath(FileUtils.PathType.Tmp), FileUtils.getFileName(nPath));
						if (returnPath == null) {
							return;
						}
					}
					JSONObject object = null;
					String fileId = null;
					if (info.isServiceSession()) {
						object = AssistantMessageHelper.buildFileMessage(returnPath != null ? returnPath : nPath);
						if (returnPath != null) {
							FileUtils.deleteFile(returnPath);
						}
						if (object == null) {
							return;
						}
						fileId = object.getJSONObject("file").getString("id");
					} else {
						object = buildFileJson(returnPath != null ? returnPath : nPath);
						if (returnPath != null) {
							FileUtils.deleteFile(returnPath);
						}
						if (object == null) {
							return;
						}
						fileId = object.getString("id");
					}
					if (saveAttachment(fileId, nPath, 3, 2)) {
						sendContent(session, object);
					}
				}
			}
		});
	}

	/** 发送文件的大小超出限制的通知;*/
	public static void notifyFileTooLarge(final String path, final CommonConfig common) {
		// Posted a second later on the main thread with whatever id the caller passed as path,
		// along with the config that refused it.
		TaskExecutors.mainThread().postDelayed(new Task() {
			@Override
			public void run() throws Exception {
				NotificationCenter.post("NOTIFICATION_FILE_TOO_LARGE", path, common);
			}
		}, 1000L);
	}

	private void sendAudioInternal(final String session, final String path, final int timeLen) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				String nPath = path;
				// The id is computed from the plain file. A file not yet in user storage is then
				// encrypted into the audio dir as the id plus .amr and the original deleted, so
				// the attachment points at the encrypted copy.
				if (!new File(nPath).exists() || !checkUploadLimit(session, 2, nPath, new boolean[0])) {
					return;
				}

				JSONObject object = buildAudioJson(nPath, timeLen);
				if (object != null) {
					String fileId = object.getString("id");
					if (!FileUtils.isUserFile(nPath)) {
						nPath = FileUtils.encryptFile(nPath, dataCenter.getDataManager().getPath(FileUtils.PathType.Audio), fileId + ".amr");
						FileUtils.deleteFile(path);
						if (nPath == null || !new File(nPath).exists()) {
							return;
						}
					}
					if (saveAttachment(fileId, nPath, 4, 2)) {
						sendContent(session, object);
					}
				}
			}
		});
	}

	private void sendVideoInternal(final String session, final String path) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				// Needs the file, the video limit and a thumbnail. After the video attachment
				// saves, the thumbnail is saved encrypted into the preview dir, and a second
				// attachment under the preview name must also save before the message goes out.
				if (!new File(path).exists()) {
					return;
				}
				if (!checkUploadLimit(session, 3, path, new boolean[0])) {
					return;
				}
				JSONObject object = buildVideoJson(path);
				if (object != null) {
					Bitmap bmp = ImageUtils.loadVideoThumbnail(path);
					if (bmp == null) {
						return;
					}
					String fileId = object.getString("id");
					if (saveAttachment(fileId, path, MsgSegmentBase.ContentType.VIDEO.getValue(), 2)) {
						ImageUtils.saveEncryptedBitmap(bmp, dataCenter.getDataManager().getPath(FileUtils.PathType.Tmp), dataCenter.getDataManager().getPath(FileUtils.PathType.VideoPreview), fileId, false);
						if (!bmp.isRecycled()) {
							bmp.recycle();
						}
						String fid = AttachmentDownloader.previewFileName(fileId);
						if (saveAttachment(fid, path, MsgSegmentBase.ContentType.VIDEO_PREVIEW.getValue(), 2)) {
							sendContent(session, object);
						}
					}
				}
			}
		});
	}

	private JSONObject buildAudioJson(String path, int timeLen) {
		JSONObject object = null;
		// Null when the file is gone. time is the length the caller recorded, stored as given.
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		object = new JSONObject();
		object.put("id", CipherHttp.FileId(path));
		object.put("time", timeLen);
		object.put("name", file.getName());
		object.put("size", file.length());
		object.put("msgType", 4);
		return object;
	}

	/** 构建发送视频的JSON格式;*/
	private JSONObject buildVideoJson(String path) {
		JSONObject object = null;
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}

		// ImageUtils.getVideoInfo gives the dimensions and a duration; null there means no
		// message.
		Pair<Point, Integer> size = ImageUtils.getVideoInfo(path);
		if (size == null) {
			return null;
		}
		object = new JSONObject();
		object.put("id", CipherHttp.FileId(path));
		object.put("name", file.getName());
		object.put("size", file.length());
		object.put("width", size.first.x);
		object.put("height", size.first.y);
		object.put("time", size.second);
		object.put("msgType", 13);
		return object;
	}

	/**
	 * 指定区间查询消息;
	 */
	private void queryMessagesRange(final String session, final long fromId, final long toId, final ResultCallback<Pair<Boolean, MessageInfo[]>> callback) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				// An empty or reversed range answers (false, null) at once; only a reversed one is
				// logged.
				if (LogUtils.debugEnabled) {
					LogUtils.debug("query msg:" + session + "," + fromId + "," + toId);
				}
				if (!(fromId < toId)) {
					if (fromId > toId) {
						LogUtils.error("from > to (" + fromId + "," + toId + "] " + session);
					}
					callback.onResult(new Pair<Boolean, MessageInfo[]>(false, null));
					return;
				}
				queryMessagesInternal(session, fromId, toId, callback);
			}
		});
	}

	@Override
	public MessageInfo[] getMessagesInRange(String session, long fromId, long toId) {
		// Widens an empty or reversed range to the single id toId, so 20..20 becomes 19..20 and
		// reads id 20. Every call also starts media auto-download for the result.
		MessageInfo[] messages = queryMessagesInternal(session, fromId < toId ? fromId : toId - 1, toId, null);
		autoDownloadMedia(session, messages);
		return messages;
	}

	public MessageInfo[] queryMessagesInternal(final String session, final long fromId, long toId, final ResultCallback<Pair<Boolean, MessageInfo[]>> callback) {

		// Reads ids fromId+1 to toId into an array indexed by id minus fromId minus one. With a
		// callback, receipts are attached and the local rows are sent first with false.
		MessageInfo[] messages = dataCenter.getDataManager().getMessageDao().getMessageRange(session, fromId + 1, toId);
		if (callback != null) {
			loadMessageExtras(messages);
			callback.onResult(new Pair<Boolean, MessageInfo[]>(false, messages));
		}
		// Collects gaps as (last present id, last missing id) pairs. Example: fromId 10, toId 15,
		// rows at 11 and 14 give the pairs (11,13) and (14,15).
		long step = fromId;
		List<Pair<Long, Long>> checkList = new ArrayList<Pair<Long, Long>>();
		for (long l = fromId + 1; l <= toId; l++) {
			if (messages[(int) (l - fromId - 1)] == null) {
				continue;
			}
			if (step < l - 1) {
				checkList.add(new Pair<Long, Long>(step, l - 1));
			}
			step = l;
		}
		if (step != toId) {
			checkList.add(new Pair<Long, Long>(step, toId));
		}
		// The gaps are merged into one span: toId becomes the smallest gap start and to the
		// largest gap end. The example therefore fetches 12 through 15 in one request, including
		// the row at 14.
		long to = fromId;
		for (int i = 0; i < checkList.size(); ++i) {
			long fid = checkList.get(i).first;
			long tid = checkList.get(i).second;
			toId = Math.min(fid, toId);
			to = Math.max(tid, to);

		}
		if (checkList.size() > 0) {
			// Server rows only fill empty slots, and only those new rows are saved. An empty but
			// non-null answer schedules a retry keyed by the span; a null answer does neither.
			List<MessageInfo> mslist = dataCenter.getDataManager().getMessageDao().fetchMessageList(session, toId + 1, to);
			if (mslist != null && mslist.size() > 0) {
				List<MessageInfo> mergeList = mergeMessages(mslist, fromId, messages);
				dataCenter.getDataManager().saveMessagesSync(mergeList);
			} else if (mslist != null) {
				RangeKey key = new RangeKey().setName(session).setStartVersion(toId + 1).setEndVersion(to);
				NetworkRetryManager.submit(new KeyedFuture<>(new KeyedTask(key) {

					@Override
					public Object call() throws Exception {
						return retryFetch();
					}

					public Boolean retryFetch() throws Exception {
						try {
							// A short pause before the retry fetch.
							Thread.sleep(50L);
						} catch (Exception e) {
						}
						RangeKey locked = (RangeKey) getKey();

						List<MessageInfo> mslist = dataCenter.getDataManager().getMessageDao().fetchMessageList(locked.getName(), locked.getStartVersion(), locked.getEndVersion());
						if (mslist != null && mslist.size() > 0) {
							// The local range is reread inside the retry because the array
							// captured earlier may be stale by then; indexes use the retry's
							// start id as base.
							MessageInfo[] messages = dataCenter.getDataManager().getMessageDao().getMessageRange(session, locked.getStartVersion(), locked.getEndVersion());
							List<MessageInfo> mergeList = mergeMessages(mslist, locked.getStartVersion() - 1, messages);
							dataCenter.getDataManager().saveMessagesSync(mergeList);
							// Listeners get the session and the span that was filled.
							NotificationCenter.post("NOTIFICATION_RETRY_MESSAGE_FROM_TO", locked.getName(), locked.getStartVersion(), locked.getEndVersion());

						} else {
							return false;
						}
						return true;
					}
				}));
			}

			// With gaps, the callback fires a second time with true and the array as it stands.
			// The array holds rows merged in this call but not those from a later retry.
			if (callback != null) {
				callback.onResult(new Pair<Boolean, MessageInfo[]>(true, messages));
			}

		}
		return messages;
	}

	/**
	 * 合并消息;
	 */
	private List<MessageInfo> mergeMessages(List<MessageInfo> mslist, long basedId, MessageInfo[] messages) {
		List<MessageInfo> mergeList = new ArrayList<MessageInfo>();
		for (int i = 0; i < mslist.size(); ++i) {
			// The slot index is id minus basedId minus one; ids outside the array, or whose slot
			// is already filled, are skipped. Example: basedId 10 and ids 12 and 20 with a
			// five-slot array put 12 in slot 1 and drop 20.
			int ind = (int) (mslist.get(i).getMsgId() - basedId - 1);
			if (ind < messages.length && ind >= 0 && messages[ind] == null) {
				mergeList.add(mslist.get(i));
				messages[ind] = mslist.get(i);
			}
		}
		return mergeList;
	}

	/**
	 * 消息的额外信息载入(消息回执入口)
	 * */
	private void loadMessageExtras(MessageInfo[] infos) {
		// Only messages for which isSystemMessage holds get receipts. The session of the last such
		// message is used for the single query, so all infos are taken to share one session.
		if (infos == null) {
			return;
		}
		List<Long> ids = null;
		String session = null;
		for (MessageInfo info : infos) {
			if (info != null && info.isSystemMessage()) {
				if (ids == null) {
					ids = new ArrayList<Long>();
				}
				ids.add(info.getMsgId());
				session = info.getSessionId();
			}
		}
		if (ids != null) {
			List<ReceiptInfo> list = dataCenter.getDataManager().getMessageDao().queryReceipts(session, ids);
			if (list != null) {
				// Receipts are keyed by message id; a message with no receipt is parsed from null.
				LongSparseArray<String> map = new LongSparseArray<String>(list.size());
				for (ReceiptInfo info : list) {
					map.put(info.getMsgId(), info.getReceipt());
				}
				for (MessageInfo info : infos) {
					if (info != null && info.isSystemMessage()) {
						info.setExtraJson(JSON.parseObject(map.get(info.getMsgId())));
					}
				}
			}
		}
	}

	/**
	 * 自动下载多媒体文件;
	 */
	private void autoDownloadMedia(final String session, final MessageInfo[] infos) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				// Collects ids whose read state must be refreshed and, on Wi-Fi, starts downloads
				// for images and videos not yet present.
				List<Long> ids = new ArrayList<Long>();
				for (int i = 0; i < infos.length; ++i) {
					if (infos[i] == null) {
						continue;
					}
					JSONObject object = MessageUtils.parseMsgContent(infos[i]);
					if (object == null) {
						continue;
					}
					// A JSONException on one message skips only that message; the loop goes on.
					try {
						int msgType = object.getIntValue("msgType");
						switch (msgType) {
							// Audio downloads on any network when it has an id and is neither
							// missing on the server nor already present. It then falls through so
							// it is also queued for the state refresh below.
							case 4: {
								MessageItem item = new MessageItem();
								MessageUtils.fillMessageContent(item, object);
								UIAudioInfo audio = item.getAudioInfo();

								if (!StringUtils.isEmpty(audio.getFileId()) && audio.getState() != UIFileInfo.State.NOT_IN_SERVER && audio.getState() != UIFileInfo.State.EXITS) {
									AttachmentDownloader.downloadAudio(audio.getFileId());
								}
							}
							case 5:
							case 6:
								// Types 4, 5 and 6 with a state below 4 are refreshed through
								// applyMessageFlagsSync once the loop ends.
								if (infos[i].getMsgState() < 4) {
									ids.add(infos[i].getMsgId());
								}
								break;
							default:
								break;
						}
						if (AppCommonUtils.isWifiConnected(AppContext.instance.getContext())) {
							switch (msgType) {
								case 1:
								case 13: {
									final MessageItem item = new MessageItem();
									MessageUtils.fillMessageContent(item, object);
									if (msgType == 1) {
										if (!StringUtils.isEmpty(item.getImageInfo().getFileId()) && item.getImageInfo().getState() != UIFileInfo.State.NOT_IN_SERVER && item.getImageInfo().getState() != UIFileInfo.State.EXITS) {
											// Images download with argument 1 and an empty
											// callback. Videos download with a job that marks the
											// attachment's download state false.
											AttachmentDownloader.download(item.getImageInfo().getFileId(), 1, r -> {});
										}
										break;
									}
									if (!StringUtils.isEmpty(item.getVideoInfo().getFileId()) && item.getVideoInfo().getState() != UIFileInfo.State.NOT_IN_SERVER && item.getVideoInfo().getState() != UIFileInfo.State.EXITS) {
										AsyncTask2 markStateTask = new AsyncTask2<>(new BackgroundJob() {
											@Override
											public Object call() throws Exception {
												return markVideoState();
											}

											public Boolean markVideoState() throws Exception {
												dataCenter.getAttachmentImpl().updateDownloadState(item.getVideoInfo().getFileId(), false);
												return true;
											}
										});
										AttachmentDownloader.downloadVideo(item.getVideoInfo().getFileId(), markStateTask);
									}
									break;
								}
								default:
									break;
							}
						}
					} catch (JSONException e) {
					}
				}

				if (ids.size() > 0) {
					applyMessageFlagsSync(session, ids);
				}
			}
		});
	}

	/**
	 * 更新消息发送者的联系人记录;
	 * */
	@Override
	public void addRecentContacts(final List<MessageInfo> messages) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				// Only senders other than this user, in known one-to-one sessions that are neither
				// system sessions nor deleted, are added to recent and frequent contacts.
				for (MessageInfo info : messages) {
					long uid = info.getSender();
					Session sinfo = AppContext.instance.getModelManager().getSessionModel().getSession(info.getSessionId());
					if (sinfo == null) {
						continue;
					}
					if (uid != dataCenter.getAccountInfo().getUid() && !Session.isSystemSession(sinfo.getSessionId()) && !sinfo.isGroup() && !sinfo.isDeleted()) {
						dataCenter.getDataManager().getStorage().addRecentContact(uid);
						dataCenter.getDataManager().getStorage().addFrequentContacts(uid);
					}
				}
			}
		});
	}

	/**
	 * 分页拉取消息
	 * */
	private void queryMessagesPage(final String session, final long fromId, final long toId, final int count, final ResultCallback<MessageInfo[]> callback) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				if (LogUtils.debugEnabled)
					LogUtils.debug("query msg to:" + toId + ",count:" + count);
				List<MessageInfo> mslist = null;
				// A toId of 0 with a fromId asks for count messages after fromId, kept in order;
				// otherwise it asks for count messages before toId, reversed when toId is not 0.
				// The callback runs on this background thread and may get null.
				if (toId == 0 && fromId != 0) {
					mslist = dataCenter.getDataManager().getMessageDao().getMessagesAfter(session, fromId, count);
				} else {
					mslist = dataCenter.getDataManager().getMessageDao().getMessagesBefore(session, toId, count);
				}
				MessageInfo[] messages = null;
				if (mslist != null) {
					messages = new MessageInfo[mslist.size()];
					if (toId != 0) {
						for (int i = mslist.size() - 1, j = 0; i >= 0; i--, j++) {
							messages[j] = mslist.get(i);
						}
					} else {
						for (int i = 0; i < mslist.size(); ++i) {
							messages[i] = mslist.get(i);
						}
					}
				}
				loadMessageExtras(messages);
				if (callback != null) {
					callback.onResult(messages);
				}
			}
		});
	}

	/**
	 * 加载消息，正在发送中的消息标记为发送中状态
	 * */
	private List<MessageInfo> loadMessages(String session) {
		// Stored rows come with their own state; only those whose client id is still pending are
		// overridden.
		List<MessageInfo> list = dataCenter.getDataManager().getMessageDao().getTempMessages(session);
		if (list != null) {
			for (int i = 0; i < list.size(); ++i) {
				MessageInfo info = list.get(i);
				if (isPending(info.getTempId())) {
					info.setMsgState(MessageInfo.MsgState.MSG_PENDING.getValue());
				}
			}
		}
		return list;
	}

	/**
	 * 构建文字消息
	 * */
	public static JSONObject buildTextMessage(String message, @SuppressWarnings("unchecked") Pair<Long, String>... refs) {
		// Builds text with no reference; a non-empty refs list makes it type 10.
		return buildTextMessageWithRef(message, null, refs);
	}

	/**
	 * 获取文本消息段
	 */
	public static JSONArray parseTextSegments(String message) {
		JSONArray array = new JSONArray();
		TextFormatter formatter = new TextFormatter();
		// TextFormatter splits the message into ordered segments. Emoji become em entries, and
		// HTML, plain and image text become txt entries, each holding the substring between the
		// segment's start and end; other kinds are dropped.
		List<SegmentOrder> results = formatter.parse(AppContext.instance.getContext(), message);
		for (SegmentOrder order : results) {
			switch (order.getContentType()) {
				case EMOJI:
					JSONObject emojiItem = new JSONObject();
					emojiItem.put("em", message.substring(order.getStart(), order.getEnd()));
					array.add(emojiItem);
					break;
				case HTML:
				case PLAIN_TEXT:
				case IMG_TEXT:
					JSONObject textItem = new JSONObject();
					textItem.put("txt", message.substring(order.getStart(), order.getEnd()));
					array.add(textItem);
					break;
				default:
					break;
			}
		}
		return array;
	}

	/**
	 * 构建文字消息
	 * */
	public static JSONObject buildTextMessageWithRef(String message, GroupMessageItem reference, @SuppressWarnings("unchecked") Pair<Long, String>... uids) {
		JSONObject object = new JSONObject();
		JSONArray array = parseTextSegments(message);
		// Type is 0 for plain text and 10 when any uid is given. For type 10, the ids go to atUser
		// and the names to an atList segment placed first. A reference, honoured only with uids,
		// adds an @name txt segment second plus a reference object, so the text reads atList,
		// @name, then the message's segments.
		int msgType = 0;
		if (uids.length > 0) {
			msgType = 10;
		}
		object.put("msgType", msgType);
		object.put("text", array);
		if (msgType == 10) {
			List<Long> atArr = new ArrayList<Long>();
			List<String> atNickArr = new ArrayList<String>();
			Pair<Long, String>[] uidTemp = uids.clone();
			for (int i = 0; i < uids.length; i++) {
				atArr.add(uidTemp[i].first);
				atNickArr.add(uidTemp[i].second);
			}
			object.put("atUser", atArr);
			JSONObject temp = new JSONObject();
			temp.put("atList", atNickArr);
			array.add(0, temp);

			if (reference != null) {
				JSONObject ref1 = new JSONObject();
				ref1.put("txt", "@" + reference.getSenderName());
				array.add(1, ref1);

				JSONObject reference_2 = new JSONObject();
				reference_2.put("msgId", reference.getMsgId());
				reference_2.put("senderName", reference.getSenderName());
				reference_2.put("sender", reference.getSenderId());
				reference_2.put("time", reference.getTime());
				reference_2.put("sessionId", reference.getSessionId());
				reference_2.put("text", parseTextSegments(reference.getText()));
				object.put("reference", reference_2);
			}
		}
		return object;
	}

	/**
	 * 构建特殊显示消息
	 */
	public static JSONObject buildDisplayJson(String msgID, String message) {
		JSONObject object = new JSONObject();
		JSONArray array = parseTextSegments(message);
		// Type 7 with the display receivers string and the text segments; sendSmsInternal adds the
		// mobiles.
		object.put("msgType", 7);
		object.put("displayReceivers", msgID);
		object.put("text", array);
		return object;
	}

	/**
	 * 创建群公告消息
	 */
	public static JSONObject buildAnnouncementJson(String title, String content) {
		// Four txt segments are built: the bracketed prefix, the title with a newline, the
		// content, then a newline and an @all line. The message is type 10 with atUser holding
		// only 1, and the atList segment is inserted first at the end, so it comes before the
		// prefix.
		JSONObject object = new JSONObject();
		JSONArray array = new JSONArray();
		JSONObject temp = new JSONObject();
		temp.put("txt", "[群公告] ");
		array.add(temp);
		temp = new JSONObject();
		temp.put("txt", title + "\n");
		array.add(temp);

		temp = new JSONObject();
		temp.put("txt", content);
		array.add(temp);

		temp = new JSONObject();
		temp.put("txt", "\n@" + ResourceUtils.getString(StringRes.all_members));
		array.add(temp);

		object.put("msgType", 10);
		object.put("text", array);
		object.put("isAnnouncement", true);
		List<Long> atArr = new ArrayList<Long>();
		List<String> atNickArr = new ArrayList<String>();
		atArr.add(1L);
		atNickArr.add("@" + ResourceUtils.getString(StringRes.all_members));

		object.put("atUser", atArr);
		temp = new JSONObject();
		temp.put("atList", atNickArr);
		array.add(0, temp);
		return object;
	}

	///////////////////////////////////////////////////////////////////////////
	// 重新发送消息
	///////////////////////////////////////////////////////////////////////////
	private void resendMessageInternal(String session, String message, long id) {
		// The second parameter is the session id used to find the temp row. The first is the
		// request id; a null one sends through sendMessage instead of sendMessageWithSession.
		MessageInfo msg = dataCenter.getDataManager().getMessageDao().findTempMessage(message, id);
		// Only stored messages with content can be resent; the task key stops a
		// second resend while one is running.
		if (msg == null || msg.getContent() == null) {
			return;
		}
		// The stored id becomes the client id and the send time is reset to now before the send.
		msg.setTempId(msg.getMsgId());
		String key = buildTaskKey(msg.getSessionId(), msg.getMsgId());
		if (BackgroundTaskManager.hasKeyedTask(key)) {
			LogUtils.info("failed to resend " + key);
			return;
		}
		msg.setSendTime(System.currentTimeMillis());
		if (session == null) {
			sendMessage(msg);
		} else {
			sendMessageWithSession(msg, session);
		}
	}

	private void resendMessageAsync(final String session, final long id) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				// Here the session argument is passed in the message slot and session is null,
				// which routes the resend through sendMessage.
				resendMessageInternal(null, session, id);
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////
	// 发送消息
	///////////////////////////////////////////////////////////////////////////
	private MessageInfo createMessageInfo(String sessionId, String msg) {
		// A new message starts as failed, sent by this account at the current time. Sessions with
		// receipts enabled get type 1000.
		AccountInfo2 accountInfo2 = dataCenter.getAccountInfo();

		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setSendTime(System.currentTimeMillis());
		messageInfo.setSender(accountInfo2.getUid());
		messageInfo.setSessionId(sessionId);
		messageInfo.setContent(msg);
		messageInfo.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());

		if (dataCenter.getSettingModel().isReceiptEnabled(sessionId)) {
			messageInfo.setType(1000);
		}
		return messageInfo;
	}

	@Override
	protected void sendContent(final String session, JSONObject object) {
		// The JSON is serialized once as the content, and sending starts on the calling thread.
		final MessageInfo info = createMessageInfo(session, JSON.toJSONString(object));
		sendMessage(info);
	}

	private boolean saveAttachment(String fileId, String path, int type, int state) {
		// The attachment starts READY with the given path, id, size kind and type; the result is
		// whatever the attachment store reports.
		Attachment attachment = new Attachment();
		attachment.setFilePath(path);
		attachment.setFileId(fileId);
		attachment.setSizeType(state);
		attachment.setAttachmentType(type);
		attachment.setFileState(Attachment.AttachmentState.READY.getValue());
		return dataCenter.getAttachmentImpl().saveAttachment(attachment);
	}

	/**
	 * 获取消息的类型
	 * */
	private int getMsgType(JSONObject msg) {
		// Returns -1 only when the JSON is null or reading the field throws. The send paths treat
		// -1 as content that cannot be sent.
		int msgType = -1;
		try {
			if (msg != null) {
				msgType = msg.getIntValue("msgType");
			}
		} catch (Exception e) {

		}
		return msgType;
	}

	/**
	 * 发送消息
	 * */
	@Override
	protected void sendMessage(final MessageInfo info) {
		// 设置发送中状态和会话
		if (getMsgType(MessageUtils.parseMsgContent(info)) == -1 || !markSending(info)) {
			return;
		}

		// A message whose content yields -1, or whose row fails to update, is not submitted. The
		// retry thread gets a fresh id, and its callback marks the message failed for any value it
		// reports.
		SendRetryThread.submit(UUID.randomUUID().toString(), info.getSessionId(), info.getMsgId(), new ResultCallback<Boolean>() {

			@Override
			public void onResult(Boolean result) {
				onSendFailed(info);
			}
		});
	}

	/**
	 * 带有会话的发送消息
	 * */
	protected void sendMessageWithSession(final MessageInfo info, final String session) {
		// Upload comes first, and only a success code lets postMessage run. If the post fails and
		// a request id was given, success and not-found are reported to SendRetryThread as false,
		// and the message is failed only if that report returns false. Every other outcome fails
		// it and reports true; stats are sent for special types that have file info.
		JSONObject object = MessageUtils.parseMsgContent(info);
		final int msgType = getMsgType(object);
		if (msgType == -1) {
			return;
		}
		final long startTime = System.currentTimeMillis();
		uploadMedia(info, object, new ResultCallback<Pair<Integer, UIFileInfo>>() {
			@Override
			public void onResult(Pair<Integer, UIFileInfo> result) {
				boolean isok = true;
				int fstate = result.first.intValue();
				UIFileInfo fileInfo = result.second;
				if (fstate == resultSuccess && postMessage(info, msgType, session)) {
					onSendSuccess(info);
					SendRetryThread.reportResult(session, true);
				} else if (session != null && (fstate == resultNotFound || fstate == resultSuccess)) {
					if (!SendRetryThread.reportResult(session, false)) {
						onSendFailed(info);
					}
					isok = false;
				} else {
					onSendFailed(info);
					SendRetryThread.reportResult(session, true);
					isok = false;
				}
				long endTime = System.currentTimeMillis();
				if (AppCommonUtils.isSpecialMessageType(msgType) && fileInfo != null) {
					StatsReporter.reportSendFile(isok, fileInfo.getSize(), FileUtils.getExtension(fileInfo.getName()), endTime - startTime);
				}
			}
		});

	}

	protected Pair<Integer, Pair<List<String>, List<String>>> sendSmsMessage(MessageInfo info, List<String> mobiles) {
		// A code of -1 means the content could not be parsed. A code of 0 means the server
		// accepted, after which onSendSuccess stores the message under its server id.
		JSONObject object = MessageUtils.parseMsgContent(info);
		if (getMsgType(object) == -1) {
			return new Pair<Integer, Pair<List<String>, List<String>>>(-1, null);
		}
		Pair<Integer, Pair<List<String>, List<String>>> succ = sendSmsRequest(info, object, UUID.randomUUID().toString(), mobiles);

		if (succ.first.intValue() == 0) {
			onSendSuccess(info);
		}
		return succ;
	}

	private void onSendSuccess(MessageInfo info) {
		// Removal from the pending set comes first so loadMessages stops showing the message as
		// sending. After the client id is cleared, the row is saved under the server id that
		// postMessage wrote, the session learns of the message and its unread count is set to 0.
		pendingMessageIds.remove(info.getTempId());
		info.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
		// The local row is removed so it does not show twice; the screen is told while the message
		// still carries its client id, then the client id is cleared.
		updateMessageIndex(info);
		notifyMessageChanged(info);
		info.setTempId(0L);

		dataCenter.getDataManager().saveMessage(info);
		dataCenter.getSessionModel().onSessionMessage(info);
		dataCenter.getDataManager().getSessionDao().setUnreadCount(info.getSessionId(), 0L);


		NotificationCenter.post("FetchMessageNotification", info);
	}

	private void updateMessageIndex(MessageInfo info) {
		dataCenter.getDataManager().getMessageDao().deleteMessage(info.getSessionId(), info.getTempId());
	}

	private void onSendFailed(MessageInfo info) {
		// Listeners get a snapshot in the failed state; markSending already wrote the row as
		// failed.
		pendingMessageIds.remove(info.getTempId());
		info.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
		notifyMessageChanged(info);
	}

	private boolean markSending(MessageInfo info) {
		// The row is saved as failed and only the in-memory copy becomes pending, so a send that
		// never ends leaves a failed row behind. Returns whether the store update worked.
		info.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
		boolean result = dataCenter.getDataManager().updateMessage(info);
		info.setMsgState(MessageInfo.MsgState.MSG_PENDING.getValue());
		pendingMessageIds.add(info.getTempId());
		notifyMessageChanged(info);
		return result;
	}

	protected static Pair<String, String> extractMediaInfo(JSONObject object) {
		// Returns (file id, path) for types 1, 16, 3, 11, 18, 4 and 13, and null for other types
		// or on error. For type 1, the last text segment with an img wins.
		try {

			UIFileInfo uiFile = null;
			JSONObject node;
			switch (object.getIntValue("msgType")) {
				case 1:
					JSONArray array = object.getJSONArray("text");
					for (int i = 0; i < array.size(); i++) {
						JSONObject nodeJson = array.getJSONObject(i);
						if (nodeJson.containsKey("img")) {
							node = nodeJson.getJSONObject("img");
							uiFile = new UIImageInfo();
							MessageUtils.fillImageInfo((UIImageInfo) uiFile, node);
						}
					}
					break;
				case 16:
					node = object.getJSONObject("img");
					uiFile = new UIImageInfo();
					MessageUtils.fillImageInfo((UIImageInfo) uiFile, node);
					break;
				case 3:
					uiFile = new UIFileInfo();
					MessageUtils.fillFileInfo(uiFile, object);
					break;

				case 11:
					uiFile = new UIFileInfo();
					MessageUtils.fillFileInfo(uiFile, object);
					break;

				case 18:
					uiFile = new UIFileInfo();
					node = object.getJSONObject("file");
					MessageUtils.fillFileInfo(uiFile, node);
					break;
				case 4:
					uiFile = new UIAudioInfo();
					MessageUtils.fillAudioInfo((UIAudioInfo) uiFile, object);
					break;

				case 13:
					uiFile = new UIVideoInfo();
					MessageUtils.fillVideoInfo((UIVideoInfo) uiFile, object);
					break;

				default:
					break;
			}

			return uiFile == null ? null : new Pair<String, String>(uiFile.getFileId(), uiFile.getPath());
		} catch (Exception e) {
			LogUtils.logException(e);
		}
		return null;
	}

	private void uploadMedia(MessageInfo info, JSONObject object, ResultCallback<Pair<Integer, UIFileInfo>> callback) {
		try {
			// Resolves the file of the message by type, uploads it when the server lacks it, and
			// answers through callback with a result code and the file info. Exceptions answer
			// resultError with null info.
			FileCheckResult result = new FileCheckResult();

			int msgType = object.getIntValue("msgType");
			// Type 11 files take the Qiniu path below; all others search and upload through the
			// app server.
			boolean qiniufile = msgType == 11;
			UIFileInfo uiFile = null;
			JSONObject node;
			boolean isOrigImage = false;
			boolean isGifImage = false;
			MsgSegmentBase.ContentType type = null;
			int rcaType = 0;
			switch (msgType) {
				case 1:
					type = MsgSegmentBase.ContentType.IMAGE;
					JSONArray array = object.getJSONArray("text");
					for (int i = 0; i < array.size(); i++) {
						JSONObject nodeJson = array.getJSONObject(i);
						if (nodeJson.containsKey("img")) {
							node = nodeJson.getJSONObject("img");
							uiFile = new UIImageInfo();
							MessageUtils.fillImageInfo((UIImageInfo) uiFile, node);

							// For type 1, only the first img segment is used. The isOrig flag is
							// read and removed from the node. A non-GIF, non-original image with a
							// resized copy is sent as that copy, under its own id, which
							// saveMediaAttachment writes into the content.
							if (node.containsKey("isGif")) {
								isGifImage = node.getIntValue("isGif") == 1;
							}
							if (node.containsKey("isOrig")) {
								isOrigImage = node.getBoolean("isOrig");
								node.remove("isOrig");
							}
							if (!isGifImage && !isOrigImage) {
								String fileName = ImageUtils.getResizedImagePath(uiFile.getPath());
								if (!StringUtils.isEmpty(fileName)) {
									String tmpPath = uiFile.getPath();
									uiFile.setPath(fileName);
									uiFile.setFileId(CipherHttp.FileId(fileName));
									saveMediaAttachment(info, object, uiFile.getFileId(), tmpPath);
								}
							}
							break;
						}
					}
					// rcaType picks the limit kind for checkUploadLimit: 0 image, 1 file, 2 audio,
					// 3 video.
					rcaType = 0;
					break;
				case 16:
					type = MsgSegmentBase.ContentType.APP_IMG;
					uiFile = new UIImageInfo();
					node = object.getJSONObject("img");
					MessageUtils.fillImageInfo((UIImageInfo) uiFile, node);
					if (node.containsKey("isOrig")) {
						isOrigImage = node.getBoolean("isOrig");
						node.remove("isOrig");
					}
					if (!isOrigImage) {
						String fileName = ImageUtils.getResizedImagePath(uiFile.getPath());
						if (!StringUtils.isEmpty(fileName)) {
							String tmpPath = uiFile.getPath();
							uiFile.setPath(fileName);
							uiFile.setFileId(CipherHttp.FileId(fileName));
							saveMediaAttachment(info, object, uiFile.getFileId(), tmpPath);
						}
					}
					rcaType = 0;
					break;
				case 3:
					type = MsgSegmentBase.ContentType.FILE;
					uiFile = new UIFileInfo();
					MessageUtils.fillFileInfo(uiFile, object);
					rcaType = 1;
					break;
				case 11:
					type = MsgSegmentBase.ContentType.QINIUFILE;
					uiFile = new UIFileInfo();
					MessageUtils.fillFileInfo(uiFile, object);
					rcaType = 1;
					break;
				case 18:
					type = MsgSegmentBase.ContentType.APP_FILE;
					uiFile = new UIFileInfo();
					node = object.getJSONObject("file");
					MessageUtils.fillFileInfo(uiFile, node);
					rcaType = 1;
					break;
				case 26:
					type = MsgSegmentBase.ContentType.FILE;
					uiFile = new UIFileInfo();
					uiFile.setFileId(object.getString("fileId"));
					// A location whose map file is not on disk is reported as success with no
					// upload.
					MessageUtils.fillFileState(uiFile);
					if (!new File(uiFile.getPath()).isFile()) {
						callback.onResult(new Pair<Integer, UIFileInfo>(resultSuccess, uiFile));
						return;
					}
					rcaType = 1;
					break;
				case 4:
					type = MsgSegmentBase.ContentType.AUDIO;
					uiFile = new UIAudioInfo();
					MessageUtils.fillAudioInfo((UIAudioInfo) uiFile, object);
					rcaType = 2;
					break;
				case 13:
					type = MsgSegmentBase.ContentType.VIDEO;
					uiFile = new UIVideoInfo();
					MessageUtils.fillVideoInfo((UIVideoInfo) uiFile, object);
					rcaType = 3;
					break;
				default:
					uiFile = null;
					rcaType = 0;
					break;
			}

			// No file (the default case) means nothing to upload, which gives success below. A
			// missing local file posts a notice and answers resultError.
			if (uiFile != null) {
				final String fileId = uiFile.getFileId();
				String path = uiFile.getPath();
				File file = new File(path);
				if (!file.isFile()) {

					NotificationCenter.post("LOCAL_FILE_IS_NOT_EXIST");

					callback.onResult(new Pair<Integer, UIFileInfo>(resultError, uiFile));
					return;

				} else if (qiniufile) {
					// A null checkUploadFile result gives not found. A true flag means an upload
					// is needed, with the token and return URL in the second pair; false means
					// nothing to upload.
					Pair<Boolean, Pair<String, String>> qiniuResult = dataCenter.getUploadModel().checkUploadFile(fileId);
					if (qiniuResult == null) {
						callback.onResult(new Pair<Integer, UIFileInfo>(resultNotFound, uiFile));
						return;
					} else if (qiniuResult.first) {
						if (!checkUploadLimit(info.getSessionId(), rcaType, path, new boolean[] {isOrigImage})) {
							callback.onResult(new Pair<Integer, UIFileInfo>(resultLimit, uiFile));
							return;
						}
						Pair<String, String> pair = qiniuResult.second;
						uploadEncryptedFile(info, pair.first, pair.second, fileId, path, callback);
						return;
					} else {
						callback.onResult(new Pair<Integer, UIFileInfo>(resultSuccess, uiFile));
						return;
					}
				} else {
					Session sinfo = dataCenter.getSessionModel().getSession(info.getSessionId());
					// Audio skips the server search. Other files that already exist answer
					// success, and those the server reports over a limit answer resultLimit.
					if (msgType != 4) {
						searchFileOnServer(sinfo.hasCompanyType(), fileId, type, result);
						if (result.exists) {
							callback.onResult(new Pair<Integer, UIFileInfo>(resultSuccess, uiFile));
							return;
						} else if (result.exceeded) {
							NotificationCenter.post("SERVER_EXCEED_LIMIT");
							callback.onResult(new Pair<Integer, UIFileInfo>(resultLimit, uiFile));
							return;
						}
					}

					if (!checkUploadLimit(info.getSessionId(), rcaType, path, new boolean[] {isOrigImage})) {
						callback.onResult(new Pair<Integer, UIFileInfo>(resultLimit, uiFile));
						return;
					}
					// After a successful upload, a new server file id that differs (ignoring case)
					// from the local one is written into the content and the attachments.
					boolean succ = uploadAttachment(info, sinfo.hasCompanyType(), fileId, type, path, result);
					if (!succ) {
						callback.onResult(new Pair<Integer, UIFileInfo>(resultUploadFailed, uiFile));
						return;
					}
					if (!StringUtils.equalsIgnoreCase(fileId, result.fileId)) {
						saveMediaAttachment(info, object, result.fileId, path);
					}
				}
			}
			callback.onResult(new Pair<Integer, UIFileInfo>(resultSuccess, uiFile));
		} catch (Exception e) {
			LogUtils.error(e.toString());
			callback.onResult(new Pair<Integer, UIFileInfo>(resultError, null));
		}
	}

	private void saveMediaAttachment(MessageInfo info, JSONObject object, String fileId, String path) {
		try {
			JSONObject node = null;
			// Types 1, 16, 3 and 18 save an attachment and rewrite the id in the content; for type
			// 1 this is the first text segment's img. Other types change nothing, and errors are
			// only logged.
			switch (object.getIntValue("msgType")) {
				case 1:
					saveAttachment(fileId, path, MsgSegmentBase.ContentType.IMAGE.getValue(), 2);
					node = object.getJSONArray("text").getJSONObject(0).getJSONObject("img");
					break;
				case 16:
					saveAttachment(fileId, path, MsgSegmentBase.ContentType.IMAGE.getValue(), 2);
					node = object.getJSONObject("img");
					break;
				case 3:
					saveAttachment(fileId, path, MsgSegmentBase.ContentType.FILE.getValue(), 2);
					node = object;
					break;
				case 18:
					node = object.getJSONObject("file");
					saveAttachment(fileId, path, MsgSegmentBase.ContentType.FILE.getValue(), 2);
					break;
				default:
					break;
			}
			if (node != null) {
				node.put("id", fileId);
				info.setContent(object.toJSONString());
			}
		} catch (Exception e) {
			LogUtils.error(e.toString());
		}
	}

	/**
	 * 撤回消息
	 * */
	@Override
	public void revokeMessage(final String session, final long msgid) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				Session sInfo = dataCenter.getSessionModel().getSession(session);
				// A recall result of 0 clears the local message, and if nothing comes back the
				// result becomes -1. Listeners get the result in every case.
				int ret = dataCenter.getDataManager().getMessageDao().recallMessage(sInfo.hasCompanyType(), session, msgid);
				MessageInfo info = null;
				if (ret == 0) {
					info = removeAndLoadMessage(session, msgid);
					if (info == null) {
						ret = -1;
					}
				}
				notifyRevocation(ret, info);
			}
		});
	}

	/**
	 * 处理已被撤回的消息
	 * */
	@Override
	public void onMessageRevoked(final String session, final long msgId) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				// Only a message that was found and cleared is announced, with result 0.
				MessageInfo info = removeAndLoadMessage(session, msgId);
				if (info != null) {
					notifyRevocation(0, info);
				}
			}
		});
	}

	private void notifyRevocation(int result, MessageInfo info) {
		NotificationCenter.post("NONOTIFICATION_REVOCATION_MESSAGE", result, info);
	}

	/**
	 * 将该消息从消息列表中删除并返回
	 * */
	private MessageInfo removeAndLoadMessage(final String session, final long msgId) {
		// Attachments and search entries are removed on this thread. The content clear runs on the
		// message DB executor, and this thread blocks on get until it returns the cleared message
		// or null.
		dataCenter.getAttachmentImpl().deleteMessageAttachments(session, msgId);
		ArrayList<Long> msgIds = new ArrayList<Long>();
		msgIds.add(msgId);
		dataCenter.getDataManager().deleteSearchMessages(session, msgIds);
		AsyncTask2 taskInfo = new AsyncTask2<>(new BackgroundJob() {
			@Override
			public Object call() throws Exception {
				return loadRevokedMessage();
			}

			public MessageInfo loadRevokedMessage() throws Exception {
				return dataCenter.getDataManager().getMessageDao().clearMessageContent(session, msgId);
			}
		});
		dataCenter.getDataManager().getMessageDbExecutor().submit(taskInfo);
		return (MessageInfo) taskInfo.get();
	}

	/**
	 * 加密文件并上传至七牛
	 * */
	private void uploadEncryptedFile(final MessageInfo info, final String token, final String returnUrl, final String fileId, String path, final ResultCallback<Pair<Integer, UIFileInfo>> callback) {
		// Works on a decrypted temp copy when one can be made, zips and encrypts it with a fresh
		// key into a temp file, and removes the decrypted copy before the upload.
		final String fileName = FileUtils.getFileName(path);
		String temp = FileUtils.decryptToDecryptionDir(path, fileId);
		String sourcePath = temp != null ? temp + "/" + fileId : path;
		String tmp = dataCenter.getDataManager().getPath(FileUtils.PathType.Tmp);
		FileUtils.ensureDirectory(tmp);
		final String filePath = AppCommonUtils.getAvailableFileName(tmp, fileId, 0);
		final String key = CipherHttp.EncryptKey();
		boolean isOk = CipherHttp.ZipAndEncryptFile(sourcePath, key, filePath);
		if (temp != null) {
			FileUtils.deleteFile(temp);
		}
		// A failed encryption answers resultError with null info and uploads nothing.
		if (!isOk) {
			callback.onResult(new Pair<Integer, UIFileInfo>(resultError, null));
			return;
		}

		dataCenter.getUploadModel().uploadFile(filePath, token, returnUrl, new com.qiniu.android.storage.UpCompletionHandler() {
			@Override
			public void complete(String uploadKey, com.qiniu.android.http.ResponseInfo responseInfo, org.json.JSONObject response) {
				// File info is built from the encrypted temp file. A good upload is recorded with
				// its key, and if recording fails the answer is not found, which
				// sendMessageWithSession reports to the retry thread. The temp file is deleted
				// after the callback returns.
				long fileSize = FileUtils.getFileLength(filePath);
				UIFileInfo fileInfo = new UIFileInfo();
				fileInfo.setSize((int) fileSize);
				fileInfo.setName(fileName);
				fileInfo.setFileId(fileId);
				fileInfo.setPath(filePath);
				fileInfo.setDownloaded(true);

				if (responseInfo.isOK()) {
					boolean isok = dataCenter.getUploadModel().recordUpload(fileId, fileSize, fileName, key);
					callback.onResult(new Pair<Integer, UIFileInfo>(isok ? resultSuccess : resultNotFound, fileInfo));
				} else {
					callback.onResult(new Pair<Integer, UIFileInfo>(resultUploadFailed, fileInfo));
				}
				FileUtils.deleteFile(filePath);
			}

		}, new com.qiniu.android.storage.UploadOptions(null, null, false, new com.qiniu.android.storage.UpProgressHandler() {

			@Override
			public void progress(String uploadKey, double percent) {
				// Only the percent from Qiniu (0..1) is reported, scaled to 0..100 and passed as
				// total sent over an expected total of 100.
				notifyUploadProgress(info, fileId, 100.0, 100.0, percent * 100.0, 100.0);
			}
		}, null));
	}

	@Override
	public void uploadImage(final String path, final boolean isOrig, final ResultCallback<Pair<String, Integer>> callback) {

		TaskExecutors.global().post(new Task() {

			@Override
			protected void run() throws Exception {
				// Non-original images use the resized copy's path. The state is computed on the
				// background thread and delivered on the main thread.
				String filePath = !isOrig ? ImageUtils.getResizedImagePath(path) : path;
				final Pair<String, Integer> state = queryFileState(filePath);
				TaskExecutors.mainThread().post(new Task() {

					@Override
					protected void run() throws Exception {
						callback.onResult(state);
					}
				});
			}
		});
	}

	/** 查询指定路径的文件发送状态;*/
	private Pair<String, Integer> queryFileState(final String path) {
		// A missing file gives (null, not found). Otherwise the id is looked up as a general file,
		// never as company. An existing file gives success, an over-limit file gives limit, and
		// anything else is uploaded, counting as success when the reply has a JSON body.
		if (!FileUtils.isFileExists(path)) {
			return new Pair<String, Integer>(null, resultNotFound);
		}
		String fileId = CipherHttp.FileId(path);

		FileCheckResult result = new FileCheckResult();
		searchFileOnServer(false, fileId, MsgSegmentBase.ContentType.FILE, result);
		if (result.exists) {
			return new Pair<String, Integer>(fileId, resultSuccess);
		} else if (result.exceeded) {
			return new Pair<String, Integer>(fileId, resultLimit);
		} else {
			boolean result2 = YDCipherHttp.uploadFile(new YDURL.UrlProvider() {

				@Override
				public String getUrl() {
					return AppCommonUtils.getUploadPath(false, MsgSegmentBase.ContentType.FILE);
				}
			}, path, new ResponseParser<Boolean>() {

				@Override
				public Boolean parseError(YDHttpResponse response) {
					return parseFailure(response);
				}

				public Boolean onSuccess(YDHttpResponse response) {
					return parseSuccess(response);
				}

				public Boolean parseSuccess(YDHttpResponse response) {
					return response != null && response.getJsonBody() != null;
				}

				public Boolean parseFailure(YDHttpResponse response) {
					return false;
				}
			}, new CipherHttpCallback[0]).booleanValue();
			return new Pair<String, Integer>(fileId, result2 ? resultSuccess : resultUploadFailed);
		}
	}

	private boolean uploadAttachment(final MessageInfo info, final boolean isCompany, final String fileId, final MsgSegmentBase.ContentType type, final String path, final FileCheckResult result) {
		// Audio uploads send no progress. Video needs its preview under the file id, in the
		// preview dir for user files and in the temp dir otherwise; without it the upload is not
		// tried, and a temp preview is deleted after the upload.
		boolean suc = false;
		YDURL.UrlProvider urlProvider = new YDURL.UrlProvider() {
			@Override
			public String getUrl() {
				return AppCommonUtils.getUploadPath(isCompany, type);
			}
		};
		CipherHttpCallback callback = null;

		if (!MsgSegmentBase.ContentType.AUDIO.equals(type)) {
			callback = new CipherHttpCallback() {

				@Override
				public void OnProgress(double bytesSent, double contentLength, double totalByteSent, double totalBytesExpectedToSend) {
					notifyUploadProgress(info, fileId, bytesSent, contentLength, totalByteSent, totalBytesExpectedToSend);
				}
			};
		}
		ResponseParser<Boolean> parser = new ResponseParser<Boolean>() {

			@Override
			public Boolean parseError(YDHttpResponse response) {
				return parseFailure(response);
			}

			public Boolean onSuccess(YDHttpResponse response) {
				return parseSuccess(response);
			}

			// On success, the attachment row takes the server's new file id and result.fileId is
			// set to it, so uploadMedia can rewrite the content.
			public Boolean parseSuccess(YDHttpResponse response) {
				boolean ret;
				if (response == null || response.getJsonBody() == null) {
					ret = false;
				} else {
					final String newFileId = response.getJsonBody().getString("fileId");
					Attachment attachment = dataCenter.getDataManager().getOrgInfoDao().getAttachment(fileId);
					attachment.setFileState(Attachment.AttachmentState.READY.getValue());
					attachment.setFileId(newFileId);
					result.fileId = newFileId;
					ret = AppModelManager.getAppModel().getAttachmentImpl().saveAttachment(attachment);
					if (!ret) {
						LogUtils.error("upload File failed on saving attachment");
					}

				}
				return ret;
			}

			public Boolean parseFailure(YDHttpResponse response) {
				int errCode = response.getErrorCode();
				switch (errCode) {
					// Error 1002 posts the server limit notice; every failure returns false.
					case 1002:
						NotificationCenter.post("SERVER_EXCEED_LIMIT");
						break;
					default:
						break;
				}
				return false;
			}
		};

		if (type.equals(MsgSegmentBase.ContentType.VIDEO)) {
			String filePath = null;
			if (FileUtils.isUserFile(path)) {
				filePath = FileUtils.getPath(FileUtils.PathType.VideoPreview) + "/" + fileId;
			} else {
				filePath = dataCenter.getDataManager().getPath(FileUtils.PathType.Tmp) + "/" + fileId;
			}

			if (!new File(filePath).exists()) {
				return suc;
			}
			suc = YDCipherHttp.uploadVideo(urlProvider, path, filePath, parser, callback).booleanValue();
			if (!FileUtils.isUserFile(filePath)) {
				FileUtils.deleteFile(filePath);
			}
		} else {
			suc = YDCipherHttp.uploadFile(urlProvider, path, parser, callback).booleanValue();
		}
		return suc;
	}

	/**
	 * Only the running total and the expected total are posted; every call here passes the file id
	 * as path.
	 */
	private void notifyUploadProgress(MessageInfo info, String path, double bytesSent, double contentLength, double totalByteSent, double totalBytesExpectedToSend) {
		NotificationCenter.post("UPLOAD_ATTACHMENT_PROGRESS", info, path, totalByteSent, totalBytesExpectedToSend);
	}

	/**
	 * 查找指定类型的文件是否存在于服务器中;
	 * */
	private boolean searchFileOnServer(boolean isCompany, final String fileId, MsgSegmentBase.ContentType type, final FileCheckResult result) {
		// The company flag chooses the company search URL over the per-type one. On success the
		// result fields are filled and an existing file's attachment is marked READY; failing to
		// save it gives false.
		JSONObject object = new JSONObject();
		object.put("fileId", fileId);
		final boolean boolResult = YDCipherHttp.post(isCompany ? YDURL.RCA.File.Search : AppCommonUtils.getSearchType(type), object.toJSONString(), new ResponseParser<Boolean>() {

			@Override
			public Boolean parseError(YDHttpResponse response) {
				return parseFailure(response);
			}

			public Boolean onSuccess(YDHttpResponse response) {
				return parseSuccess(response);
			}

			public Boolean parseSuccess(YDHttpResponse response) {
				boolean exist = response.getJsonBody().getBooleanValue("exist");
				result.exceeded = response.getJsonBody().getBooleanValue("exceed");
				result.exists = exist;
				result.fileId = fileId;
				if (exist) {
					Attachment attachment = dataCenter.getDataManager().getOrgInfoDao().getAttachment(fileId);
					attachment.setFileState(Attachment.AttachmentState.READY.getValue());
					if (!AppModelManager.getAppModel().getAttachmentImpl().saveAttachment(attachment)) {
						LogUtils.error("searchFile encounter error :saveOrUpdate attachment failed");
						return false;
					}
				}
				return true;
			}

			public Boolean parseFailure(YDHttpResponse response) {
				return false;
			}
		}).booleanValue();
		return boolResult;
	}

	private boolean postMessage(final MessageInfo message, int msgType, String requestId) {
		// Request body is {req: {sessionId, content, receipt?}, deviceId}. Messages for which
		// isSystemMessage holds carry a receipt map listing each member except this user as false.
		JSONObject object = new JSONObject();
		object.put("sessionId", message.getSessionId());
		object.put("content", message.getContent());
		if (message.isSystemMessage()) {
			Session info = dataCenter.getSessionModel().getSession(message.getSessionId());
			JSONObject jsonObject = buildReceiptStatus(info != null ? info.getMemberIds() : null);
			if (jsonObject != null) {
				message.setExtraJson(jsonObject);
				object.put("receipt", message.getExtraJson());
			} else {
				LogUtils.error("send receipt msg, but receiptJson is null");
			}
		}
		JSONObject mainJson = new JSONObject();
		mainJson.put("req", object);
		mainJson.put("deviceId", new ApiClientImpl().DeviceId());
		YDURL.UrlProvider sendProvider = null;
		// Endpoint choice: type 10 uses SendAt, types 15, 16 and 18 use SendApp, and others use
		// the company or normal send URL by session type, which needs the session to be known.
		if (msgType == 10) {
			sendProvider = YDURL.Message.SendAt;
		} else if (msgType != 15 && msgType != 16 && msgType != 18) {
			sendProvider = dataCenter.getSessionModel().getSession(message.getSessionId()).hasCompanyType() ? YDURL.RCA.MessageSend : YDURL.Message.Send;
		} else {
			sendProvider = YDURL.Message.SendApp;
		}
		Boolean succ = YDCipherHttp.postWithRequestId(sendProvider, mainJson.toJSONString(), requestId, new ResponseParser<Boolean>() {

			@Override
			public Boolean parseError(YDHttpResponse response) {
				return parseFailure(response);
			}

			public Boolean onSuccess(YDHttpResponse response) {
				return parseSuccess(response);
			}

			// The server's send time and message id replace the local ones, and a returned version
			// is pushed to the session model. Parse errors are logged and the message still counts
			// as sent.
			public Boolean parseSuccess(YDHttpResponse response) {
				try {
					JSONObject j = response.getJsonBody().getJSONObject("result");
					message.setSendTime(j.getLong("timex").longValue());
					message.setMsgId(j.getLong("msgId").longValue());
					if (j.containsKey("version")) {
						int version = j.getInteger("version");
						PushSessionInfo info = new PushSessionInfo(message.getSessionId(), version);
						dataCenter.getSessionModel().onSessionPush(info);
					}
				} catch (Exception e) {
					LogUtils.logException(e);
				}
				return true;
			}

			public Boolean parseFailure(YDHttpResponse response) {
				if (LogUtils.debugEnabled) {
					LogUtils.error("send msg failure:" + JSON.toJSONString(response));
				}
				// A status-code error with JSON code 1007 reloads the app session; the send still
				// fails.
				if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorString2())
						&& response.getResponseJsonStatusCode() == 1007) {
					dataCenter.getSessionModel().loadAppSession(message.getSessionId(), null);
				}

				return false;
			}
		});
		return succ.booleanValue();
	}

	private JSONObject buildReceiptStatus(List<Long> ids) {
		// Null or empty ids give null. Example: members 1, 2 and 3, with this user 2 and user 3
		// deleted, give {"1": false}. Users not in the loaded list count as not deleted.
		if (ids == null || ids.size() == 0) {
			return null;
		}
		JSONObject mainJson = null;
		List<UserInfo> list = dataCenter.getOrgModel().getUsers(ids);
		mainJson = new JSONObject();
		boolean isDeleted = false;
		for (Long id : ids) {
			if (id.longValue() == dataCenter.getAccountInfo().getUid()) {
				continue;
			}
			isDeleted = false;
			for (UserInfo info : list) {
				if (id.longValue() == info.getGid()) {
					isDeleted = info.isDeleted();
					break;
				}
			}
			if (!isDeleted) {
				mainJson.put("" + id, false);
			}
		}

		return mainJson;
	}

	private Pair<Integer, Pair<List<String>, List<String>>> sendSmsRequest(final MessageInfo message, JSONObject json, String uuid, List<String> mobiles) {

		JSONObject object = new JSONObject();
		object.put("content", message.getContent());

		JSONObject mainJson = new JSONObject();
		mainJson.put("req", object);

		YDURL.Message sendProvider = YDURL.Message.SendSms;

		object.put("mobiles", mobiles);
		// The request id is the fresh UUID from sendSmsMessage. Success gives 0 with the success
		// and failed mobile lists, or 0 with null lists if the reply could not be read. Failure
		// gives the JSON status code for status errors and -1 otherwise.
		Pair<Integer, Pair<List<String>, List<String>>> succ = YDCipherHttp.postWithRequestId(sendProvider, mainJson.toJSONString(), uuid, new ResponseParser<Pair<Integer, Pair<List<String>, List<String>>>>() {

			@Override
			public Pair<Integer, Pair<List<String>, List<String>>> parseError(YDHttpResponse response) {
				return parseFailure(response);
			}

			public Pair<Integer, Pair<List<String>, List<String>>> onSuccess(YDHttpResponse response) {
				return parseSuccess(response);
			}

			public Pair<Integer, Pair<List<String>, List<String>>> parseSuccess(YDHttpResponse response) {
				Pair<Integer, Pair<List<String>, List<String>>> pair = null;
				try {
					JSONObject j = response.getJsonBody().getJSONObject("result");
					message.setSendTime(j.getLong("timex").longValue());
					message.setMsgId(j.getLong("msgId").longValue());

					List<String> successMobiles = parseMobiles(j.getJSONObject("success"));
					List<String> failedMobiles = parseMobiles(j.getJSONObject("fail"));
					pair = new Pair<Integer, Pair<List<String>, List<String>>>(0, new Pair<List<String>, List<String>>(successMobiles, failedMobiles));
				} catch (Exception e) {
					LogUtils.logException(e);
					pair = new Pair<Integer, Pair<List<String>, List<String>>>(0, null);
				}
				return pair;
			}

			public Pair<Integer, Pair<List<String>, List<String>>> parseFailure(YDHttpResponse response) {
				if (LogUtils.debugEnabled) {
					LogUtils.error("send sms failure:" + JSON.toJSONString(response));
				}
				int errcode = -1;
				if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorString2())) {
					errcode = response.getResponseJsonStatusCode();
				}
				return new Pair<Integer, Pair<List<String>, List<String>>>(errcode, null);
			}
		});
		return succ;
	}

	private List<String> parseMobiles(JSONObject object) {
		// A missing object or mobiles array gives an empty list.
		List<String> list = new ArrayList<String>();
		if (object != null) {
			JSONArray array = object.getJSONArray("mobiles");
			if (array != null) {
				list = array.toJavaList(String.class);
			}
		}
		return list;
	}

	@Override
	public boolean isMessageRead(String sessionId, long msgId) {
		// The fetched state is written back as 2 when read and 0 when not.
		boolean read = dataCenter.getDataManager().getMessageDao().fetchMessageState(sessionId, msgId);
		dataCenter.getDataManager().updateMessageState(sessionId, msgId, read ? 2 : 0);
		return read;
	}

	private List<Boolean> applyMessageFlagsSync(String sessionId, List<Long> msgIds) {
		// Results are matched to msgIds by index, and each is written back as 2 or 0.
		List<Boolean> result = dataCenter.getDataManager().getMessageDao().fetchMessageStates(sessionId, msgIds);
		for (int i = 0; i < result.size(); ++i) {
			dataCenter.getDataManager().updateMessageState(sessionId, msgIds.get(i).longValue(), result.get(i).booleanValue() ? 2 : 0);
		}
		return result;
	}

	@Override
	protected void onReadReceipt(final MsgReadInfo readInfo) {
		TaskExecutors.global().post(new Task() {
			@Override
			public void run() throws Exception {
				// The last read id only moves forward. The session's at records are cleared, and
				// listeners and the event notifier hear of it only after the session saves.
				Session sInfo = dataCenter.getDataManager().getSessionDao().getSession(readInfo.getSessionId(), true);
				if (sInfo != null && sInfo.getLastReadMsgId() < readInfo.getMsgId()) {
					sInfo.setLastReadMsgId(readInfo.getMsgId());
					dataCenter.getDataManager().getMessageDao().clearAtMsgIds(sInfo.getSessionId());
					if (dataCenter.getDataManager().saveSessionSync(sInfo)) {
						NotificationCenter.post("kSessionRead", readInfo.getSessionId());
						EventNotifier notifier = AppContext.instance.getEventNotifier();
						if (notifier != null) {
							notifier.onSessionCancelled(readInfo.getSessionId());
						}
					}
				}
			}
		});
	}

	private void notifyMessageChanged(MessageInfo msg) {
		// Listeners get a clone, so later changes to msg do not reach them; if cloning fails they
		// get null.
		MessageInfo info = null;
		try {
			info = (MessageInfo) msg.clone();
		} catch (CloneNotSupportedException e1) {
			LogUtils.logException(e1);
		}
		NotificationCenter.post("RECEIVE_NEW_MSG", info, false);
	}

	public static String buildTaskKey(String sId, long messageId) {
		// Example: ("s1", 5) gives "MsgTask:SessionId:s1MessageId:5". resendMessageInternal
		// refuses to start while a task with this key exists.
		return String.format("MsgTask:SessionId:%sMessageId:%d", sId, messageId);
	}

	private boolean isPending(long messageId) {
		return pendingMessageIds.contains(messageId);
	}

	@Override
	public MessageInfo findMessage(String session, long msgId) {
		// Positive ids are looked up as stored messages; 0 and negative ids are looked up as temp
		// messages.
		return msgId > 0L ? dataCenter.getDataManager().getMessageDao().getMessage(session, msgId) : dataCenter.getDataManager().getMessageDao().findTempMessage(session, msgId);
	}

	public static class FileCheckResult {
		/**
		 * Filled by searchFileOnServer and uploadAttachment: whether the server has the file,
		 * whether a limit was exceeded, and the id the server holds it under.
		 */
		boolean exists;
		boolean exceeded;
		String fileId;
	}

	@Override
	public HashMap<String, Pair<List<Long>, List<Long>>> getUnreadIndex() {
		return dataCenter.getDataManager().getMessageDao().loadAtMsgCache();
	}

	@Override
	public void loadReceipt(final String session, final long msgId, final ResultCallback<ReceiptInfo> callback) {
		TaskExecutors.global().post(new Task() {
			@Override
			protected void run() throws Exception {
				// The callback may be called twice on this background thread: first with the local
				// receipt, possibly null, then with the server's receipt if one came back, after
				// saving it.
				ReceiptInfo info = dataCenter.getDataManager().getMessageDao().findReceipt(session, msgId);
				if (callback != null) {
					callback.onResult(info);
				}
				ReceiptInfo diff = dataCenter.getDataManager().getMessageDao().fetchReceiptStatus(session, msgId);
				if (diff != null) {
					dataCenter.getDataManager().saveReceipt(diff);
					if (callback != null) {
						callback.onResult(diff);
					}
				}
			}
		});
	}

	@Override
	public void markReceiptsRead(final String session, final List<Long> msgs, final ResultCallback<Boolean> callback) {
		TaskExecutors.global().post(new Task() {

			@Override
			protected void run() throws Exception {
				// Nothing happens when the receipt query returns null. Local receipts are
				// overwritten with a map holding only this user as true. The callback fires on the
				// main thread before the server request is sent from this thread.
				List<ReceiptInfo> list = dataCenter.getDataManager().getMessageDao().queryReceipts(session, msgs);
				if (list != null) {
					final String requestId = UUID.randomUUID().toString();
					JSONObject json = new JSONObject();
					json.put("sessionId", session);
					json.put("msgIds", msgs);
					final String jsonString = json.toJSONString();
					// The request is stored before it is sent so that retryReceiptRequests can retry it;
					// it is removed only once the send succeeds.
					saveReceiptRequest(requestId, jsonString);
					JSONObject myReceipt = new JSONObject();
					myReceipt.put("" + dataCenter.getAccountInfo().getUid(), true);
					final String myReceiptJson = myReceipt.toJSONString();

					for (ReceiptInfo info : list) {
						info.setReceipt(myReceiptJson);
					}
					dataCenter.getDataManager().saveReceipts(list);
					TaskExecutors.mainThread().post(new Task() {

						@Override
						protected void run() throws Exception {
							if (callback != null) {
								callback.onResult(true);
							}
						}
					});
					retryReceiptRequest(requestId, jsonString);
				}
			}
		});
	}

	private void saveReceiptRequest(String requestId, String json) {
		// Stored under the name receipt_req, keyed by request id, and written on the other DB
		// executor.
		final KeyValueInfo info = new KeyValueInfo();
		info.setName("receipt_req");
		info.setKey(requestId);
		info.setValue(json);
		dataCenter.getDataManager().getOtherDbExecutor().post(new Task() {

			@Override
			protected void run() throws Exception {
				dataCenter.getDataManager().getAttachmentDatabase().saveKvInfo(info);
			}
		});
	}

	private void deleteReceiptRequest(final String requestId) {
		dataCenter.getDataManager().getOtherDbExecutor().post(new Task() {

			@Override
			protected void run() throws Exception {
				dataCenter.getDataManager().getAttachmentDatabase().deleteByNameAndKey("receipt_req", requestId);
			}
		});
	}

	private void retryReceiptRequest(String requestId, String json) {
		// The stored request is dropped only when the server call returns true; otherwise it waits
		// for retryReceiptRequests.
		if (dataCenter.getDataManager().getMessageDao().setReceipts(json)) {
			deleteReceiptRequest(requestId);
		}
	}

	@Override
	protected void retryReceiptRequests() {
		dataCenter.getDataManager().getOtherDbExecutor().post(new Task() {

			@Override
			protected void run() throws Exception {
				// Retries every stored receipt request in the order the store returns them.
				List<KeyValueInfo> list = dataCenter.getDataManager().getAttachmentDatabase().findAllByName("receipt_req");
				if (list != null) {
					for (KeyValueInfo item : list) {
						retryReceiptRequest(item.getKey(), item.getValue());
					}
				}
			}
		});
	}

	@Override
	public void saveReadReceipt(final long version, final String session, final long msgId, final long uid) {
		dataCenter.getDataManager().getOtherDbExecutor().post(new Task() {

			@Override
			protected void run() throws Exception {
				// Merges this uid as true into the message's receipt, creating the receipt if
				// needed. Only a successful save moves the receipt event cursor to version and
				// posts the size of the second list from MessageUtils.splitByFlag.
				ReceiptInfo info = dataCenter.getDataManager().getMessageDao().findReceipt(session, msgId);
				if (info == null) {
					info = new ReceiptInfo();
					info.setSessionId(session);
					info.setMsgId(msgId);
				}
				JSONObject json = JSON.parseObject(info.getReceipt());
				if (json == null) {
					json = new JSONObject();
				}
				json.put("" + uid, true);
				info.setReceipt(json.toJSONString());
				if (dataCenter.getDataManager().saveReceipt(info)) {
					dataCenter.getDataManager().getStorage().setMaxReceiptEventId(version);
					NotificationCenter.post("NOTIFICATION_READ_RECEIPT", session, msgId, ((List) MessageUtils.splitByFlag(json).second).size());
				}
			}
		});
	}

	@Override
	public void fetchNewReceipts() {
		dataCenter.getDataManager().getOtherDbExecutor().post(new Task() {

			@Override
			protected void run() throws Exception {
				// The cursor advances to the server's version only when the fetched receipts save,
				// so a failed save fetches them again next time.
				long version = dataCenter.getDataManager().getStorage().getMaxReceiptEventId();
				Pair<Long, List<ReceiptInfo>> result = dataCenter.getDataManager().getMessageDao().fetchNewReceipts(version);
				if (result != null) {
					if (LogUtils.debugEnabled) {
						LogUtils.debug("RECEIPT read:" + version + "," + result.first + "," + result.second.size());
					}
					if (dataCenter.getDataManager().saveReceipts(result.second)) {
						dataCenter.getDataManager().getStorage().setMaxReceiptEventId(result.first.longValue());
					}
				}
			}
		});
	}
}
