/*
 * Keeps one in-memory JSON map of common configuration entries, keyed by config key, where each
 * entry is a JSON object with "value", "time" and "version". The map is loaded lazily from a
 * single preference string and written back to it in full. getConfig either answers from that map
 * or asks the server, sending the cached version so the server can report that nothing changed.
 * The setConfig overloads update the map and push the value to the server, fetching the server
 * version once and retrying when the push is refused with 6000. Every change to the map and its
 * persisted copy happens under a lock on the class object, so all instances share that one lock.
 */
package im.xinda.youdu.storage;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.model.ResponseParser;
import im.xinda.youdu.model.YDCipherHttp;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.utils.CommonConfigResult;
import im.xinda.youdu.utils.Preferences;

public class CommonConfigManager {
    /**
     * Volatile so the unlocked null check in ensureCacheLoaded sees the parsed map once another
     * thread has assigned it under the lock.
     */
    private volatile JSONObject configCache;
    private DataManager storage;
    private Preferences preferences;


    protected CommonConfigManager(DataManager storage) {
        this.storage = storage;
        // The Preferences object is taken once here, and all later reads and writes of the stored
        // config string go through it.
        this.preferences = this.storage.getUserCache();
    }

    ////////////////////////////////////////////////settings////////////////////////////////////////////////

    private void ensureCacheLoaded() {
        // Double-checked lazy load. The field is checked outside the lock and again inside it,
        // so only the first caller parses the stored string.
        if (configCache == null) {
            synchronized (CommonConfigManager.class) {
                if (configCache != null) {
                    return;
                }
                // Any parse failure is logged, and the stored string is reset to "{}" so the next
                // load after a restart does not hit the same bad text again.
                try {
                    configCache = JSONObject.parseObject(preferences.getString("kCommonConfigManagerKey"));
                } catch (Exception e) {
                    LogUtils.error(e.toString());
                    preferences.putString("kCommonConfigManagerKey", "{}");
                    configCache = new JSONObject();
                }
                // A parse that returns null instead of throwing, such as for a missing stored
                // string, still leaves an empty map, so callers never see a null cache.
                if (configCache == null) {
                    configCache = new JSONObject();
                }
            }
        }
    }

    private JSONObject getCachedConfig(String key) {
        ensureCacheLoaded();
        // This read happens outside the lock and hands back the entry object held in the map
        // itself. A caller that edits it, as getConfig does with "time", changes the cache
        // directly.
        return configCache.getJSONObject(key);
    }

    /**
     * Changes memory only. The entry reaches preferences only when a later saveCachedConfig
     * serializes the whole map.
     */
    private void putCachedConfig(String key, JSONObject object) {
        ensureCacheLoaded();
        synchronized (CommonConfigManager.class) {
            configCache.put(key, object);
        }
    }

    /**
     * Serializes the entire map, not just this key, so any entries put earlier with
     * putCachedConfig are persisted at the same time.
     */
    private void saveCachedConfig(String key, JSONObject object) {
        ensureCacheLoaded();
        synchronized (CommonConfigManager.class) {
            configCache.put(key, object);
            preferences.putString("kCommonConfigManagerKey", configCache.toJSONString());
        }
    }

