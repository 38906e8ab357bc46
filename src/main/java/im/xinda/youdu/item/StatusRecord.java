/*
 * Holds a status item whose id, title, body and level come from the constructor; tag and flag are
 * set afterwards.
 */
package im.xinda.youdu.item;

public class StatusRecord {

	private String tag;
	private String title;
	private String body;
	private int level;
	private int id;
	private int flag;

	public StatusRecord(int id, String title, String body, int level) {
		this.id = id;
		this.title = title;
		this.body = body;
		this.level = level;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	/**
	 * True only when flag is exactly 1; the default 0 reads as false.
	 */
	public boolean isFlagged() {
		return flag == 1;
	}

	public int getLevel() {
		return level;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

}
