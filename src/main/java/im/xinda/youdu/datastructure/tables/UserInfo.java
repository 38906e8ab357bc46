/*
 * Maps a user row of t_user keyed by gid, which is stored as given rather than auto-incremented,
 * and adds display helpers built from the user's department memberships. The memberships are not
 * columns: they are loaded on demand from the organization model held by AppContext and cached on
 * the instance. The position and department strings are then assembled from that cache. Static
 * helpers derive an enterprise id from a gid.
 */
package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.NoAutoIncrement;
import im.xinda.youdu.lib.xutils.db.annotation.Table;
import im.xinda.youdu.lib.xutils.db.annotation.Transient;
import im.xinda.youdu.lib.xutils.db.table.DbModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name="t_user")
public class UserInfo implements Serializable {
	/**
	 * Values for the gender column.
	 */
	public final static int MALE = 0;
	public final static int FEMALE = 1;

	@Id(column = "gid")
	@NoAutoIncrement
	private long gid;
	@Column(column = "account")
	private String account;
	@Column(column = "chsName")
	private String chsName;
	@Column(column = "engName")
	private String engName;
	@Column(column = "gender")
	private int gender;
	@Column(column = "mobile")
	private String mobile;
	@Column(column = "email")
	private String email;
	@Column(column = "phone")
	private String phone;
	@Column(column = "deleted")
	private boolean deleted;
	@Transient
	private boolean fake;
	
	
	@Transient
	private List<OrgDeptUserInfo> orgDeptUserInfos;
	
	public void cover(UserInfo other) {
		// Copies every persisted field except gid, and only when both objects have the same gid.
		// fake and the cached memberships are left unchanged.
		if (gid == other.getGid()) {
			account = other.getAccount();
			chsName = other.getChsName();
			engName = other.getEngName();
			gender = other.getGender();
			mobile = other.getMobile();
			email = other.getEmail();
			phone = other.getPhone();
			deleted = other.isDeleted();
		}
	}

	public static UserInfo createByDbModel(DbModel dbModel) {
		UserInfo temp = new UserInfo();
		// Each column is copied only when the model holds a value for it, so a partial query
		// leaves the other fields at their defaults. An empty engName stays null because
		// setEngName is not called.
		if (!dbModel.isEmpty("gid"))
			temp.setGid(dbModel.getLong("gid"));
		if (!dbModel.isEmpty("account"))
			temp.setAccount(dbModel.getString("account"));
		if (!dbModel.isEmpty("chsName"))
			temp.setChsName(dbModel.getString("chsName"));
		if (!dbModel.isEmpty("engName"))
			temp.setEngName(dbModel.getString("engName"));
		if (!dbModel.isEmpty("gender"))
			temp.setGender(dbModel.getInt("gender"));
		if (!dbModel.isEmpty("mobile"))
			temp.setMobile(dbModel.getString("mobile"));
		if (!dbModel.isEmpty("email"))
			temp.setEmail(dbModel.getString("email"));
		if (!dbModel.isEmpty("phone"))
			temp.setPhone(dbModel.getString("phone"));
		if (!dbModel.isEmpty("deleted"))
			temp.setDeleted(dbModel.getBoolean("deleted"));
		return temp;
	}

	public long getGid() {
		return gid;
	}

