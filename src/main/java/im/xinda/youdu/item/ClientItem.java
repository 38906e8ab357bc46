/*
 * Describes one client device: its platform type, login state and time, device id, version and
 * whether it is the current device. compareTo orders a list with the most recent login first.
 */
package im.xinda.youdu.item;

import java.io.Serializable;

public class ClientItem implements Serializable, Comparable {
    /**
     * Values for clientType, 0 to 11; setClienType stores any int without checking it against
     * them.
     */
    public final static int TYPE_PC = 0;
    public final static int TYPE_IPHONE = 1;
    public final static int TYPE_IPAD = 2;
    public final static int TYPE_ANDROIDPHONE = 3;
    public static final int TYPE_ANDROIDPAD = 4;
    public static final int TYPE_MAC = 5;
    public static final int TYPE_WEB = 6;
    public static final int TYPE_WECHAT = 7;
    public static final int TYPE_RTX = 8;
    public static final int HUAWEI = 9;
    public static final int XIAOMI = 10;
    public static final int MEIZU = 11;

    public int getClienType() {
        return clientType;
    }

    public void setClienType(int clienType) {
        this.clientType = clienType;
    }

    public int getLoginState() {
        return loginState;
    }

    public void setLoginState(int loginState) {
        this.loginState = loginState;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    private int clientType;


    private int loginState;
    private long loginTime;
    private String deviceId;
    private String version;

    public boolean isCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(boolean currentDevice) {
        this.currentDevice = currentDevice;
    }

    private boolean currentDevice;

    @Override
    public int compareTo(Object another) {
        // Raw Comparable, so anything other than a ClientItem throws ClassCastException here.
        ClientItem other = (ClientItem) another;
        // Descending by loginTime: a client logged in at 200 sorts before one at 100 (returns -1).
        // Equal times fall back to ascending clientType, so at the same time TYPE_PC (0) comes
        // before TYPE_ANDROIDPHONE (3).
        if (loginTime < other.getLoginTime())
            return 1;
        else if (loginTime > other.getLoginTime()) {
            return -1;
        } else {
            if (clientType < other.clientType) return -1;
            else if (clientType > other.clientType) return 1;
            else return 0;
        }
    }
}
