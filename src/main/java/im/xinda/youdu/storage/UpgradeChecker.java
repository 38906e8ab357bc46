/*
 * Checks for a client upgrade in two requests: it asks the server for its type and version, then
 * posts those with the app's version code, build flavor and buin to the upgrade endpoint through
 * YDRedirectHttp and builds an UpgradeInfo from the reply. The time saved in UpgradeCache limits
 * checks to one per two hours unless forced, and it is saved only when an UpgradeInfo comes back.
 * It also posts statistics on a background task, handing the result to ApiClient2 on the main
 * thread, and downloads packages into the apks directory.
 */
package im.xinda.youdu.storage;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.PackageUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ApiClient2;
import im.xinda.youdu.model.ResponseParser;
import im.xinda.youdu.model.YDCipherHttp;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDRedirectHttp;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResultCallback;

public class UpgradeChecker {
    private final int appType = 1001;
    /**
     * Holds the account's buin, read once in the constructor and sent as the buin field of the
     * upgrade request.
     */
    private int clientVersion = 0;

    private DataManager store;

    protected UpgradeChecker(DataManager store) {
        this.store = store;
        this.clientVersion = this.store.getAccount().getBuin();
    }

    private class ServerInfo {
        public String type = "";
        public int version = 0;
    }

    public UpgradeInfo checkUpgrade(boolean force) {
        UpgradeInfo result = null;
        //don't check it within a limited time.
        long lastTime = store.getUpgradeCache().getUpgradeTime();
        long currentTime = System.currentTimeMillis();

        // 7200000 ms is two hours: an unforced check is skipped while the saved time lies within
        // the past two hours. E.g. with 1000 saved, now 7201000 skips and now 7201001 checks; a
        // saved time ahead of now fails the second test, so it does not block checks.
        if (!force && (lastTime + 7200000L) >= currentTime && currentTime >= lastTime)
            return null;

        //first, fetch server version & type
        ServerInfo serverInfo = fetchServerInfo();
        // An error reply yields an empty type, which ends the check without saving the time.
        if (serverInfo == null || StringUtils.isEmpty(serverInfo.type)) {
            return null; // failed to check
        }
        // The version is saved before the upgrade request, so getServerVersion has it even when
        // that request fails.
        store.getSettingCache().setServerVersion(serverInfo.version);
        //then, fetch upgrade info
        int versionName = PackageUtils.getVersionCode(AppContext.instance.getContext());
        String userType = AppCommonUtils.getBuildFlavor(AppContext.instance.getContext());
        result = requestUpgradeInfo(serverInfo, versionName, clientVersion, userType);
        if (result != null) {
            // Saving the time only on a result lets a failed request be retried on the next call
            // rather than after two hours.
            store.getUpgradeCache().saveUpgradeTime();
        }
        return result;
    }

    /**
     * Both parser branches build a ServerInfo, keeping type "" and version 0 for an error reply or
     * a missing ack.
     */
    private ServerInfo fetchServerInfo() {
        return YDCipherHttp.postEmpty(YDURL.Upgrade.ServerInfo, new ResponseParser<ServerInfo>() {
            @Override
            public ServerInfo parseSuccess(YDHttpResponse rsp) {
                ServerInfo serverInfo = new ServerInfo();
                if (rsp.getJsonBody() != null) {
                    JSONObject json = rsp.getJsonBody().getJSONObject("ack");
                    if (json != null) {
                        serverInfo.type = json.getString("type");
                        serverInfo.version = json.getIntValue("version");
                    }
                }
                return serverInfo;
            }

            @Override
            public ServerInfo parseError(YDHttpResponse rsp) {
                return new ServerInfo();
            }
        });
    }

    /**
     * Sends {"info":{cType, userType, serVer, serType, buin, cVer}}, with cType read from a string
     * resource and userType from the build flavor.
     */
    private UpgradeInfo requestUpgradeInfo(ServerInfo serverInfo, int versionName, int buin, String userType) {
        JSONObject json1 = new JSONObject();
        json1.put("cType", AppContext.instance.getContext().getString(ResourceIds.StringRes.cType));
        json1.put("userType", AppCommonUtils.getBuildFlavor(AppContext.instance.getContext()));
        json1.put("serVer", serverInfo.version);
        json1.put("serType", serverInfo.type);
        json1.put("buin", buin);
        json1.put("cVer", versionName);

        JSONObject json2 = new JSONObject();
        json2.put("info", json1);
        String params = json2.toJSONString();

        return YDRedirectHttp.post(YDRedirectHttp.Type.Upgrade, YDURL.Upgrade.Info, params, new ResponseParser<UpgradeInfo>() {
            @Override
            public UpgradeInfo parseSuccess(YDHttpResponse rsp) {
                UpgradeInfo info = null;
                // No rsp object gives null; a missing string field comes through as null and a
                // missing boolean as false.
                JSONObject json = rsp.getJsonBody().getJSONObject("rsp");
                if (json != null) {
                    String title = json.getString("hisUrl");
                    String version = json.getString("verStr");
                    boolean flag = json.getBooleanValue("hasNewVersion");
                    String descUrl = json.getString("descUrl");
                    String desc = json.getString("upDesc");
                    boolean force = json.getBooleanValue("isForce");
                    String link = json.getString("url");
                    // Argument order must match UpgradeInfo's constructor: several are Strings, so
                    // swapping two would still compile.
                    info = new UpgradeInfo(flag, title, version, force, link, descUrl, desc);
                }
                return info;
            }

            @Override
            public UpgradeInfo parseError(YDHttpResponse rsp) {
                return null;
            }
        });
    }

    /**
     * Returns at once: the post runs on the global executor and its Boolean result is then passed
     * to ApiClient2 on the main thread, which is the only place the outcome is reported.
     */
    public void reportStatistic(final String data) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                JSONObject json = new JSONObject();
                json.put("data", data);

                final Boolean result = YDRedirectHttp.post(YDRedirectHttp.Type.Statis, YDURL.Setting.Check, json.toJSONString(),new ResponseParser<Boolean>() {
                    @Override
                    public Boolean parseSuccess(YDHttpResponse rsp) {
                        return true;
                    }

                    @Override
                    public Boolean parseError(YDHttpResponse rsp) {
                        return false;
                    }
                });
                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        ApiClient2.getInstance().setStatisReportResult(result);
                    }
                });
            }
        });

    }

    /**
     * Downloads link into FileUtils.apksDir under fileName, reporting through callback, and
     * returns what AppCommonUtils.downloadFile returns.
     */
    public String transferFile(final String link, final String fileName, ResultCallback<Integer> callback) {
        return AppCommonUtils.downloadFile(link, FileUtils.apksDir, fileName, callback);
    }

    /**
     * Makes a fresh server request on every call and stores nothing; an error reply gives version
     * 0 through parseError, and a null result also gives 0.
     */
    public long getServerVersionCode() {
        ServerInfo serverInfo = fetchServerInfo();
        return (serverInfo != null)
                ? serverInfo.version
                : 0;
    }
}
