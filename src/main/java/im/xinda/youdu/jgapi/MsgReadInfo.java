/*
 * Immutable holder for a session id string and the two longs mMsgId and mTimex, all set once in
 * the constructor. toString prints all three.
 */
package im.xinda.youdu.jgapi;

public final class MsgReadInfo
{
	final String mSessionId;
	final long mMsgId;
	final long mTimex;

	public MsgReadInfo(
			String sessionId
		, long msgId
		, long timex)
	{
		this.mSessionId = sessionId;
		this.mMsgId = msgId;
		this.mTimex = timex;
	}

	public String getSessionId()
	{
		return mSessionId;
	}

	public long getMsgId()
	{
		return mMsgId;
	}

	public long getTimex()
	{
		return mTimex;
	}

	@Override
	public String toString()
	{
		return "MsgReadInfo"
			+ "{" + "mSessionId=" + mSessionId
			+ ",mMsgId="+mMsgId
			+ ",mTimex=" + mTimex
			+ "}";
	}
}
