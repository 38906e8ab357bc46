/*
 * Represents one row of the msgindex table. The row links a key string to a message by session id,
 * message id, sender and time, plus a collect time. The class also carries an in-memory range pair
 * and a case-insensitive search within the key.
 */
package im.xinda.youdu.datastructure.tables;

import android.util.Pair;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;

@Table(name = "msgindex")
public class MessageIndex {
	@Id(column = "id")
	private long id;
	@Column(column = "sessionId")
	private String sessionId;
	@Column(column = "msgId")
	private long msgId;
	@Column(column = "collectTime")
	private long collectTime;
	@Column(column = "key")
	private String key;
	@Column(column = "time")
	private long time;
	@Column(column = "sender")
	private long sender;
	/**
	 * This is the only field without a column annotation, and it is just set and read through
	 * setRange and getRange.
	 */
	private Pair<Integer, Integer> range;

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

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getSender() {
		return sender;
	}

	public void setSender(long sender) {
		this.sender = sender;
	}

	public long getCollectTime() {
		return collectTime;
	}

	public void setCollectTime(long collectTime) {
		this.collectTime = collectTime;
	}

	@Override
	public String toString() {
		// collectTime and range are left out of this text.
		return "id:" + id + ",sessionId:" + sessionId + ",msgId:" + msgId
				+ ",key:" + key + ",sender:" + sender + ",time:" + time;
	}

	public void setRange(Pair<Integer, Integer> range) {
		this.range = range;
	}

	public Pair<Integer, Integer> getRange() {
		return range;
	}

	public int indexOfKeyIgnoreCase(String find) {
		// Lower-cases both strings and returns where the match starts, or -1 if there is none. For
		// example, key "HelloWorld" with find "world" gives 5. Both key and find must be non-null.
		return key.toLowerCase().indexOf(find.toLowerCase());
	}

}