    /**
     * Asks the server for a key, passing the version the caller already has. A success result
     * carries the server's version and value. A failure keeps the caller's version and an empty
     * value, and its result kind is refined from the server status code.
     */
    private CommonConfigResult fetchRemoteConfig(String key, long version) {
        long curVersion = 0;
        JSONObject body = new JSONObject();
        body.put("key", key);
        curVersion = version;
        body.put("version", curVersion);
        return YDCipherHttp.post(YDURL.Setting.CommonCfg, body.toJSONString(), new ResponseParser<CommonConfigResult>() {
            @Override
            public CommonConfigResult parseSuccess(YDHttpResponse response) {
                return successResult(response);
            }

            @Override
            public CommonConfigResult parseError(YDHttpResponse response) {
                return failureResult(response);
            }

            public CommonConfigResult successResult(YDHttpResponse response) {
                CommonConfigResult result = new CommonConfigResult();
                result.result = CommonConfigResult.KeyCommonResult.HTTP_OK;
                result.version = response.getJsonBody().getLongValue("version");
                result.value = response.getJsonBody().getString("value");
                return result;
            }

            public CommonConfigResult failureResult(YDHttpResponse response) {
                CommonConfigResult result = new CommonConfigResult();
                result.result = CommonConfigResult.KeyCommonResult.HTTP_Failure;
                result.version = version;
                result.value = "";
                // Only a status-code error is mapped. There, 6001 becomes VersionNotChange, 6002
                // KeyNotExist and 6003 KeyInvalid; any other error stays HTTP_Failure.
                if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorString2())) {
                    switch (response.getJsonStatusCode()) {
                        case 6001: {
                            result.result = CommonConfigResult.KeyCommonResult.HTTP_VersionNotChange;
                        }
                        break;

                        case 6002: {
                            result.result = CommonConfigResult.KeyCommonResult.HTTP_KeyNotExist;
                        }
                        break;

                        case 6003: {
                            result.result = CommonConfigResult.KeyCommonResult.HTTP_KeyInvalid;
                        }
                        break;

                        default:
                            break;
                    }
                }
                return result;
            }
        });
    }

    /**
     * Sends the value together with the version it is based on. When both a sessionId and a gid
     * are given, only the sessionId is put in the body. Returns a version, -6000 as a signal that
     * the server version must be fetched, or null for any other failure.
     */
    private Long pushRemoteConfig(final String key, final String value, long version, final Long gid, final String sessionId) {
        JSONObject body = new JSONObject();
        body.put("key", key);
        body.put("value", value);
        body.put("version", version);
        if (sessionId != null) {
            body.put("sessionId", sessionId);
        } else if (gid != null) {
            body.put("gid", gid);
        }
        return YDCipherHttp.post(YDURL.Setting.SetCommonCfg, body.toJSONString(), new ResponseParser<Long>() {
            @Override
            public Long parseSuccess(YDHttpResponse response) {
                return maxVersion(response);
            }

            @Override
            public Long parseError(YDHttpResponse response) {
                return errorResult(response);
            }

            public Long maxVersion(YDHttpResponse response) {
                // Never lets the returned version fall below the one that was sent. For example,
                // sending version 5 when the server replies 3 yields 5, while a reply of 8 yields
                // 8.
                return Math.max(version, response.getJsonBody().getLongValue("version"));
            }

            public Long errorResult(YDHttpResponse response) {
                if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorString2())) {
                    switch (response.getJsonStatusCode()) {
                        case 6000: {
                            //6000 需要拉取一次远端的版本
                            return -6000L;
                        }
                        default:
                            break;
                    }
                }
                return null;
            }
        });
    }

    /**
     * When remote is false, answers from the map alone with NATIVE_OK or NATIVE_NotExist. When
     * remote is true, queries the server and merges the answer with the cached entry.
     */
    public CommonConfigResult getConfig(String key, boolean remote) {
        JSONObject cachedConfig = getCachedConfig(key);
        CommonConfigResult result = new CommonConfigResult();
        if (!remote) {
            // 从缓存中获取
            if (cachedConfig != null) {
                result.result = CommonConfigResult.KeyCommonResult.NATIVE_OK;
                result.value = cachedConfig.getString("value");
                result.timestamp = cachedConfig.getLongValue("time");
                result.version = cachedConfig.getLongValue("version");
            } else {
                result.result = CommonConfigResult.KeyCommonResult.NATIVE_NotExist;
            }
        } else {
            // 远程
            result = fetchRemoteConfig(key, cachedConfig == null ? 0 : cachedConfig.getLongValue("version"));

            if (result.result == CommonConfigResult.KeyCommonResult.HTTP_OK) {
                // The timestamp stored with a fresh server value is the local clock at the moment
                // it arrives, not a server time.
                result.timestamp = System.currentTimeMillis();
                JSONObject newOne = new JSONObject();
                newOne.put("time", result.timestamp);
                newOne.put("value", result.value);
                newOne.put("version", result.version);
                saveCachedConfig(key, newOne);
            } else {
                // On any non-OK answer the caller still receives the cached value and time, or ""
                // and 0 when no entry exists. The version stays the one that was sent.
                result.value = cachedConfig == null ? "" : cachedConfig.getString("value");
                result.timestamp = cachedConfig == null ? 0 : cachedConfig.getLongValue("time");
                if (result.result == CommonConfigResult.KeyCommonResult.HTTP_VersionNotChange) {
                    if (cachedConfig != null) {
                        // VersionNotChange confirms that the cached value is current, so only its
                        // time is refreshed. The change is made on the live cache entry and then
                        // persisted.
                        result.timestamp = System.currentTimeMillis();
                        cachedConfig.put("time", result.timestamp);
                        saveCachedConfig(key, cachedConfig);
                    }
                }
            }
        }
        return result;
    }

    public boolean setConfig(String key, String value) {
        return setConfigValue(key, value, null, null);
    }

    public boolean setConfig(String key, String value, final Long gid) {
        return setConfigValue(key, value, gid, null);
    }

    public boolean setConfig(String key, String value, String sessionId) {
        return setConfigValue(key, value, null, sessionId);
    }

    /**
     * Shared body of the three setConfig overloads. The result is true only when the server ends
     * up giving back a positive version.
     */
    private boolean setConfigValue(String key, String value, final Long gid, final String sessionId) {
        JSONObject cachedConfig = getCachedConfig(key);
        long lastVersion = 0;
        if (cachedConfig != null) {
            lastVersion = cachedConfig.getLongValue("version");
        }
        JSONObject newOne = new JSONObject();
        newOne.put("value", value);
        newOne.put("time", System.currentTimeMillis());
        newOne.put("version", lastVersion);

        // Without a sessionId the new value goes into memory at once, keeping the old version, and
        // is saved even if the push fails. With a sessionId the cache is left alone unless the
        // server accepts the value.
        boolean cacheChanged = sessionId == null;
        if (cacheChanged) {
            putCachedConfig(key, newOne);
        }
        Long version = pushRemoteConfig(key, value, lastVersion, gid, sessionId);
        // After a 6000 refusal, fetches the current server version and pushes once more based on
        // it. If that fetch fails, version stays -6000 and the call fails.
        if (version != null && -6000L == version) {
            CommonConfigResult result = fetchRemoteConfig(key, lastVersion);
            if (result.result == CommonConfigResult.KeyCommonResult.HTTP_OK) {
                version = pushRemoteConfig(key, value, result.version, gid, sessionId);
            }
        }
        // For example, with lastVersion 4 and a server reply of 7, the push returns 7; the entry
        // is saved with version 7 and the method returns true. With lastVersion 0 and a reply of
        // 0, the result is 0, which counts as failure.
        if (version != null && version > 0) {
            newOne.put("version", version);
            cacheChanged = true;
        }
        if (cacheChanged) {
            saveCachedConfig(key, newOne);
        }
        return version != null && version > 0;
    }

    ////////////////////////////////////////////////settings////////////////////////////////////////////////

}
