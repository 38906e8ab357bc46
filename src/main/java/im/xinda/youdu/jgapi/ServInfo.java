/*
 * Immutable value of an int mBuin, a name, an address string and an int port, set once by the
 * constructor. Getters expose them, and toString prints all four.
 */
package im.xinda.youdu.jgapi;

public final class ServInfo
{
	final int mBuin;
	final String mName;
	final String mAddr;
	final int mPort;

	public ServInfo(
			int buin
		, String name
		, String addr
		, int port)
	{
		this.mBuin = buin;
		this.mName = name;
		this.mAddr = addr;
		this.mPort = port;
	}

	public int getBuin()
	{
		return mBuin;
	}

	public String getName()
	{
		return mName;
	}

	public String getAddr()
	{
		return mAddr;
	}

	public int getPort()
	{
		return mPort;
	}

	@Override
	public String toString()
	{
		return "ServInfo"
			+ "{" + "mBuin=" + mBuin
			+ ",mName="+mName
			+ ",mAddr=" + mAddr
			+ ",mPort=" + mPort
			+ "}";
	}
}
