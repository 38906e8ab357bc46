/*
 * Keeps the app menu of each session and asks the server for it. Menus are read through the common
 * config manager under a key built from the session's base id. requestAppMenu posts an app id and
 * session key over the encrypted HTTP client and reports only whether the response parsed as
 * success.
 */
package im.xinda.youdu.storage;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.model.ResponseParser;
import im.xinda.youdu.model.YDCipherHttp;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.utils.CommonConfigResult;

public class AppMenuStorage {

    private DataManager context;


    protected AppMenuStorage(DataManager dataManager) {
        this.context = dataManager;
    }

    /**
     * Keyed by base id, so session ids that share a base id share one menu entry.
     */
    private String appMenuKey(String sessionId) {
        return "appMenu:" + Session.getBaseId(sessionId);
    }

    public CommonConfigResult getAppMenu(String sessionId) {
        return context.getCommonConfigManager().getConfig(appMenuKey(sessionId), false);
    }

    /**
     * Uses the same key as getAppMenu; the only difference is passing true instead of false to
     * getConfig.
     */
    public CommonConfigResult getAppMenuOrCreate(String sessionId, long appId) {
        return context.getCommonConfigManager().getConfig(appMenuKey(sessionId), true);
    }
    /**
     * Returns the parser's verdict: true from parseSuccess, false from parseError. The response
     * body itself is never read.
     */
    public boolean requestAppMenu(String appId, String session) {
        JSONObject req = new JSONObject();
        JSONObject  paramJson = new JSONObject();
        paramJson.put("appId", appId);
        paramJson.put("key", session);
        req.put("req", paramJson);
        ResponseParser<Boolean> parser = new ResponseParser<Boolean>() {
            public Boolean parseSuccess(YDHttpResponse response) {
                return true;
            }

            public Boolean parseError(YDHttpResponse response) {
                return false;
            }
        };
        return YDCipherHttp.post(YDURL.AppSession.GetAppMenuMsg, req.toJSONString(), parser);
    }
}
