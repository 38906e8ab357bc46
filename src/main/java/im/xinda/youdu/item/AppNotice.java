/*
 * Serializable holder of a notice for one app: its appId, an integer count and a tip text, with
 * plain accessors and no other logic.
 */
package im.xinda.youdu.item;

import java.io.Serializable;

public class AppNotice implements Serializable {
    private String appId;
    private int count;
    private String tip;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