	public void setGid(long gid) {
		this.gid = gid;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getChsName() {
		return chsName;
	}

	public void setChsName(String chsName) {
		this.chsName = chsName;
	}

	public String getEngName() {
		return engName;
	}

	public void setEngName(String engName) {
		// A null name is stored as an empty string.
		this.engName = engName == null ? "" : engName;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	
	public boolean isFake() {
		return fake;
	}

	public void setFake(boolean fake) {
		this.fake = fake;
	}

	
	
	public String getDisplayPosition(long deptId) {
		String pos = "";
		// deptId 0 means no particular department, and falls back to the highest-weight position.
		if (deptId == 0) {
			pos = getDisplayPosition();
		} else {
			loadOrgDeptUserInfosIfAbsent();
			List<OrgDeptUserInfo> orgDeptUserInfos = getOrgDeptUserInfos();
			if (orgDeptUserInfos == null)
				return "";

			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < orgDeptUserInfos.size(); i++) {
				OrgDeptUserInfo cur = orgDeptUserInfos.get(i);
				// Positions are checked for null or empty but not trimmed here. Two entries for
				// dept 5 with "A" and "B" give "A、B".
				if(cur.getPosition() != null && !cur.getPosition().isEmpty()) {
					if (cur.getDeptId() == deptId) {
						if (buf.length() > 0) {
							buf.append("、");
						}
						buf.append(cur.getPosition());
					}
				}
			}
			pos = buf.toString();
		}
		return pos;
	}
	
	private List<OrgDeptUserInfo> queryOrgDeptUserInfos() {
		return AppContext.instance.getModelManager().getOrgModel().getUserDepts(getGid());
	}
	
	/**
	 * 从orgDeptUserInfos中取posWeight最大的非空position
	 */
	public String getDisplayPosition() {
		// maxWeight starts at -1 and only a strictly larger weight replaces the pick. So on a tie
		// the earlier entry wins, and a negative weight is never picked. Weights 3 "Dev", 5
		// "Lead", 5 "Mgr" give "Lead".
		loadOrgDeptUserInfosIfAbsent();
		
		
		List<OrgDeptUserInfo> orgDeptUserInfos = getOrgDeptUserInfos();
		if(orgDeptUserInfos == null)
			return "";
		
		String rs = "";
		int maxWeight = -1;
		for(OrgDeptUserInfo userInfo : orgDeptUserInfos) {
			if(userInfo.getPosition() != null) {
				String curPosition = userInfo.getPosition().trim();
				if(!StringUtils.isEmpty(curPosition)) {
					if (userInfo.getPosWeight() > maxWeight) {
						maxWeight = userInfo.getPosWeight();
						rs = curPosition;
					}
				}
			}
		}
		return rs;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	public List<OrgDeptUserInfo> getOrgDeptUserInfos() {
		return orgDeptUserInfos;
	}
	
	public String getDisplayDepartment(int buin, long... deptIds) {
		long deptId = 0;
		// Only the first vararg is used. With none, or with 0, it joins the names of all the
		// user's departments. Otherwise it looks up one department name, giving "" when that
		// department is not found.
		if (deptIds.length > 0) {
			deptId = deptIds[0];
		}
		String dept = "";
		if (deptId == 0) {
			dept = getDeptNames(buin);
		} else {
			OrgDeptInfo deptInfo = AppContext.instance.getModelManager().getOrgModel().getOrgDept(buin, deptId);
			dept = deptInfo == null ? "" : deptInfo.getDeptName();
		}
		return dept;
	}
	
	private void loadOrgDeptUserInfosIfAbsent() {
		List<OrgDeptUserInfo> orgDeptUserInfos = getOrgDeptUserInfos();
		// Queries again whenever the cache is null or empty, and an empty result is not stored.
		// Any exception, including one from a null result, is logged and swallowed, so callers
		// then return "".
		if(orgDeptUserInfos == null || orgDeptUserInfos.isEmpty()) {
			try {
				List<OrgDeptUserInfo> ould = queryOrgDeptUserInfos();
				if(!ould.isEmpty()) {
					setOrgDeptUserInfos(ould);
				}
			}catch(Exception e) {
				LogUtils.error(e);
			}
		}
	}
	
	private String getDeptNames(int buin) {
		loadOrgDeptUserInfosIfAbsent();
		
		List<OrgDeptUserInfo> orgDeptUserInfos = getOrgDeptUserInfos();
		if(orgDeptUserInfos == null)
			return "";
		
		StringBuilder buf = new StringBuilder();
		for(int i = 0 ; i < orgDeptUserInfos.size() ; i++) {
			OrgDeptUserInfo cur = orgDeptUserInfos.get(i);
			// Each membership makes its own department lookup. Names are trimmed and empty ones
			// skipped, and repeats are not removed before joining with "、".
			OrgDeptInfo deptInfo = AppContext.instance.getModelManager().getOrgModel().getOrgDept(buin, cur.getDeptId());
			if(deptInfo != null) {	
				if(deptInfo.getDeptName() != null) {
					String deptName = deptInfo.getDeptName().trim();
					if(!StringUtils.isEmpty(deptName)) {
						if(buf.length() > 0) {
							buf.append("、");
						}
						buf.append(deptName);
					}
				}
			}
		}
		
		return buf.toString();
	}

	public void setOrgDeptUserInfos(List<OrgDeptUserInfo> orgDeptUserInfos) {
		this.orgDeptUserInfos = orgDeptUserInfos;
	}
	
	public void addOrgDeptUserInfo(OrgDeptUserInfo ould) {
		// Creates the list on the first add. After that, a later load does not query while the
		// list is non-empty.
		if(orgDeptUserInfos == null) {
			orgDeptUserInfos = new ArrayList<OrgDeptUserInfo>();
		}
		orgDeptUserInfos.add(ould);
	}

	public int getEntId() {
		return getEntId(gid);
	}

	public boolean isOtherEnt() {
		return isOtherEnt(gid);
	}

	public static int getEntId(long gid) {
		// Dividing by the double 1E09 and truncating keeps the digits above the ninth. gid
		// 2000000123 gives 2, and gid 123 gives 0, for which isOtherEnt returns false.
		return (int)(gid / 1E09);
	}

	public static boolean isOtherEnt(long gid) {
		return getEntId(gid) != 0;
	}
}
