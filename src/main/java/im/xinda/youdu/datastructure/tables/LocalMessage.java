/*
 * Stores a MessageInfo in t_local_msg by packing its session id and message id into one string
 * key, sessionId + "://" + gid. The key is unpacked again when the row is turned back into a
 * MessageInfo. The MessageInfo constructor and toMessageInfo are the two directions of this
 * conversion, and both go through makeId's format.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;

@Table(name = "t_local_msg")
public class LocalMessage {
	@Id(column = "id")
	private String id;
	@Column(column = "sender")
	private long sender;
	@Column(column = "content")
	private String content;
	@Column(column = "sendTime")
	private long sendTime;
	@Column(column = "type")
	private int type;

	public LocalMessage() {
	}

	public LocalMessage(MessageInfo msg) {
		setContent(msg.getContent());
		setSender(msg.getSender());
		setSendTime(msg.getSendTime());
		setType(msg.getType());
		setIdFromSessionAndGid(msg.getSessionId(), msg.getMsgId());
	}

	public MessageInfo toMessageInfo() {
		MessageInfo msg = new MessageInfo();
		msg.setContent(content);
		msg.setType(type);
		msg.setSessionId(getSessionId());
		msg.setMsgId(getGid());
		msg.setSendTime(sendTime);
		msg.setSender(sender);
		// The temp id gets the same message id, so a restored message carries its gid in both
		// fields.
		msg.setTempId(msg.getMsgId());
		return msg;
	}

	public static String makeId(String sessionId, long gid) {
		return sessionId + "://" + gid;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIdFromSessionAndGid(String sessionId, long gid) {
		setId(makeId(sessionId, gid));
	}

	public String getSessionId() {
		int p = id.indexOf("://");
		return p == -1 ? null : id.substring(0, p);
	}

	public void setSender(long sender) {
		this.sender = sender;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * 获取gid
	 * 
	 * @return 如果有gid，返回gid，否则返回null
	 */
	public Long getGid() {
		Long gid = null;
		int p = id.indexOf("://");
		if (p != -1) {
			String gidString = id.substring(p +"://".length(), id.length());
			try {
				gid = Long.parseLong(gidString);
			} catch (Exception e) {
			}
		}
		return gid;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public void setType(int type) {
		this.type = type;
	}
}
