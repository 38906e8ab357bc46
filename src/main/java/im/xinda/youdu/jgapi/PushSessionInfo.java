/*
 * Same shape as PushMsgInfo without the message id: an immutable session id string and an int
 * mSessionVer, with getters and a toString that lists both.
 */
package im.xinda.youdu.jgapi;

public final class PushSessionInfo
{
	final String mSessionId;
	final int mSessionVer;

	public PushSessionInfo(
			String sessionId
		, int sessionVer)
	{
		this.mSessionId = sessionId;
		this.mSessionVer = sessionVer;
	}

	public String getSessionId()
	{
		return mSessionId;
	}

	public int getSessionVer()
	{
		return mSessionVer;
	}

	@Override
	public String toString()
	{
		return "PushSessionInfo"
			+ "{" + "mSessionId=" + mSessionId
			+ ",mSessionVer="+mSessionVer
			+ "}";
	}
}
