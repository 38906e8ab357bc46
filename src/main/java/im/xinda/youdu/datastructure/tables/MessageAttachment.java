/*
 * Describes one file attached to a message as a row of t_msg_attachment. The row holds the session
 * and message ids, the sender, the file id and display name, and media details such as width,
 * height, file length, voice duration and a GIF flag. It is a plain data holder: every setter only
 * assigns, with no checks and no derived values.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;

@Table(name = "t_msg_attachment")
public class MessageAttachment {
	/**
	 * Primary key of the row. There is no setter, so callers only read it through getId.
	 */
	@Id(column = "id")
	private long id;
	/**
	 * The session id and the message id are kept here as separate columns. LocalMessage instead
	 * joins the two into a single string key.
	 */
	@Column(column = "sessionId")
	private String sessionId;
	@Column(column = "msgId")
	private long msgId;
	@Column(column = "senderId")
	private long senderId;
	@Column(column = "fileId")
	private String fileId;
	@Column(column = "msgTime")
	private long msgTime;
	@Column(column = "fileType")
	private int fileType;
	@Column(column = "displayName")
	private String displayName;
	/**
	 * width, height, fileLength and voiceDuration stay 0, and isGif stays false, until a setter
	 * assigns them.
	 */
	@Column(column = "width")
	private int width;
	@Column(column = "height")
	private int height;
	@Column(column = "fileLength")
	private long fileLength;
	@Column(column = "voiceDuration")
	private int voiceDuration;
	@Column(column = "isGif")
	private boolean isGif;
	
	
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public void setSenderId(long senderId) {
		this.senderId = senderId;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public void setVoiceDuration(int voiceDuration) {
		this.voiceDuration = voiceDuration;
	}

	public long getId() {
		return id;
	}

	public boolean isGif() {
		return isGif;
	}

	public void setGif(boolean isGif) {
		this.isGif = isGif;
	}
	
	
}
