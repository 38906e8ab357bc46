/*
 * Maps one row of the members table, pairing a session id with a member gid.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;

@Table(name = "members")
public class SessionMember {
	@Id(column = "id")
	private int id;
	@Column(column = "sessionId")
	private String sessionId;
	@Column(column = "gid")
	private long gid;

	public SessionMember() {

	}

	/**
	 * Leaves id at 0 and fills only the session and gid columns.
	 */
	public SessionMember(String sessionId, long gid) {
		this.sessionId = sessionId;
		this.gid = gid;
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getGid() {
		return gid;
	}
	
	@Override
	public String toString() {
		return "id:" + id + ",sessionId:" + sessionId + ",gid:" + gid;
	}

}
