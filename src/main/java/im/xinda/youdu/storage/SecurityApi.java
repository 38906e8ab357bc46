/*
 * Covers device and account security actions with blocking encrypted HTTP calls: confirming
 * QR-code logins, the invitation helper and SMS invites, listing and remotely wiping devices, and
 * fetching or acknowledging pending wipe orders. Each call builds a JSON body and reduces the
 * reply to a boolean, a list, a JSON object or a pair through an anonymous ResponseParser. Two
 * local flags complete it: the offline-password switch from the common config, and whether the
 * device list screen has been visited, kept in the Common shared preferences.
 */
package im.xinda.youdu.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.item.TimedEntry;
import im.xinda.youdu.item.WipeInfo;
import im.xinda.youdu.lib.utils.DeviceUtils;
import im.xinda.youdu.model.YDCipherHttp;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.model.YDURL.Invitation;
import im.xinda.youdu.model.YDURL.QRCode;
import im.xinda.youdu.model.YDURL.Security;
import im.xinda.youdu.model.ResponseParser;
import im.xinda.youdu.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public class SecurityApi {

	private Preferences helper;
	/**
	 * Gives access to the common configuration read by isOfflinePasswordEnabled.
	 */
	private DataManager owner;

	protected SecurityApi(DataManager dataManager) {
		this.owner = dataManager;
		this.helper = owner.getUserCache();
	}

	/*-------------------------------- 扫码登录监视 ------------------------------*/

	public boolean scanQrCode(final String qrCode) {
		JSONObject body = new JSONObject();
		body.put("uuid", qrCode);
		return YDCipherHttp.post(QRCode.Scan, body.toJSONString(),
				new ResponseParser<Boolean>() {
					@Override
					public Boolean parseSuccess(YDHttpResponse response) {
						return true;
					}

					@Override
					public Boolean parseError(YDHttpResponse response) {
						return false;
					}
				}
		);
	}

	public boolean confirmQrLogin(int scene, String qrCode, int action) {

		JSONObject reqObject = new JSONObject();
		reqObject.put("uuid", qrCode);
		reqObject.put("action", action);
		// Scene 3 adds type login_monitor to the request. Any other scene sends only uuid and
		// action.
		if (scene == 3) {
			reqObject.put("type", "login_monitor");
		}

		JSONObject body = new JSONObject();
		body.put("req", reqObject);

		return YDCipherHttp.post(QRCode.Confirm, body.toJSONString(),
				new ResponseParser<Boolean>() {
					@Override
					public Boolean parseSuccess(YDHttpResponse response) {
						return true;
					}

					@Override
					public Boolean parseError(YDHttpResponse response) {
						return false;
					}
				});
	}

	/*-------------------------------- 邀请 ------------------------------*/

	// 〔1〕判断是否允许邀请，获取邀请小助手信息
	public JSONObject getInvitation() {
		return YDCipherHttp.postEmpty(Invitation.INVITATION_GET,
				new ResponseParser<JSONObject>() {
					@Override
					public JSONObject parseSuccess(YDHttpResponse response) {
						boolean enable = response.getJsonBody().getBooleanValue("enable");
						String template = response.getJsonBody().getString("template");
						String url = response.getJsonBody().getString("url");
						boolean enableSms = response.getJsonBody().getBooleanValue("enableSms");

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("enable", enable);
						jsonObject.put("template", template);
						jsonObject.put("url", url);
						jsonObject.put("enableSms", enableSms);
						return jsonObject;
					}

					@Override
					public JSONObject parseError(YDHttpResponse response) {
						return null;
					}
				});
	}

	// 〔2〕发送短信邀请
	public void sendInviteSms(List<Long> gids, String content) {
		JSONObject body = new JSONObject();
		body.put("gids", gids);
		body.put("content", content);
		YDCipherHttp.post(Invitation.INVITE_SMSSEND, body.toJSONString(),
				new ResponseParser<Object>() {

					@Override
					public Object parseSuccess(YDHttpResponse response) {
						return null;
					}

					@Override
					public Object parseError(YDHttpResponse response) {
						return null;
					}
				});
	}

	/**
	 * Reuses TimedEntry for devices: deviceId goes into userId, deviceName into name, deviceLabel
	 * into avatar, loginTime into timestamp, and flag into rank. Readers must use those fields
	 * with that meaning.
	 */
	private List<TimedEntry> parseDevices(JSONArray jsonArray) {
		if (jsonArray == null)
			return null;

		List<TimedEntry> devices = new ArrayList<>();
		for (int i = 0; i < jsonArray.size(); i++) {
			TimedEntry device = new TimedEntry();
			JSONObject jo = jsonArray.getJSONObject(i);
			device.setUserId(jo.getString("deviceId"));
			device.setName(jo.getString("deviceName"));
			device.setAvatar(jo.getString("deviceLabel"));
			device.setTimestamp(jo.getLongValue("loginTime"));
			device.setRank(jo.getIntValue("flag"));
			devices.add(device);
		}
		return devices;
	}

	/**
	 * Returns null for a missing array, otherwise one WipeInfo per element holding buin and gid.
	 */
	private List<WipeInfo> parseWipeInfos(JSONArray jsonArray) {
		if (jsonArray == null)
			return null;

		List<WipeInfo> infos = new ArrayList<>();
		for (int i = 0; i < jsonArray.size(); i++) {
			WipeInfo wipe = new WipeInfo();
			JSONObject jo = jsonArray.getJSONObject(i);
			wipe.setBuin(jo.getLongValue("buin"));
			wipe.setGid(jo.getLongValue("gid"));
			infos.add(wipe);
		}
		return infos;
	}

	public List<TimedEntry> getDeviceList() {
		// Posts an empty JSON object. A request error gives null.
		return YDCipherHttp.post(YDURL.Security.DeviceList, "{}",
				new ResponseParser<List<TimedEntry>>() {
					@Override
					public List<TimedEntry> parseSuccess(YDHttpResponse response) {
						JSONArray jsonArray = response.getJsonBody().getJSONArray("items");
						return parseDevices(jsonArray);
					}

					@Override
					public List<TimedEntry> parseError(YDHttpResponse response) {
						return null;
					}
				}
		);
	}

	/**
	 * Sends this device's id without requiring an authenticated session. The first value is true
	 * when the transport failed (non-zero curl code) or the error code is 5, in every branch. For
	 * example, curl code 0 and error code 5 give true, while curl code 0 and error code 0 give
	 * false, with the wipe list as the second value when a body is present.
	 */
	public Pair<Boolean, List<WipeInfo>> getWipeList() {
		JSONObject body = new JSONObject();
		body.put("deviceId", DeviceUtils.getDeviceId(AppContext.instance.getContext()));
		return YDCipherHttp.postIgnoreAuthed(YDURL.Security.WIPELIST, body.toJSONString(),
				new ResponseParser<Pair<Boolean, List<WipeInfo>>>() {
					@Override
					public Pair<Boolean, List<WipeInfo>> parseSuccess(YDHttpResponse response) {
						Pair<Boolean, List<WipeInfo>> result;
						if (response.getJsonBody() == null) {
							result = new Pair<>(response.getCurlCode() != 0 || response.getErrorCode() == 5, null);
						} else {
							JSONArray jsonArray = response.getJsonBody().getJSONArray("items");
							result = new Pair<>(response.getCurlCode() != 0 || response.getErrorCode() == 5, parseWipeInfos(jsonArray));
						}
						return result;
					}

					@Override
					public Pair<Boolean, List<WipeInfo>> parseError(YDHttpResponse response) {
						return new Pair<>(response.getCurlCode() != 0 || response.getErrorCode() == 5, null);
					}
				}
		);
	}

	/**
	 * Asks the server to wipe the device with this id. Only success or failure is reported.
	 */
	public boolean wipeDevice(final String deviceId) {
		JSONObject body = new JSONObject();
		body.put("deviceId", deviceId);

		return YDCipherHttp.post(Security.DeviceWipe, body.toJSONString(),
				new ResponseParser<Boolean>() {
					@Override
					public Boolean parseSuccess(YDHttpResponse response) {
						return true;
					}

					@Override
					public Boolean parseError(YDHttpResponse response) {
						return false;
					}
				}
		);
	}

	/**
	 * Like getWipeList, this is sent without requiring an authenticated session, and reports
	 * whether the server accepted the acknowledgement for this gid and device.
	 */
	public boolean reportWiped(long gid, String deviceId) {
		JSONObject body = new JSONObject();
		body.put("deviceId", deviceId);
		body.put("gid", gid);

		return YDCipherHttp.postIgnoreAuthed(Security.DeviceWiped, body.toJSONString(),
				new ResponseParser<Boolean>() {
					@Override
					public Boolean parseSuccess(YDHttpResponse response) {
						return true;
					}

					@Override
					public Boolean parseError(YDHttpResponse response) {
						return false;
					}
				}
		);
	}

	// 离线密码开关
	public boolean isOfflinePasswordEnabled() {
		// The offlinePswEnable config value enables the feature only when it equals "true"
		// ignoring case. Any other value, including "1", disables it.
		return "true".equalsIgnoreCase(owner.getCommonConfigManager().getConfig("offlinePswEnable", true).value);
	}

	/** 判断是否进入过设备列表 */
	public boolean hasEnteredDeviceList() {
		// Stored in the app-wide Common preferences rather than per-user, and defaults to false
		// until setEnteredDeviceList stores true.
		SharedPreferences pref = AppContext.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
		return pref.getBoolean("hasEnterDeviceList", false);
	}

	public void setEnteredDeviceList(boolean entered) {
		SharedPreferences pref = AppContext.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
		// apply writes asynchronously, so the flag is visible in memory at once but may not be on
		// disk yet.
		pref.edit().putBoolean("hasEnterDeviceList", entered).apply();
	}

}
