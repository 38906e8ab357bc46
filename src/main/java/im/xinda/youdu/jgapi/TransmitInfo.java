/*
 * Holds a byte array and an int type without copying the array. toString concatenates the array
 * object itself, which prints its type and identity hash, not its bytes.
 */
package im.xinda.youdu.jgapi;

public final class TransmitInfo
{
	final byte[] mContent;
	final int mDataType;

	public TransmitInfo(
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

	@Override
	public String toString()
	{
		return "TransmitInfo"
			+ "{" + "mContent=" + mContent
			+ ",mDataType="+mDataType
			+ "}";
	}
}
