/*
 * A setting with a tip text, a three-way onOff state and an integer limit in megabytes.
 */
package im.xinda.youdu.item;

import java.io.Serializable;

public class CommonConfig implements Serializable {
    private String tip;

    private int onOff;

    private int value;	//以字节MB为单位

    /**
     * onOff of -1 means hidden and 1 means enabled; any other value, such as 0, is neither.
     */
    public boolean isHide() {
        return onOff == -1;
    }

    public boolean isEnable() {
        return onOff == 1;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    public long getValueByMB() {
        // Converts megabytes to bytes: a value of 5 gives 5 × 1024 × 1024 = 5242880.
        return value * 1024 * 1024L;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

}
