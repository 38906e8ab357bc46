/*
 * Declares organization data access for users, departments, entities, signatures and sync, for
 * subclasses in this package only, since the constructor is package-private. The one concrete
 * piece is the static unspecifiedGroup string, filled from a string resource when the class is
 * first initialized.
 */
package im.xinda.youdu.model;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.datastructure.tables.EntityInfo;
import im.xinda.youdu.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.UserDeptItem;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;
import im.xinda.youdu.ResourceIds;

import java.util.List;

public abstract class OrgModel {
    /**
     * Public, static and non-final, so any code can read it and each initUnspecifiedGroup call
     * overwrites it.
     */
    public static String unspecifiedGroup;

    static {
        // Runs once on class initialization, so the field is set before any read of it through
        // OrgModel.
        initUnspecifiedGroup();
    }

    /**
     * Each call reads the string resource again and replaces the field's value.
     */
    public static void initUnspecifiedGroup() {
        unspecifiedGroup = ResourceUtils.getString(ResourceIds.StringRes.unspecified_group);
    }

    OrgModel() {
    }

    /**
     * Has both a return value and a callback, so an implementation can answer either way.
     */
    public abstract UserInfo getUser(long userId, ResultCallback<UserInfo> callback);

    public abstract EntityInfo getEntity(int entId);

    /**
     * deptType is an int passed alongside the department id in getCachedDept, getDepts,
     * loadSiblingDepts and loadDept.
     */
    public abstract UiDepartmentInfo getCachedDept(int deptType, long deptId);

    public abstract List<UiDepartmentInfo> getDepts(int deptType, List<Long> deptIds);

    public abstract List<UserInfo> getUsers(List<Long> gids);

    protected abstract void initCache();

    public abstract void loadSiblingDepts(int deptType, long deptId, ResultCallback<List<UiDepartmentInfo>> callback);

    public abstract void loadDept(int deptType, long deptId, boolean refresh);

    public abstract void loadEntity(int entId, boolean load, ResultCallback<EntityInfo> callback);

    public abstract void refreshUserDetail(long gid);

    public abstract void updatePassword(long gid, String oldPwd, String newPwd, ResultCallback<Integer> callback);

    public abstract void updateUser(JSONObject json, ResultCallback<Integer> callback);

    /**
     * loadOrgDept and fillDept both take an int depth; loadOrgDept reports through a callback, and
     * both are protected hooks.
     */
    protected abstract void loadOrgDept(OrgDeptInfo dept, int depth, ResultCallback<OrgDeptInfo> callback);

    public abstract void checkDeptUpdate(UiDepartmentInfo dept);

    protected abstract void fillDept(UiDepartmentInfo dept, int depth);

    public abstract void loadEntities(ResultCallback<List<EntityInfo>> callback);

    public abstract void syncOrg(String orgKey, long version);

    public abstract void setSignature(String signature, ResultCallback<Integer> callback);

    public abstract void updateCustomAttr(String key, String name, String value, ResultCallback<Integer> callback);

    protected abstract void applyOrgFlags(boolean accountSortByPinYin, boolean compareSortIdFirst);

    public abstract OrgDeptInfo getOrgDept(int orgId, long deptId);

    public abstract List<Long> getDeptUserIds(long deptId);

    protected abstract void reloadOrgCache();

    protected abstract boolean saveSignature(String signature, long version);

    public abstract String getEnterpriseName();

    public abstract List<OrgDeptUserInfo> getUserDepts(long gid);

    public abstract List<UserDeptItem> getUserDeptItems(long gid);

    public abstract void refreshOrg();

    public abstract String getSignature(long gid);

    public abstract void refreshEntities();

    public abstract boolean isOrgLoaded();

}
