/*
 * Holds the client's chat and notification preferences, backed by the SettingCache reached through
 * the model manager passed to the constructor. Getters for sound, vibration, content display,
 * global silence and image download read the cache once, then keep returning a field until
 * clearCache marks them for reloading. Their setters write the field and the cache on the global
 * task executor, so a read made right after a set can still return the old value. Fetch methods
 * run in the background: they take JSON from SettingCache fetch calls or from an HTTP post, store
 * the results in the cache and announce changes through NotificationCenter. Most other accessors
 * read the cache again on every call.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.EventNotifier;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.item.CommonConfig;
import im.xinda.youdu.item.CustomAttrsInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.storage.SettingCache;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;
import im.xinda.youdu.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ChatSettings extends PreferenceModel {
	/**
	 * Every cache access goes through this manager's data manager, so it must be non-null before
	 * any getter, setter or fetch runs.
	 */
	private ModelManagerImpl appContext;

	private boolean globalSilent;
	private boolean soundEnabled;
	private boolean vibrate;
	
	/**
	 * -1 marks "not read yet". getCachedContactShowMode replaces it with the cached value on first
	 * use.
	 */
	private int cachedContactShowMode = -1;
	/**
	 * Position-visibility config cached by getCachedConfig. fetchCommonConfig sets it back to null
	 * when a positionModify section arrives.
	 */
	private CommonConfig config;
	
	private boolean imageDownloadEnabled;
	private boolean showContent;
	
	/**
	 * Note the inverted meaning: for the flags that guard a getter, true means the matching field
	 * has not been read from the cache yet. The getter clears its flag after the first read, and
	 * clearCache sets the flags back to true.
	 */
	private boolean showContentLoaded = true;
	private boolean soundLoaded = true;
	private boolean vibrateLoaded = true;
	private boolean globalSilentLoaded = true;
	private boolean imageDownloadLoaded = true;
	private boolean imgSizeLoaded = true;
	private boolean msgRemindLoaded = true;
	
	/**
	 * Filled only by updateMsgRemind. It starts false until a fetch or a successful set changes
	 * it.
	 */
	private boolean msgRemind = false;
	
	@Override
	public boolean isSpeakerEnabled() {
		return loadSpeakerMode();
	}

	@Override
	public void setSpeakerEnabled(boolean enabled) {
		setSpeakerMode(enabled);
	}

	@Override
	public boolean isImageDownloadEnabled() {
		return getImageDownloadEnabled();
	}

	@Override
	public void setImageDownloadEnabled(boolean enabled) {
		setImageDownloadEnabledAsync(enabled);
	}

	@Override
	public void fetchMsgRemind() {
		// The HTTP call runs off the calling thread. The Boolean that the parser returns is not
		// used here; the only effect is the call to updateMsgRemind.
		TaskExecutors.global().execute(new Task() {
			@Override
			public void run() throws Exception {
				YDCipherHttp.postEmpty(YDURL.Multiclient.MSGALWAYS_GET, new ResponseParser() {
					@Override
					public Object parseSuccess(YDHttpResponse response) {
						return applyRemindSwitch(response);
					}

					@Override
					public Object parseError(YDHttpResponse response) {
						return noRemindSwitch(response);
					}
					
					// The stored switch changes only when the body is JSON and has an "on" key. A
					// body without the key returns false and leaves msgRemind as it was.
					public Boolean applyRemindSwitch(YDHttpResponse response) {
						if(null != response.getJsonBody()){
							if(response.getJsonBody().containsKey("on")){
								updateMsgRemind(response.getJsonBody().getBooleanValue("on"));
								return true;
							}
						}
						return false;
					}
							
							// On an error response, msgRemind and the cache are left untouched.
							public Boolean noRemindSwitch(YDHttpResponse response) {
								return false;
					}
				});
			}
		});
	}

	@Override
	public void setMsgRemind(boolean enabled) {
		TaskExecutors.global().execute(new Task() {
			@Override
			protected void run() throws Exception {
				JSONObject params = new JSONObject();
				params.put("on", enabled);
				boolean success = false;
				// The post call returns whatever the parser returned. That is true after
				// updateMsgRemind has stored the requested value, or false on an error response,
				// which leaves msgRemind unchanged.
				success = (Boolean) YDCipherHttp.post(YDURL.Multiclient.MSGALWAYS_SET, params.toJSONString(), new ResponseParser() {
					@Override
					public Object parseSuccess(YDHttpResponse response) {
						return applyRemindSwitch(response);
					}

					@Override
					public Object parseError(YDHttpResponse response) {
						return noRemindSwitch(response);
					}
					
					public Boolean applyRemindSwitch(YDHttpResponse response) {
						updateMsgRemind(enabled);
						return true;
					}
							
					public Boolean noRemindSwitch(YDHttpResponse response) {
						return false;
					}
				});

				// Posted after the request in both cases, with the success flag and the value
				// msgRemind holds now. After a failure, listeners therefore receive false and the
				// old switch value.
				NotificationCenter.post("kMsgRemindNotification", success, msgRemind);
			}
		});
	}

	/**
	 * Updates the field and the cache before posting, so listeners that read isMsgRemind or the
	 * cache see the new value.
	 */
	@Override
	public void updateMsgRemind(boolean enabled) {
		msgRemind = enabled;
		this.appContext.getDataManager().getSettingCache().setMsgRemind(enabled);
		LogUtils.info("msg remind switch to" + enabled);
		NotificationCenter.post("kMsgRemindUpdatedNotification", msgRemind);
	}

	@Override
	public boolean isMsgRemind() {
		return msgRemind;
	}

	@Override
	public boolean isSoundEnabled() {
		return getSoundEnabled();
	}

	@Override
	public void setSoundEnabled(boolean enabled) {
		setSoundEnabledAsync(enabled);
	}

	@Override
	public boolean isVibrationEnabled() {
		return getVibrate();
	}

	@Override
	public void setVibrationEnabled(boolean enabled) {
		setVibrate(enabled);
	}

	@Override
	public boolean isShowContentEnabled() {
		return getShowContent();
	}

	@Override
	public void setShowContentEnabled(boolean enabled) {
		setShowContent(enabled);
	}

	@Override
	public boolean isInSilentHours() {
		return isInQuietHours();
	}

	@Override
	public void setSilentModeEnabled(boolean enabled) {
		setGlobalSilent(enabled);
	}

	@Override
	public boolean isSilentModeEnabled() {
		return getGlobalSilent();
	}

	@Override
	public void setFontSize(int value) {
		setFontSizeAsync(value);
	}

	@Override
	public int getFontSize() {
		return loadFontSize();
	}

	@Override
	public int getContactShowMode() {
		return getCachedContactShowMode();
	}

	@Override
	protected void fetchSettings() {
		// The values read here go only into the cache, not into the showContent or globalSilent
		// fields. A getter that has already loaded its field keeps returning the old value until
		// clearCache runs.
		TaskExecutors.global().execute(new Task() {
			
			@Override
			public void run() throws Exception {
				SettingCache cache = ChatSettings.this.appContext.getDataManager().getSettingCache();
				JSONObject jsonobj = cache.fetchSettings();
				if(jsonobj != null) {
					// fastjson's getBooleanValue gives false for a missing key, so an absent
					// "detail" or "sleep" turns that setting off.
					cache.setShowContentEnabled(jsonobj.getBooleanValue("detail"));//showContent
					cache.setSilentModeEnabled(jsonobj.getBooleanValue("sleep"));//globalsilent
					List<String> list = JSON.parseArray(jsonobj.getString("ssnList"),String.class);
					// A null session list is not saved, so the previously stored silent list is
					// kept.
					if(list != null) {
						ArrayList<String> sessions = new ArrayList<String>(list);
						saveSsnList(sessions);
					}
				}
			}
		});
	}

	@Override
	public boolean isSessionSilent(String sessionId) {
		return isSilentSession(sessionId);
	}

	@Override
	public void setSessionSilent(String sessionId, boolean silent, ResultCallback<Pair<Boolean, Boolean>> callback) {
		setSilentMode(sessionId, silent, callback);
	}

	@Override
	public void fetchCommonConfig() {
		TaskExecutors.global().execute(new Task() {
			
			@Override
			public void run() throws Exception {
				SettingCache cache = ChatSettings.this.appContext.getDataManager().getSettingCache();
				JSONObject jsonobj = cache.fetchCommonConfig();
				if(jsonobj != null){
					JSONObject jsonImg = jsonobj.getJSONObject("img");
					JSONObject jsonFile = jsonobj.getJSONObject("file");
					JSONObject jsonAudio = jsonobj.getJSONObject("audio");
					JSONObject jsonVideo = jsonobj.getJSONObject("video");
					JSONObject jsonModifyPwd = jsonobj.getJSONObject("pwdModify");
					JSONObject jsonModifyInfo = jsonobj.getJSONObject("infoModify");
					JSONObject jsonContactShow = jsonobj.getJSONObject("contactShow");
					JSONObject jsonGroupCreate = jsonobj.getJSONObject("creategroup");
					JSONObject jsonTransform = jsonobj.getJSONObject("group2ent");
					JSONObject jsonEmailModify = jsonobj.getJSONObject("emailModify");
					JSONObject jsonNameModify = jsonobj.getJSONObject("nameModify");
					JSONObject jsonPhoneModify = jsonobj.getJSONObject("phoneModify");
					JSONObject jsonMobileModify = jsonobj.getJSONObject("mobileModify");
					JSONObject jsonSexModify = jsonobj.getJSONObject("sexModify");
					JSONObject jsonRcafile = jsonobj.getJSONObject("rcafile");
					JSONObject jsonSms = jsonobj.getJSONObject("sms");
					JSONObject jsonOrgSort = jsonobj.getJSONObject("orgSortRule");
					JSONArray jsonArray = jsonobj.getJSONArray("customAttrs");
					JSONObject jsonPositionModify = jsonobj.getJSONObject("positionModify");
					JSONObject jsonReceiptModify = jsonobj.getJSONObject("receiptMsgModify");
					JSONObject jsonWaterMarkShow = jsonobj.getJSONObject("waterMarkShowType");
					JSONObject jsonLocationShow = jsonobj.getJSONObject("locationModify");
					JSONObject jsonAudioVideoShow = jsonobj.getJSONObject("audiovideoShow");


					// The customAttrs array is passed to the cache as it was read, which may be
					// null, before any other section is handled.
					ChatSettings.this.appContext.getDataManager().getSettingCache().setCustomAttrs(jsonArray);
					
					
					// One CommonConfig object is reused for all sections. Each parseConfig call
					// overwrites onoff, tip and value before the matching cache setter receives
					// the object.
					CommonConfig comConfig = new CommonConfig();
					if(jsonImg != null){
						parseConfig(comConfig, jsonImg);
						cache.setImageUploadConfig(comConfig);
					}
					
					if(jsonFile != null){
						parseConfig(comConfig, jsonFile);
						cache.setFileUploadConfig(comConfig);
					}
					
					if(jsonAudio != null){
						parseConfig(comConfig, jsonAudio);
						cache.setAudioUploadConfig(comConfig);
					}
					
					if(jsonVideo != null){
						parseConfig(comConfig, jsonVideo);
						cache.setVideoUploadConfig(comConfig);
					}
					
					if(jsonModifyPwd != null){
						parseConfig(comConfig, jsonModifyPwd);
						cache.setModifyPasswordConfig(comConfig);
					}
					
					if(jsonModifyInfo != null){
						parseConfig(comConfig, jsonModifyInfo);
						cache.setModifyProfileConfig(comConfig);
					}
					
					if(jsonGroupCreate != null){
						parseConfig(comConfig, jsonGroupCreate);
						cache.setCreateGroupConfig(comConfig);
					}
					
					if(jsonTransform != null){
						parseConfig(comConfig, jsonTransform);
						cache.setGroup2EnterpriseConfig(comConfig);
					}
					
					if(jsonEmailModify != null){
						parseConfig(comConfig, jsonEmailModify);
						cache.setEmailModifyConfig(comConfig);
					}
					
					if(jsonNameModify != null){
						parseConfig(comConfig, jsonNameModify);
						cache.setNameModifyConfig(comConfig);
					}
					
					if(jsonPhoneModify != null){
						parseConfig(comConfig, jsonPhoneModify);
						cache.setPhoneModifyConfig(comConfig);
					}
					
					if(jsonMobileModify != null){
						parseConfig(comConfig, jsonMobileModify);
						cache.setMobileModifyConfig(comConfig);
					}
					
					if(jsonSexModify != null){
						parseConfig(comConfig, jsonSexModify);
						cache.setSexModifyConfig(comConfig);
					}
					
					if(jsonRcafile != null){
						parseConfig(comConfig, jsonRcafile);
						cache.setRcaFileConfig(comConfig);
					}

					if(jsonSms != null){
						parseConfig(comConfig, jsonSms);
						cache.setSmsSendConfig(comConfig);
					}

					// From here on, each section also posts a notification so that listeners can
					// react after the cache has been updated.
					if (jsonPositionModify != null) {
						parseConfig(comConfig, jsonPositionModify);
						//重置config ，以便在下次调用isPositionHidden时重新去新的值
						config = null;
						cache.setUserPositionConfig(comConfig);
						NotificationCenter.post("NOTIFICATION_SET_ORG_POSITION_PREFERENCE");
					}

					if (jsonReceiptModify != null) {
						parseConfig(comConfig, jsonReceiptModify);
						cache.setReceiptMsgConfig(comConfig);
						NotificationCenter.post("NOTIFICATION_RECEIPT_MESSAGE_PREFERENCE");
					}

					if (jsonWaterMarkShow != null) {
						parseConfig(comConfig, jsonWaterMarkShow);
						cache.setWaterMarkShowConfig(comConfig);
						NotificationCenter.post("NOTIFICATION_WATER_MARK_PREFERENCE");
					}

					if (jsonLocationShow != null) {
						parseConfig(comConfig, jsonLocationShow);
						cache.setLocationConfig(comConfig);
						NotificationCenter.post("NOTIFICATION_LOCATION_PREFERENCE");
					}
					if (jsonAudioVideoShow != null) {
						parseConfig(comConfig, jsonAudioVideoShow);
						cache.setAudioVideoShowConfig(comConfig);
						NotificationCenter.post("NOTIFICATION_VOIP_SHOW_PREFERENCE");
					}

					// The contactShow and orgSortRule sections are handled last. Their cache
					// update calls return booleans, and the org model is told only when at least
					// one of them returns true.
					boolean contactShowMode = false;
					if(jsonContactShow != null){
						parseConfig(comConfig, jsonContactShow);
						// Resetting to -1 drops the cached value, so the next
						// getCachedContactShowMode call re-reads contactShowMode from the cache
						// after this update.
						contactShowMode = cache.updateContactShowConfig(comConfig);
						ChatSettings.this.cachedContactShowMode = -1;
					}
					boolean orgSort = false;
					if(jsonOrgSort != null){
						parseConfig(comConfig, jsonOrgSort);
						// A value of 0 maps to true. For example, {"value":0} calls
						// updateOrgSort(true), and {"value":1} calls updateOrgSort(false).
						orgSort = cache.updateOrgSort(comConfig.getValue() == 0);
					}
					if(contactShowMode || orgSort) {
						// Both flags are passed, so the org model can see which of the two updates
						// reported true.
						ChatSettings.this.appContext.getOrgModel().applyOrgFlags(contactShowMode, orgSort);
					}
				}
			}
		});
	}
	
	/**
	 * fastjson's getIntValue gives 0 for a missing key, so an absent onoff or value is stored as
	 * 0. An absent tip is stored as null.
	 */
	private void parseConfig(CommonConfig config, JSONObject jsonConfig){
		config.setOnOff(jsonConfig.getIntValue("onoff"));
		config.setTip(jsonConfig.getString("tip"));
		config.setValue(jsonConfig.getIntValue("value"));
	}


	protected ChatSettings(ModelManagerImpl appContext) {
		this.appContext = appContext;
	}

	@Override
	public void fetchImgAutoDownloadSize() {
		TaskExecutors.global().execute(new Task() {
			
			@Override
			public void run() throws Exception {
				SettingCache cache = ChatSettings.this.appContext.getDataManager().getSettingCache();
				JSONObject jsonObj = cache.fetchImgAutoDownloadSize();
				if(jsonObj != null) {
					int downSize = jsonObj.getIntValue("oriSize");
					cache.setAutoDownloadImgSize(downSize);
					LogUtils.info("autoDownloadImgSize:" + downSize);
				}
			}
		});
	}
	
	/**
	 * Reads the cache on every call; there is no cached field.
	 */
	private boolean loadSpeakerMode() {
		return this.appContext.getDataManager().getSettingCache().isSpeakerEnabled();
	}
	
	/**
	 * The cache is written before the notification, so listeners that read isSpeakerEnabled get
	 * the new value.
	 */
	private void setSpeakerMode(boolean val) {
		this.appContext.getDataManager().getSettingCache().setSpeakerEnabled(val);
		NotificationCenter.post("kSessionSpeakerModeChange", val);
	}

	
	/**
	 * Reads the cache only on the first call after construction or clearCache. Later calls return
	 * the field, which setImageDownloadEnabledAsync also updates.
	 */
	private boolean getImageDownloadEnabled() {
		if(!imageDownloadLoaded) {
			return imageDownloadEnabled;
		}
		
		imageDownloadLoaded = false;
		
		imageDownloadEnabled = this.appContext.getDataManager().getSettingCache().isImageDownloadEnabled();
		return imageDownloadEnabled;
	}
	
	/**
	 * The field and the cache are written together inside the task. Until the task runs,
	 * getImageDownloadEnabled still returns the previous value.
	 */
	private void setImageDownloadEnabledAsync(final boolean val) {
		TaskExecutors.global().execute(new Task() {
			@Override
			public void run() throws Exception {
				imageDownloadEnabled = val;
				ChatSettings.this.appContext.getDataManager().getSettingCache().setImageDownloadEnabled(val);
			}
		});
	}
	
	/**
	 * Same lazy load as getImageDownloadEnabled: the cache is read on the first call after
	 * construction or clearCache, and the field is returned after that.
	 */
	private boolean getSoundEnabled() {
		if(!soundLoaded) {
			return soundEnabled;
		}
		
		soundLoaded = false;
		
		soundEnabled = this.appContext.getDataManager().getSettingCache().isSoundEnabled();
		return soundEnabled;
	}
	
	private void setSoundEnabledAsync(final boolean val) {
		TaskExecutors.global().execute(new Task() {
			@Override
			public void run() throws Exception {
				soundEnabled = val;
				ChatSettings.this.appContext.getDataManager().getSettingCache().setSoundEnabled(val);
			}
		});
	}
	
	/**
	 * Lazy load: the cache is read once, then the vibrate field is returned until clearCache sets
	 * vibrateLoaded to true again.
	 */
	private boolean getVibrate() {
		if(!vibrateLoaded) {
			return vibrate;
		}
		
		vibrateLoaded = false;
		
		vibrate = this.appContext.getDataManager().getSettingCache().isVibrationEnabled();
		return vibrate;
	}
	
	private void setVibrate(final boolean val) {
		TaskExecutors.global().execute(new Task() {
			@Override
			public void run() throws Exception {
				vibrate = val;
				ChatSettings.this.appContext.getDataManager().getSettingCache().setVibrationEnabled(val);
			}
		});
	}
	
	/**
	 * Lazy load: the cache is read once, then the showContent field is returned until clearCache
	 * sets showContentLoaded to true again.
	 */
	private boolean getShowContent() {
		if(!showContentLoaded) {
			return showContent;
		}
		
		showContentLoaded = false;
		
		showContent = this.appContext.getDataManager().getSettingCache().isShowContentEnabled();
		return showContent;
	}
	
	/**
	 * The field is set to the requested value first. If setGlobalDetail reports failure, the field
	 * goes back to the cached value, and that value is posted as kGlobalShowContent so listeners
	 * can undo the change.
	 */
	private void setShowContent(final boolean val) {
		TaskExecutors.global().execute(new Task() {
			@Override
			public void run() throws Exception {
				showContent = val;
				if (ChatSettings.this.appContext.getDataManager().getSettingCache().setGlobalDetail(val)) {
					ChatSettings.this.appContext.getDataManager().getSettingCache().setShowContentEnabled(val);
					// Notifications are reset only after a successful change, and only when an
					// event notifier exists.
					EventNotifier notifier = AppContext.instance.getEventNotifier();
				    if(notifier != null)
				    	notifier.onNotificationsReset();
				}else{
					showContent = ChatSettings.this.appContext.getDataManager().getSettingCache().isShowContentEnabled();
					NotificationCenter.post("kGlobalShowContent", showContent);
				}
			}
		});
	}
	
	/**
	 * Lazy load: the cache is read once, then the globalSilent field is returned until clearCache
	 * sets globalSilentLoaded to true again.
	 */
	private boolean getGlobalSilent() {
		if(!globalSilentLoaded) {
			return globalSilent;
		}
		
		globalSilentLoaded = false;
		
		globalSilent = this.appContext.getDataManager().getSettingCache().isSilentModeEnabled();
		return globalSilent;
	}
	
	/**
	 * Returns true only when global silence is on and the local hour falls in 0 to 6. For example,
	 * hour 6 gives true, and hour 7 or 23 gives false.
	 */
	private boolean isInQuietHours() {
		if (!getGlobalSilent()) {
			return false;
		}
		int hourOfDay = TimeFormatter.getHourOfDay();
		if (hourOfDay >= 0 && hourOfDay < 7) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same pattern as setShowContent: on success setGlobalSleep leads to the cache update. On
	 * failure, globalSilent is reloaded from the cache and posted as kGlobalSlient.
	 */
	private void setGlobalSilent(final boolean val) {
		TaskExecutors.global().execute(new Task() {
			@Override
			public void run() throws Exception {
				globalSilent = val;
				if(ChatSettings.this.appContext.getDataManager().getSettingCache().setGlobalSleep(val)) {
					globalSilent = val;
					ChatSettings.this.appContext.getDataManager().getSettingCache().setSilentModeEnabled(val);
				} else {
					globalSilent = ChatSettings.this.appContext.getDataManager().getSettingCache().isSilentModeEnabled();
					NotificationCenter.post("kGlobalSlient", globalSilent);
				}
			}
		});
	}
	
	/**
	 * Once read, the value stays cached until fetchCommonConfig resets it to -1 on a contactShow update.
	 */
	private int getCachedContactShowMode() {
		if(cachedContactShowMode != -1) {
			return cachedContactShowMode;
		}
		cachedContactShowMode = this.appContext.getDataManager().getSettingCache().contactShowMode();
		return cachedContactShowMode;
	}
	
	/**
	 * Reads the cache on each call, so a value passed to setFontSizeAsync shows up only after its
	 * background task has run.
	 */
	private int loadFontSize() {
		return this.appContext.getDataManager().getSettingCache().getFontSize();
	}
	
	private void setFontSizeAsync(final int value) {
		TaskExecutors.global().execute(new Task() {
			@Override
			public void run() throws Exception {
				ChatSettings.this.appContext.getDataManager().getSettingCache().setFontSize(value);
			}
		});
	}

	private boolean isSilentSession(String ssn) {
		return this.appContext.getDataManager().getSettingCache().isSessionSilent(ssn);
	}
	
	/**
	 * The cache write happens on the global executor, and the callback then runs on the main
	 * thread with the pair (write result, requested value). The callback is called even when the
	 * write fails.
	 */
	private void setSilentMode(final String ssn, boolean val, final ResultCallback<Pair<Boolean, Boolean>> callback) {
		final boolean silent = val;
		TaskExecutors.global().execute(new Task() {
			@Override
			public void run() throws Exception {
				final boolean setSilent = ChatSettings.this.appContext.getDataManager().getSettingCache().setSessionSetting(ssn, silent);
				TaskExecutors.mainThread().execute(new Task() {
					@Override
					public void run() throws Exception {
						if (callback != null) {
							callback.onResult(new Pair<Boolean, Boolean>(setSilent, silent));
						}
						// The session's notifications are cancelled and kSessionSilentModeChange
						// is posted only when setSessionSetting returned true.
						if (setSilent) {
							EventNotifier notifier = AppContext.instance.getEventNotifier();
						    if(notifier != null)
						    	notifier.onSessionCancelled(ssn);
						    NotificationCenter.post("kSessionSilentModeChange", ssn, silent);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Replaces the stored silent-session list with the list given by fetchSettings.
	 */
	private void saveSsnList(ArrayList<String> slist) {
		this.appContext.getDataManager().getSettingCache().setSessionSilentList(slist);
	}

	@Override
	public void setLocale(final Locale locale, final ResultCallback<Boolean> callback) {
		TaskExecutors.global().execute(new Task() {
			@Override
			public void run() throws Exception {
				// The callback runs on the global executor thread, not the main thread. It is
				// called before setLanguage, so it may still see the previous stored language.
				ResourceUtils.applyLocale(AppContext.instance.getContext(), locale);
				if (callback != null) {
					callback.onResult(true);
				}
				ChatSettings.this.appContext.getDataManager().getSettingCache().setLanguage(locale);
			}
		});
	}
	@Override
	public CommonConfig getModifyPasswordConfig() {
		return this.appContext.getDataManager().getSettingCache().getModifyPasswordConfig();
	}

	/**
	 * Marks the cached values as unread so each getter reloads from the cache on its next call.
	 * cachedContactShowMode is not reset here.
	 */
	@Override
	public void clearCache() {
		imageDownloadLoaded = true;
        showContentLoaded = true;
	    globalSilentLoaded = true;
	    soundLoaded = true;
	    vibrateLoaded = true;
        imgSizeLoaded = true;
	}

	/**
	 * A null result from the cache is not remembered, so the next call asks the cache again. A
	 * non-null config is reused until fetchCommonConfig clears it.
	 */
	public CommonConfig getCachedConfig() {
		if (config == null) {
			config = this.appContext.getDataManager().getSettingCache().getUserPositionConfig();
		}

		return config;
	}

	@Override
	public boolean isPositionHidden() {
		config = getCachedConfig();
		// A missing position config counts as not hidden.
		return config != null && config.isHide();
	}

	@Override
	public CommonConfig getEmailModifyConfig() {
		return this.appContext.getDataManager().getSettingCache().getEmailModifyConfig();
	}

	@Override
	public CommonConfig getNameModifyConfig() {
		return this.appContext.getDataManager().getSettingCache().getNameModifyConfig();
	}

	@Override
	public CommonConfig getMobileModifyConfig() {
		return this.appContext.getDataManager().getSettingCache().getMobileModifyConfig();
	}

	@Override
	public CommonConfig getPhoneModifyConfig() {
		return this.appContext.getDataManager().getSettingCache().getPhoneModifyConfig();
	}

	@Override
	public CommonConfig getSexModifyConfig() {
		return this.appContext.getDataManager().getSettingCache().getSexModifyConfig();
	}

	@Override
	public CommonConfig getModifyProfileConfig() {
		return this.appContext.getDataManager().getSettingCache().getModifyProfileConfig();
	}

	@Override
	public CommonConfig getVideoUploadConfig() {
		return this.appContext.getDataManager().getSettingCache().getVideoUploadConfig();
	}

	@Override
	public int getImgAutoDownloadSize() {
		return this.appContext.getDataManager().getSettingCache().getAutoDownloadImgSize();
	}

	@Override
	public boolean isSessionHideNotTip() {
		return this.appContext.getDataManager().getSettingCache().isSessionHideNotTip();
	}

	@Override
	public void setSessionHideNotTip() {
		this.appContext.getDataManager().getSettingCache().setSessionHideNotTip();
	}

	@Override
	public boolean isSessionSilentNotTip() {
		return this.appContext.getDataManager().getSettingCache().isSessionSilentNotTip();
	}

	@Override
	public void setSessionSilentNotTip() {
		this.appContext.getDataManager().getSettingCache().setSessionSilentNotTip();
	}

	@Override
	public List<CustomAttrsInfo> getCustomAttrs() {
		// Returns an empty list when nothing is stored. Each element becomes one entry, enabled
		// only when onoff is exactly 1. For example, onoff 0 or 2 gives a disabled attribute.
		List<CustomAttrsInfo> customAttrsInfoList = new ArrayList<>();
		JSONArray jsonArray = this.appContext.getDataManager().getSettingCache().getCustomAttrs();
		if (jsonArray != null) {
			for (int k = 0; k < jsonArray.size(); k++) {
				JSONObject jsonObject = jsonArray.getJSONObject(k);
				customAttrsInfoList.add(new CustomAttrsInfo(jsonObject.getString("key"), jsonObject.getString("name"), jsonObject.getIntValue("onoff") == 1));
			}
		}
		return customAttrsInfoList;
	}

	@Override
	public boolean isServerVersionAtLeast206000(boolean force) {
		// refreshes the stored server version in the background when unknown or forced
		long setVersion = this.appContext.getDataManager().getSettingCache().getServerVersion();
		// A stored value of 0 or less counts as unknown and starts a background refresh from the
		// upgrade checker.
		if (setVersion <= 0 || force) {
			TaskExecutors.global().execute(new Task() {
				@Override
				protected void run() throws Exception {
					long versionNum = ChatSettings.this.appContext.getDataManager().getUpgradeChecker().getServerVersionCode();
					ChatSettings.this.appContext.getDataManager().getSettingCache().setServerVersion(versionNum);
				}
			});
		}
		// The result uses the value read before any refresh. For example, a stored 0 returns false
		// even if the refresh later stores 300000, while a stored 206000 returns true.
		return setVersion >= 206000L;
	}

	@Override
	public boolean isReceiptEnabled(String ssn) {
		// Receipts are considered only when the stored server version passes the threshold in
		// isServerVersionAtLeast206000. Either the global receipt config or a per-session flag then enables
		// them.
		boolean isMuleVersion = isServerVersionAtLeast206000(false);
		if (!isMuleVersion) {
			return false;
		}

		return isReceiptConfigEnabled() || this.appContext.getDataManager().getSettingCache().isSessionReceipt(ssn);
	}

	@Override
	public boolean isServerVersionAtLeast300000() {
		// Reads only the stored version and never starts a refresh, so an unknown (0) version
		// gives false.
		long setVersion = this.appContext.getDataManager().getSettingCache().getServerVersion();
		return setVersion >= 300000L;
	}

	@Override
	public void setSessionReceipt(String sessionId, boolean val) {
		// The write happens in the background, so an isReceiptEnabled call made right after this
		// may still see the old session flag.
		TaskExecutors.global().execute(new Task() {
			@Override
			protected void run() throws Exception {
				ChatSettings.this.appContext.getDataManager().getSettingCache().setSessionReceipt(sessionId, val);
			}
		});
	}

	@Override
	public boolean isReceiptConfigEnabled() {
		CommonConfig config = this.appContext.getDataManager().getSettingCache().getReceiptMsgConfig();
		// A missing receipt config counts as disabled.
		return config != null && config.isEnable();
	}

	@Override
	public boolean isWaterMarkShowEnabled() {
		CommonConfig config = this.appContext.getDataManager().getSettingCache().getWaterMarkShowConfig();
		// Unlike the receipt config, a missing watermark config counts as enabled. The location
		// and audio/video checks below follow the same rule.
		return config == null || config.isEnable();
	}

	@Override
	public boolean isLocationConfigEnabled() {
		CommonConfig config = this.appContext.getDataManager().getSettingCache().getLocationConfig();
		return config == null || config.isEnable();
	}

	@Override
	public boolean isAudioVideoShowEnabled() {
		CommonConfig config = this.appContext.getDataManager().getSettingCache().getAudioVideoShowConfig();
		return config == null || config.isEnable();
	}
}
