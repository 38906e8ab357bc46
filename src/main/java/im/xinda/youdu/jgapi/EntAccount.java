/*
 * Immutable record of five values passed to the constructor and read back through getters.
 * toString lists all five fields in declaration order for logging.
 */
package im.xinda.youdu.jgapi;

public final class EntAccount
{
	/**
	 * The fields are package-private, so classes in this package can read them without the
	 * getters.
	 */
	final int mBuin;
	final String mEntName;
	final long mGid;
	final String mAccount;
	final String mName;

	public EntAccount(
			int buin
		, String entName
		, long gid
		, String account
		, String name)
	{
		this.mBuin = buin;
		this.mEntName = entName;
		this.mGid = gid;
		this.mAccount = account;
		this.mName = name;
	}

	public int getBuin()
	{
		return mBuin;
	}

	public String getEntName()
	{
		return mEntName;
	}

	public long getGid()
	{
		return mGid;
	}

	public String getAccount()
	{
		return mAccount;
	}

	public String getName()
	{
		return mName;
	}

	@Override
	public String toString()
	{
		return "EntAccount"
			+ "{" + "mBuin=" + mBuin
			+ ",mEntName="+mEntName
			+ ",mGid=" + mGid
			+ ",mAccount=" + mAccount
			+ ",mName=" + mName
			+ "}";
	}
}
