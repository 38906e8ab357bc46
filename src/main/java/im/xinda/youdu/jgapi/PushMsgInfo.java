/*
 * Immutable value of a session id string, an int mSessionVer and a long message id, fixed at
 * construction and exposed through getters. toString prints all three.
 */
package im.xinda.youdu.jgapi;

public final class PushMsgInfo
{
	final String mSessionId;
	final int mSessionVer;
	final long mMsgId;

	public PushMsgInfo(
			String sessionId
		, int sessionVer
		, long msgId)
	{
		this.mSessionId = sessionId;
		this.mSessionVer = sessionVer;
		this.mMsgId = msgId;
	}

	public String getSessionId()
	{
		return mSessionId;
	}

	public int getSessionVer()
	{
		return mSessionVer;
	}

	public long getMsgId()
	{
		return mMsgId;
	}

	@Override
	public String toString()
	{
		return "PushMsgInfo"
			+ "{" + "mSessionId=" + mSessionId
			+ ",mSessionVer="+mSessionVer
			+ ",mMsgId=" + mMsgId
			+ "}";
	}
}
