/*
 * Serializable upload setting holding an on/off flag, a size limit and a tip text.
 */
package im.xinda.youdu.item;

import java.io.Serializable;

public class UploadCfg implements Serializable {
	private boolean enable;
	// size limit in megabytes
	private long value;
	private String tip;
	public boolean isEnable() {
		return enable;
	}
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	/**
	 * Turns stored megabytes into bytes, for example 10 gives 10485760.
	 */
	public long getValue() {
		return value * 1024 * 1024;
	}
	public void setValue(long value) {
		this.value = value;
	}
	public String getTip() {
		return tip;
	}
	public void setTip(String tip) {
		this.tip = tip;
	}
	
}
