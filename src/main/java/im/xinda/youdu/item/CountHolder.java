package im.xinda.youdu.item;

/**
 * getCount turns an unset count into 0, but total and lastTime may be null.
 */
public class CountHolder {
	private Integer count;
	private Integer total;
	private Long lastTime;

	public Integer getCount() {
		return count == null ? 0 : count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public Long getLastTime() {
		return lastTime;
	}

	public void setLastTime(Long lastTime) {
		this.lastTime = lastTime;
	}

	//---------------- names the notification service uses ----------------
	// lastTime holds the id of the first message counted, total the notification's id.

	public Long getBaseMsgId() {
		return lastTime;
	}

	public void setBaseMsgId(Long baseMsgId) {
		this.lastTime = baseMsgId;
	}

	public Integer getNotificationId() {
		return total;
	}

	public void setNotificationId(Integer notificationId) {
		this.total = notificationId;
	}
}
