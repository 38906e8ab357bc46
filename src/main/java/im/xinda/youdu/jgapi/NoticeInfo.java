/*
 * Pairs a byte array with an int type. The array reference is stored and returned as given,
 * without copying, so changes made through either side are visible to both.
 */
package im.xinda.youdu.jgapi;

public final class NoticeInfo
{
	final byte[] mContent;
	final int mDataType;

	public NoticeInfo(
			byte[] content
		, int dataType)
	{
		this.mContent = content;
		this.mDataType = dataType;
	}

	public byte[] getContent()
	{
		return mContent;
	}

	public int getDataType()
	{
		return mDataType;
	}
}
