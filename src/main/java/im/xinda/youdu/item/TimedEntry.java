/*
 * Holds a user entry with name, avatar, rank and a time. compareTo sorts newest first, and
 * currentUser is set when the user id matches this device's id.
 */
package im.xinda.youdu.item;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.lib.utils.DeviceUtils;

public class TimedEntry implements Comparable {
	private String userId;
	private String name;
	private String avatar;
	private long timestamp;
	private int rank;
	private boolean currentUser;

	/**
	 * Casts its argument, so comparing with anything but a TimedEntry throws ClassCastException.
	 */
	@Override
	public int compareTo(Object entry) {
		return compareTimestamp((TimedEntry) entry);
	}

	public boolean isCurrentUser() {
		return currentUser;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * userId must not be null, since equals is called on it.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
		if (userId.equals(DeviceUtils.getDeviceId(AppContext.instance.getContext()))) {
			currentUser = true;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Takes seconds and stores milliseconds: 5 becomes 5000.
	 */
	public void setTimestamp(long seconds) {
		timestamp = seconds * 1000;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	/**
	 * Returns 1 when this entry is older, so larger timestamps come first and equal times compare
	 * as 0.
	 */
	public int compareTimestamp(TimedEntry entry) {
		return timestamp < entry.getTimestamp() ? 1 : (timestamp > entry.getTimestamp() ? -1 : 0);
	}

}
