/*
 * Maps one row of the t_avatar_info table, keyed by avatarKey, through the xutils annotations. It
 * also has two static string helpers that never touch the instance fields.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;
import im.xinda.youdu.utils.AppCommonUtils;

@Table(name="t_avatar_info")
public class AvatarInfo {
	/**
	 * avatarKey is the primary key column, and each other field maps to the column of the same
	 * name.
	 */
	@Id(column = "avatarKey")
	private String avatarKey;
	@Column(column="updateTime")
	private long updateTime;
	@Column(column="type")
	private int type;
	@Column(column="fileId")
	private String fileId;
	@Column(column="theNewFileId")
	private String theNewFileId;

	public String getAvatarKey() {
		return avatarKey;
	}

	public void setAvatarKey(String avatarKey) {
		this.avatarKey = avatarKey;
	}

	public static boolean isNotBlank(String value) {
		return !AppCommonUtils.isDigitsOnly(value);
	}

	public static long parseLongOrZero(String longString) {
		// value starts at 0, so any parse failure returns 0, including a null or non-numeric
		// input: "123" gives 123 and "12a" gives 0.
		long value = 0;
		try {
			value = Long.parseLong(longString);
		} catch (Exception e) {

		}
		return value;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	
	public String getTheNewFileId() {
		return theNewFileId;
	}
	
	public void setTheNewFileId(String theNewFileId) {
		this.theNewFileId = theNewFileId;
	}
}
