package im.xinda.youdu.item;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Session;

import java.util.List;

/**
 * Holder for one batch of messages and sessions along with their total and count values; each
 * field is stored exactly as it was set, and the lists may be null until their setters have been
 * called.
 */
public class MessageBatch {
	private List<MessageInfo> messages;
	private List<Session> items;
	private int total;
	private int count;

	public List<MessageInfo> getMessages() {
		return messages;
	}

	public void setMessages(List<MessageInfo> messages) {
		this.messages = messages;
	}

	public List<Session> getItems() {
		return items;
	}

	public void setItems(List<Session> items) {
		this.items = items;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	//---------------- names the session list uses ----------------
	// As the session model fills it: total is the phase (4 for the early count-only batch, 1 for
	// the full one), count the number of sessions and items the sessions.

	public int getType() {
		return total;
	}

	public int getPatch() {
		return count;
	}

	public List<Session> getSessions() {
		return items;
	}
}
