/*
 * Serializable record linking a user gid to a department, with a sort order, a position text and a
 * position weight. createByDbModel builds it from a DbModel row. deptName is not read by that
 * factory and must be filled separately through setDeptName.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.lib.xutils.db.table.DbModel;

import java.io.Serializable;

public class OrgDeptUserInfo implements Serializable {
    private long gid;
    private long deptId;
    private int sortId;
    private String position;
    private int posWeight;
    /**
     * Not filled by createByDbModel; it stays null until setDeptName is called.
     */
    private String deptName;
    /**
     * Copies gid, deptId, position, posWeight and sortId only when the model reports each one as
     * non-empty, so absent values stay 0 or null. The model must not be null.
     */
    public static OrgDeptUserInfo createByDbModel(DbModel dbModel){
        OrgDeptUserInfo relation = new OrgDeptUserInfo() ;
        if(!dbModel.isEmpty("gid")){
            relation.setGid(dbModel.getLong("gid"));
        }
        if(!dbModel.isEmpty("deptId")){
            relation.setDeptId(dbModel.getLong("deptId"));
        }
        if(!dbModel.isEmpty("position")){
            relation.setPosition(dbModel.getString("position"));
        }
        if(!dbModel.isEmpty("posWeight")){
            relation.setPosWeight(dbModel.getInt("posWeight"));
        }
        if(!dbModel.isEmpty("sortId")){
            relation.setSortId(dbModel.getInt("sortId"));
        }
        return relation ;
    }

    public String getDeptName(){
        return deptName ;
    }
    public void setDeptName(String name){
        deptName = name ;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public long getDeptId() {
        return deptId;
    }

    public void setDeptId(long deptId) {
        this.deptId = deptId;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getPosWeight() {
        return posWeight;
    }

    public void setPosWeight(int posWeight) {
        this.posWeight = posWeight;
    }

}
