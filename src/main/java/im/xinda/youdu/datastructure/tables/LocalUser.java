/*
 * UserInfo subclass mapped to the t_local_user table that adds a positionInfo text column to
 * whatever UserInfo holds.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Table;

@Table(name = "t_local_user")
public class LocalUser extends UserInfo {
    @Column(column = "positionInfo")
    private String positionInfo;

    public String getPositionInfo() {
        return positionInfo;
    }

    public void setPositionInfo(String positionInfo) {
        this.positionInfo = positionInfo;
    }

}
