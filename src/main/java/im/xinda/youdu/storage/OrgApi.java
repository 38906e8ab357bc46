/*
 * Wraps the organisation (address book) and cross-enterprise endpoints in blocking, encrypted HTTP
 * calls through YDCipherHttp. Each public method builds a JSON body, posts it, and turns the reply
 * into model objects through an anonymous ResponseParser, so on failure callers get an empty list,
 * null, false or a numeric code. User lookups also write what they fetch into the local org
 * database through the DataManager's org executor. The user parsers and the entity and signature
 * list parsers are private helpers shared by the public calls.
 */
package im.xinda.youdu.storage;

import android.util.Base64;
import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.crypto.PasswordHash;
import im.xinda.youdu.datastructure.tables.EntityInfo;
import im.xinda.youdu.datastructure.tables.KeyValueInfo;
import im.xinda.youdu.datastructure.tables.LocalUser;
import im.xinda.youdu.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.model.YDCipherHttp;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.model.YDURL.Organization;
import im.xinda.youdu.model.YDURL.RCA;
import im.xinda.youdu.model.ResponseParser;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.task.AsyncTask2;
import im.xinda.youdu.utils.task.BackgroundJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrgApi {

	/**
	 * Supplies the account, the org DAO and the org database executor that lookups write to.
	 */
	private DataManager manager;

	protected OrgApi(DataManager manager) {
		this.manager = manager;
	}

	/*------------------------------------ 获取用户通讯录 -------------------------------------*/
	
	/** 获取用户列表 */
	public List<UserInfo> getUserInfos(List<Long> gidList) {
		// Gids in pair.first are fetched from the organisation endpoint and gids in pair.second
		// from the RCA endpoint, so one mixed list costs at most two requests.
		Pair<ArrayList<Long>, ArrayList<Long>> pair = AppCommonUtils.splitByEnterprise(gidList);
		List<UserInfo> userInfoList = new ArrayList<>();
		if (!pair.first.isEmpty())
			userInfoList.addAll(fetchUserInfos(false, pair.first));
		if (!pair.second.isEmpty())
			userInfoList.addAll(fetchUserInfos(true, pair.second));
		return userInfoList;
	}

	/** 获取用户列表, 无缓存 */
	public List<UserInfo> fetchUserInfos(final boolean rca, final List<Long> gidList) {
		// Returns early with an empty list, so no request is sent for null or empty input.
		if (gidList == null || gidList.size() == 0)
			return new ArrayList<>();

		JSONObject body = new JSONObject();
		body.put("gids", gidList);

		// The rca flag only picks the URL; both endpoints share the same request body and reply
		// parsing.
		return YDCipherHttp.post(rca ? RCA.UserList : Organization.UserList, body.toJSONString(),
				new ResponseParser<List<UserInfo>>() {
					@Override
					public List<UserInfo> parseSuccess(YDHttpResponse response) {
						List<UserInfo> userInfoList = new ArrayList<UserInfo>();

						// The result is built in three passes: live users, then explicitly deleted
						// users, then placeholders for absent gids that were not already listed as
						// deleted.
						JSONObject userInfoAckV1 = response.getJsonBody().getJSONObject("userInfoListAck");
						JSONArray users = userInfoAckV1.getJSONArray("user");
						if (users != null) {
							for (int k = 0; k < users.size(); k++) {
								JSONObject jo = users.getJSONObject(k);
								UserInfo user = parseUserInfo(jo);
								userInfoList.add(user);
							}
						}

						JSONArray deleteList = userInfoAckV1.getJSONArray("deleteList");
						JSONArray absenceList = userInfoAckV1.getJSONArray("absence");

						// Deleted entries are parsed as LocalUser, the same type getUserInfo
						// writes to the database for deleted users.
						if (deleteList != null) {
							for (int k = 0; k < deleteList.size(); k++) {
								JSONObject jo = deleteList.getJSONObject(k);
								LocalUser user = parseLocalUser(jo);
								user.setDeleted(true);
								userInfoList.add(user);
							}
						}
						// An absent gid gets a placeholder only if no deleteList entry has the
						// same gid, so one user is never returned twice. For example, deleteList
						// holding gid 5 and absence [5, 7] adds a placeholder for 7 only.
						if (absenceList != null) {
							for (int k = 0; k < absenceList.size(); k++) {
								long gid = absenceList.getLong(k);
								boolean found = false;
								if (deleteList != null) {
									for (int m = 0; m < deleteList.size(); m++) {
										JSONObject jo = deleteList.getJSONObject(m);
										if (jo.getLongValue("gid") == gid) {
											found = true;
											break;
										}
									}
								}
								if (!found) {
									UserInfo userInfo = MessageUtils.createDeletedUser(absenceList.getLong(k));
									userInfo.setDeleted(true);
									userInfoList.add(userInfo);
								}
							}
						}

						return userInfoList;
					}

					@Override
					public List<UserInfo> parseError(YDHttpResponse response) {
						List<UserInfo> userInfoList = new ArrayList<UserInfo>();
						try {
							if (response.getJsonBody() != null) {
								// Status 1009 is the only error that yields data: each gid in
								// notFrdGids becomes a placeholder from
								// MessageUtils.createDeletedUser. Any other code gives an empty
								// list.
								int statusCode = response.getJsonBody().getJSONObject("status").getIntValue("code");
								if (statusCode == 1009) {
									JSONArray gids = response.getJsonBody().getJSONArray("notFrdGids");
									for (int i = 0; i < gids.size(); i++) {
										userInfoList.add(MessageUtils.createDeletedUser(gids.getLong(i)));
									}
								}
							}
						} catch (Exception e) {
							LogUtils.error(e);
						}
						return userInfoList;
					}
				}
		);
	}

	public UserInfo getUserInfo(final long gid) {
		JSONObject body = new JSONObject();
		body.put("gid", gid);
		// UserInfo.isOtherEnt decides whether the RCA or the organisation detail endpoint is
		// asked.
		return YDCipherHttp.post(UserInfo.isOtherEnt(gid) ? RCA.UserDetail : Organization.UserDetail, body.toJSONString(),
				new ResponseParser<UserInfo>() {
					@Override
					public UserInfo parseSuccess(YDHttpResponse rep) {
						JSONObject jsonBody = rep.getJsonBody();
						JSONObject userDetail = jsonBody.getJSONObject("userDetail");
						JSONObject userInfoJson = userDetail.getJSONObject("userInfo");
						final boolean deleted = userDetail.getBooleanValue("deleted");

						final UserInfo userInfo;
						// Deleted users are built as LocalUser because the database task below
						// casts to LocalUser and stores them with saveLocalUser.
						if (deleted) {
							userInfo = parseLocalUser(userInfoJson);
						} else {
							userInfo = parseUserInfo(userInfoJson);
						}
						userInfo.setDeleted(deleted);

						String customAttrEncoded = userInfoJson.getString("customAttr");
						String customAttr = customAttrEncoded;
						// customAttr arrives Base64 encoded. If decoding throws, the raw string is
						// kept and stored unchanged.
						if (customAttr != null) {
							try {
								customAttr = new String(Base64.decode(customAttr, Base64.NO_WRAP));
							} catch (Exception e) {

							}
						}
						final String decodedAttr = customAttr;

						// Queued with execute and not awaited, so the user row and custom field
						// may not be written yet when this method returns.
						manager.getOrgDbExecutor().execute(new Task() {
							@Override
							public void run() throws Exception {
								// A deleted user first has its user row removed and is then stored
								// as a local user. A live user is simply upserted through
								// saveUsers.
								if (deleted) {
									manager.getOrgDao().deleteUsers(Arrays.asList(userInfo.getGid()));
									manager.getOrgDao().saveLocalUser((LocalUser) userInfo);
								} else {
									manager.getOrgDao().saveUsers(Arrays.asList(userInfo));
								}
								manager.getOrgDao().saveCustomFieldValue(gid, decodedAttr);
							}
						});

						JSONArray positions = userDetail.getJSONArray("positions");
						// Positions are only rewritten when the reply lists at least one. An empty
						// or missing array leaves stored department memberships untouched.
						if (positions != null && !positions.isEmpty()) {
							final List<OrgDeptUserInfo> deptInfos = new ArrayList<>();

							for (int i = 0; i < positions.size(); i++) {
								JSONObject json = positions.getJSONObject(i);
								OrgDeptUserInfo di = new OrgDeptUserInfo();
								di.setDeptId(json.getLongValue("deptId"));
								di.setPosition(json.getString("position"));
								di.setPosWeight(json.getIntValue("weight"));
								di.setGid(userInfo.getGid());
								di.setDeptName(json.getString("deptName"));
								deptInfos.add(di);
							}
							userInfo.setOrgDeptUserInfos(deptInfos);

							// The department rewrite deletes every membership of this gid, then
							// saves the new list under the enterprise id derived from the gid.
							AsyncTask2<Boolean> asyncTask = new AsyncTask2<>(
									new BackgroundJob<Boolean>() {
										@Override
										public Boolean call() throws Exception {
											// Update dept infos
											manager.getOrgDao().deleteDeptUser(gid);
											manager.getOrgDao().saveDeptUserList(UserInfo.getEntId(gid), deptInfos);
											return true;
										}
									}
							);
							manager.getOrgDbExecutor().post(asyncTask);
							// Blocks until the membership rewrite has run, so the caller sees the
							// database updated with the returned positions.
							asyncTask.get();
						}
						return userInfo;
					}

					@Override
					public UserInfo parseError(YDHttpResponse rep) {
						return null;
					}
				});
	}

	/**
	 * Copies only the contact fields. Gender defaults to 0 when absent and the string fields stay
	 * null.
	 */
	private UserInfo parseUserInfo(JSONObject in) {
		UserInfo user = new UserInfo();
		user.setGid(in.getLong("gid"));
		user.setMobile(in.getString("mobile"));
		user.setGender(in.getIntValue("gender"));
		user.setChsName(in.getString("chsName"));
		user.setAccount(in.getString("account"));
		user.setEmail(in.getString("email"));
		user.setPhone(in.getString("phone"));
		user.setEngName(in.getString("engName"));
		return user;
	}

	/**
	 * Same fields as parseUserInfo, but builds a LocalUser so deleted users can be stored in the
	 * local-user table.
	 */
	private LocalUser parseLocalUser(JSONObject in) {
		LocalUser user = new LocalUser();
		user.setGid(in.getLong("gid"));
		user.setMobile(in.getString("mobile"));
		user.setGender(in.getIntValue("gender"));
		user.setChsName(in.getString("chsName"));
		user.setAccount(in.getString("account"));
		user.setEmail(in.getString("email"));
		user.setPhone(in.getString("phone"));
		user.setEngName(in.getString("engName"));
		return user;
	}

	public String getEnterpriseName() {
		JSONObject body = new JSONObject();
		// The request is keyed by the current account's buin, and the reply's name field is
		// returned, or null on error or an empty body.
		body.put("buin", manager.getAccount().getBuin());
		return YDCipherHttp.post(Organization.EnterpriseName, body.toJSONString(),
				new ResponseParser<String>() {
					@Override
					public String parseSuccess(YDHttpResponse rep) {
						return rep.getJsonBody() != null ? rep.getJsonBody().getString("name") : null;
					}

					@Override
					public String parseError(YDHttpResponse rep) {
						return null;
					}
				}
		);
	}

	/**
	 * Returns the file id of an org database snapshot newer than dbLastUpdateTime. Null means
	 * either an error or that the server set wait, i.e. no file is ready yet.
	 */
	public String getDbFileId(long dbLastUpdateTime) {

		final AccountInfo2 account = manager.getAccount();

		JSONObject body = new JSONObject();
		body.put("orgId", account.getOrgId());
		body.put("version", dbLastUpdateTime);
		return YDCipherHttp.post(Organization.DBFileIdGet, body.toJSONString(),
				new ResponseParser<String>() {
					@Override
					public String parseSuccess(YDHttpResponse rep) {
						return rep.getJsonBody() != null && !rep.getJsonBody().getBooleanValue("wait") ? rep.getJsonBody().getString("fileId") : null;
					}

					@Override
					public String parseError(YDHttpResponse rep) {
						return null;
					}
				}
		);
	}

	/**
	 * Returns true only when the download reports success. Progress is broadcast as
	 * kDownloadSearchIndex with the total and downloaded byte counts, so listeners can show
	 * progress without a callback.
	 */
	public boolean downloadOrgIndex(String fileId, String savePath) {
		return YDCipherHttp.downloadFile(YDURL.Download.Org, fileId, savePath,
				new ResponseParser<Boolean>() {
					@Override
					public Boolean parseSuccess(YDHttpResponse rep) {
						return true;
					}

					@Override
					public Boolean parseError(YDHttpResponse rep) {
						return false;
					}
				},
				new CipherHttpCallback() {
					@Override
					public void OnProgress(double dltotal, double dlnow, double ultotal, double ulnow) {
						NotificationCenter.post("kDownloadSearchIndex", dltotal, dlnow);
					}
				});
	}

	/**
	 * Result codes: 0 on success, the JSON status code when the server answered with an error
	 * status, 404 for an HTTP 404, and -1 for anything else, such as a network failure.
	 */
	public int updateUser(JSONObject userInfo) {
		JSONObject body = new JSONObject();
		body.put("req", userInfo);
		return YDCipherHttp.post(Organization.UserUpdate, body.toJSONString(),
				new ResponseParser<Integer>() {
					@Override
					public Integer parseSuccess(YDHttpResponse response) {
						return 0;
					}

					@Override
					public Integer parseError(YDHttpResponse response) {
						if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorString2()))
							return response.getJsonStatusCode();
						else if (response.getHttpStatusCode() == 404)
							return 404;
						return -1;
					}
				}
		);
	}

	public Integer updatePassword(long gid, String oldPwd, String newPwd) {

		JSONObject input = new JSONObject();
		input.put("gid", gid);
		// The old password is sent in two hash forms, MD5 hex and PasswordHash.hashPadded, while
		// the new one is sent only as MD5 hex. Plain text is never put in the body.
		input.put("oldStdPwd", PasswordHash.md5Hex(oldPwd));
		input.put("oldRtxPwd", PasswordHash.hashPadded(oldPwd));
		input.put("newStdPwd", PasswordHash.md5Hex(newPwd));

		JSONObject body = new JSONObject();
		body.put("req", input);

		// Uses the same result codes as updateUser: 0, a JSON status code, 404 or -1.
		return YDCipherHttp.post(Organization.AuthUpdate, body.toJSONString(),
				new ResponseParser<Integer>() {
					@Override
					public Integer parseSuccess(YDHttpResponse response) {
						return 0;
					}

					@Override
					public Integer parseError(YDHttpResponse response) {
						if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorString2()))
							return response.getJsonStatusCode();
						else if (response.getHttpStatusCode() == 404)
							return 404;
						return -1;
					}
				}
		);
	}

	public List<EntityInfo> getEntList() {
		return YDCipherHttp.postEmpty(RCA.List,
				new ResponseParser<List<EntityInfo>>() {
					@Override
					public List<EntityInfo> parseSuccess(YDHttpResponse response) {
						// Null means either a request error or a reply without a body. An empty
						// list means the server returned no entries.
						return response.getJsonBody() == null ? null : parseEntList(
								response.getJsonBody().getJSONArray("lst")
						);
					}

					@Override
					public List<EntityInfo> parseError(YDHttpResponse response) {
						return null;
					}
				}
		);
	}

	/**
	 * Missing names default to an empty string and a missing show flag defaults to true, so each
	 * non-null array element yields one EntityInfo.
	 */
	private List<EntityInfo> parseEntList(JSONArray jsonArray) {
		List<EntityInfo> list = new ArrayList<>();

		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject jo = jsonArray.getJSONObject(i);
				if (jo != null) {
					String name = jo.getString("name");
					if (name == null)
						name = "";
					Boolean show = jo.getBoolean("show");
					if (show == null)
						show = true;
					int id = jo.getIntValue("entId");
					EntityInfo item = new EntityInfo(id, name, show);
					list.add(item);
				}
			}
		}

		return list;
	}

	public List<KeyValueInfo> getSignatures(List<Long> gids) {
		// Unlike fetchUserInfos, empty or null input returns null rather than an empty list.
		if (gids == null || gids.isEmpty())
			return null;

		JSONArray userList = new JSONArray();
		for (long item : gids) {
			JSONObject jo = new JSONObject();
			jo.put("gid", item);
			// Every gid is sent with version 0, which asks for each signature regardless of what
			// is cached.
			jo.put("version", 0L);
			userList.add(jo);
		}

		JSONObject body = new JSONObject();
		body.put("gidList", userList);

		return YDCipherHttp.post(Organization.SignatureList, body.toJSONString(),
				new ResponseParser<List<KeyValueInfo>>() {
					@Override
					public List<KeyValueInfo> parseSuccess(YDHttpResponse response) {
						return response.getJsonBody() != null ? parseSignatures(
								"signature", response.getJsonBody().getJSONArray("itemList"))
								: null;
					}

					@Override
					public List<KeyValueInfo> parseError(YDHttpResponse response) {
						return null;
					}
				}
		);
	}

	/**
	 * Each entry is stored with the type as name and the gid as a decimal string key. Elements
	 * whose gid is missing or 0 are skipped, so the list can be shorter than the input.
	 */
	private List<KeyValueInfo> parseSignatures(String type, JSONArray signatures) {
		List<KeyValueInfo> entries = null;
		if (signatures != null) {
			entries = new ArrayList<>(signatures.size());
			for (int i = 0; i < signatures.size(); i++) {
				JSONObject jo = signatures.getJSONObject(i);
				long gid = jo.getLongValue("gid");
				if (gid == 0)
					continue;
				long version = jo.getLongValue("version");
				String sign = jo.getString("value");
				KeyValueInfo entry = new KeyValueInfo();
				entry.setName(type);
				entry.setKey(gid + "");
				entry.setValue(sign);
				entry.setVersion(version);
				entries.add(entry);
			}
		}
		return entries;
	}

	/**
	 * Sets the signature and returns (0, new version) on success, or (error code, 0) on failure,
	 * using the same codes as updateUser. A success without a body yields version 0.
	 */
	public Pair<Integer, Long> getSignatureVersion(String sign) {
		JSONObject body = new JSONObject();
		body.put("sign", sign);
		return YDCipherHttp.post(Organization.SignatureSet, body.toJSONString(),
				new ResponseParser<Pair<Integer, Long>>() {
					@Override
					public Pair<Integer, Long> parseSuccess(YDHttpResponse response) {
						long version = response.getJsonBody() != null ? response.getJsonBody().getLongValue("version") : 0;
						return new Pair<>(0, version);
					}

					@Override
					public Pair<Integer, Long> parseError(YDHttpResponse response) {
						int result;
						if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorString2()))
							result = response.getJsonStatusCode();
						else if (response.getHttpStatusCode() == 404)
							result = 404;
						else
							result = -1;
						return new Pair<>(result, 0L);
					}
				}
		);
	}
}
