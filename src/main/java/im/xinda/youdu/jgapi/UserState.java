/*
 * Immutable pair of a long mGid and an int mState, with getters and a toString that prints both.
 */
package im.xinda.youdu.jgapi;

public final class UserState
{
	final long mGid;
	final int mState;

	public UserState(
			long gid
		, int state)
	{
		this.mGid = gid;
		this.mState = state;
	}

	public long getGid()
	{
		return mGid;
	}

	public int getState()
	{
		return mState;
	}

	@Override
	public String toString()
	{
		return "UserState"
			+ "{" + "mGid=" + mGid
			+ ",mState="+mState
			+ "}";
	}
}
