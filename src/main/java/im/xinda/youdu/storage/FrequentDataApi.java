/*
 * Synchronizes the user's server-held lists with local storage. These cover frequent contacts,
 * departments and sessions, and favourite messages, plus a few app calls for hot contacts, opening
 * an app, getting an app URL and fetching notices. Each method builds a JSON body, posts it with
 * YDCipherHttp, and returns whatever its anonymous ResponseParser produces from the success or
 * error response. The list fetches send the version stored locally and, when they succeed, replace
 * the stored list and version together. The add and remove calls change local storage only when
 * the server reply holds a positive version, and that version is also stored so later fetches
 * start from it.
 */
package im.xinda.youdu.storage;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ResponseParser;
import im.xinda.youdu.model.YDCipherHttp;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FrequentDataApi {
    /**
     * Local lists and their version numbers are all read and written through storage.getStorage().
     */
    private DataManager storage;

    protected FrequentDataApi(DataManager storage) {
        this.storage = storage;
    }

    //////////////////////////////////////////////////////常用联系人//////////////////////////////////////////////////////

    /**
     * 【联系人】更新常用联系人
     */
    public List<Long> fetchFrequentContacts() {
        // The request carries only the locally stored contact list version.
        Map<String,Object> map=new HashMap<>();
        map.put("version",storage.getStorage().getFrequentContactVersion());
        return YDCipherHttp.post(YDURL.Frequent.ContactList, JSON.toJSONString(map), new ResponseParser<List<Long>>() {
            @Override
            public List<Long> parseSuccess(YDHttpResponse response) {
                return applyResponse(response);
            }

            @Override
            public List<Long> parseError(YDHttpResponse response) {
                return defaultResult(response);
            }

            // Copies the "gids" array into a list of longs. It then replaces both the stored
            // contact list and the stored version with the reply's contents, so the local list
            // mirrors the server's.
            public List<Long> applyResponse(YDHttpResponse response) {
                List<Long> list=new ArrayList<>();
                JSONArray array=response.getJsonBody().getJSONArray("gids");
                for (int i=0;i<array.size();i++){
                    list.add(array.getLongValue(i));
                }
                storage.getStorage().saveFrequentContacts(list);
                storage.getStorage().setFrequentContactVersion(response.getJsonBody().getLongValue("version"));
                return list;
            }

            // A failed request returns an empty list, so callers cannot tell it apart from a
            // server list that really is empty. Local storage is not touched.
            public List<Long> defaultResult(YDHttpResponse response) {
                return new ArrayList<Long>();
            }

        });
    }

    /**
     * 【联系人】添加常用联系人（云托）
     *
     * @param ids 联系人ids
     */
    public boolean addFrequentContacts(final Long... ids) {
        Map<String,Object> map=new HashMap<>();
        // The varargs array is serialized as a JSON array under "add", so several contacts are
        // sent in one request.
        map.put("add",ids);
        return YDCipherHttp.post(YDURL.Frequent.ContactAdd, JSON.toJSONString(map), new ResponseParser<Boolean>() {
            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                return applyResponse(response);
            }

            @Override
            public Boolean parseError(YDHttpResponse response) {
                return defaultResult(response);
            }


            public Boolean applyResponse(YDHttpResponse response) {
                long version=response.getJsonBody().getLongValue("version");
                Boolean ret=false;
                // A reply with a missing or zero version counts as failure. In that case neither
                // the version nor the local contact list changes, and false is returned.
                if(version>0) {
                    storage.getStorage().setFrequentContactVersion(version);
                    storage.getStorage().addFrequentContacts(ids);
                    ret=true;
                }
                return ret;
            }
            public Boolean defaultResult(YDHttpResponse response) {
                return false;
            }
        });
    }


    /**
     * 【联系人】删除常用联系人（云托）
     *
     * @param id 联系人id
     */
    public boolean removeFrequentContact(final long id) {
        Map<String,Object> map=new HashMap<>();
        // A single id is wrapped in a one-element array, matching the list form used under "add".
        map.put("rem",new long[]{id});
        return YDCipherHttp.post(YDURL.Frequent.ContactRemove, JSON.toJSONString(map), new ResponseParser<Boolean>() {
            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                return applyResponse(response);
            }

            @Override
            public Boolean parseError(YDHttpResponse response) {
                return defaultResult(response);
            }

            public Boolean applyResponse(YDHttpResponse response){
                long version=response.getJsonBody().getLongValue("version");
                Boolean ret=false;
                // Removes the contact locally only after the server confirms with a positive
                // version, keeping local and server lists in step.
                if(version>0) {
                    storage.getStorage().setFrequentContactVersion(version);
                    storage.getStorage().removeFrequentContact(id);
                    ret=true;
                }
                return ret;
            }

            public Boolean defaultResult(YDHttpResponse response) {
                return false;
            }
        });
    }

    //////////////////////////////////////////////////////常用联系人//////////////////////////////////////////////////////


    //////////////////////////////////////////////////////我的部门//////////////////////////////////////////////////////

    /**
     * 【我的部门】添加我的部门
     *
     * @param ids 部门的ids
     */
    public boolean addDepartments(final Long... ids) {
        Map<String,Object> map=new HashMap<>();
        // Same request shape as addFrequentContacts, but sent to the department endpoint.
        map.put("add",ids);
        return YDCipherHttp.post(YDURL.Frequent.DepartmentAdd,JSON.toJSONString(map),new ResponseParser<Boolean>(){
            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                return applyResponse(response);
            }

            @Override
            public Boolean parseError(YDHttpResponse response) {
                return defaultResult(response);
            }

            public Boolean applyResponse(YDHttpResponse response){
                long version=response.getJsonBody().getLongValue("version");
                Boolean ret=false;
                // A positive reply version is stored before the new department ids are added
                // locally. A zero version leaves local state unchanged.
                if(version>0){
                    storage.getStorage().setFrequentDeptsVersion(version);
                    storage.getStorage().addFrequentDepts(ids);
                    ret=true;
                }
                return ret;
            }
            public Boolean defaultResult(YDHttpResponse response) {
                return false;
            }
        });

    }

    /**
     * 【我的部门】查询我的部门列表（云托）
     */
    public List<Long> fetchDepartments() {
        Map<String,Object> map=new HashMap<>();
        // The request carries only the locally stored department list version.
        map.put("version",storage.getStorage().getFrequentDeptsVersion());
        return YDCipherHttp.post(YDURL.Frequent.DepartmentList, JSON.toJSONString(map), new ResponseParser<List<Long>>() {
            @Override
            public List<Long> parseSuccess(YDHttpResponse response) {
                return applyResponse(response);
            }

            @Override
            public List<Long> parseError(YDHttpResponse response) {
                return defaultResult(response);
            }

            // Reads the "depts" array, then replaces the stored department list and version in
            // full, just as fetchFrequentContacts does for contacts.
            public List<Long> applyResponse(YDHttpResponse response) {
                List<Long> list=new ArrayList<>();
                JSONArray array=response.getJsonBody().getJSONArray("depts");
                for (int i=0;i<array.size();i++){
                    list.add(array.getLongValue(i));
                }
                storage.getStorage().saveFrequentDepts(list);
                storage.getStorage().setFrequentDeptsVersion(response.getJsonBody().getLongValue("version"));
                return list;
            }

            // On error an empty list is returned and stored departments are kept.
            public List<Long> defaultResult(YDHttpResponse response) {
                return new ArrayList<Long>();
            }
        });
    }


    /**
     * 【我的部门】从我的部门移除部门（云托）
     *
     * @param id 部门id
     */
    public boolean removeDepartment(final long id) {
        Map<String,Object> map=new HashMap<>();
        // The id goes out as a one-element "rem" array.
        map.put("rem",new long[]{id});
        return YDCipherHttp.post(YDURL.Frequent.DepartmentRemove, JSON.toJSONString(map), new ResponseParser<Boolean>() {
            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                return applyResponse(response);
            }

            @Override
            public Boolean parseError(YDHttpResponse response) {
                return defaultResult(response);
            }

            public Boolean applyResponse(YDHttpResponse response){
                long version=response.getJsonBody().getLongValue("version");
                Boolean ret=false;
                // The department is removed locally only when the server returns a positive
                // version.
                if(version>0){
                    storage.getStorage().setFrequentDeptsVersion(version);
                    storage.getStorage().removeFrequentDept(id);
                    ret=true;
                }
                return ret;
            }

            public Boolean defaultResult(YDHttpResponse response) {
                return false;
            }
        });
    }

    //////////////////////////////////////////////////////我的部门//////////////////////////////////////////////////////


    //////////////////////////////////////////////////////我的会话//////////////////////////////////////////////////////

    /**
     * 【会话】更新我的会话列表
     */
    public List<String> fetchSessions() {
        Map<String,Object> map=new HashMap<>();
        // The request carries only the locally stored session list version.
        map.put("version",storage.getStorage().getFrequentSessionVersion());
        return YDCipherHttp.post(YDURL.Frequent.SessionList, JSON.toJSONString(map), new ResponseParser<List<String>>() {
            @Override
            public List<String> parseSuccess(YDHttpResponse response) {

                return applyResponse(response);
            }

            @Override
            public List<String> parseError(YDHttpResponse response) {

                return defaultResult(response);
            }
            public List<String> applyResponse(YDHttpResponse response) {
                List<String> list=new ArrayList<>();
                // A missing body or a missing "ssnes" array gives an empty list without touching
                // storage. Only a present array replaces the stored sessions and version.
                if(response.getJsonBody()!=null) {
                    JSONArray array = response.getJsonBody().getJSONArray("ssnes");
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            list.add(array.getString(i));
                        }
                        storage.getStorage().saveFrequentSessions(list);
                        storage.getStorage().setFrequentSessionVersion(response.getJsonBody().getLongValue("version"));
                    }
                }
                return list;
            }
            public List<String> defaultResult(YDHttpResponse response) {
                // Unlike the other fetches, an error returns null, so callers can tell a failed
                // request from an empty session list.
                return null;
            }
        });
    }



    //////////////////////////////////////////////////////我的会话//////////////////////////////////////////////////////

    //////////////////////////////////////////////////////我的消息//////////////////////////////////////////////////////

    /**
     * 【消息】添加收藏消息（云托）
     */
    public int addCollectionMessage(String sessionId, long msgId, long timex) {
        // The same message object is both sent to the server and, on success, stored locally as
        // the favourite entry.
        JSONObject message=new JSONObject();
        message.put("sessionId",sessionId);
        message.put("msgId",msgId);
        message.put("timex",timex);

        JSONObject recv=new JSONObject();
        // One message is sent inside a one-element "add" array.
        recv.put("add",new Object[]{message});
        String json= JSON.toJSONString(recv);
        return YDCipherHttp.post(YDURL.Collection.MsgAdd, json, new ResponseParser<Integer>() {
            @Override
            public Integer parseSuccess(YDHttpResponse response) {

                return applyResponse(response);
            }

            @Override
            public Integer parseError(YDHttpResponse response) {

                return defaultResult(response);
            }

            // Returns 1 when the server answers with a positive version, after storing that
            // version and the message. Any other success reply returns 0.
            public Integer applyResponse(YDHttpResponse response){
                long version=response.getJsonBody().getLongValue("version");
                Integer ret=0;
                if(version>0) {
                    storage.getStorage().setFavMsgVersion(version);
                    storage.getStorage().addFavMsg(message);
                    ret=1;
                }
                return ret;
            }

            // Maps a status-code error to an int. For example, code 4004 returns 2 and code 4005
            // returns 3; any other error returns 0.
            public Integer defaultResult(YDHttpResponse response) {
                if(YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorMessage())){
                    Integer code=response.getJsonBody().getJSONObject("status").getInteger("code");
                    if(code==4004){
                        return 2;
                    }
                    if(code==4005){
                        return 3;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * 【消息】移除收藏消息（云托）
     */
    public boolean removeCollectionMessages(final JSONObject message) {
        // The caller's message object is sent as-is under "rem", and the same object is passed to
        // removeFavMsg on success.
        JSONObject recv=new JSONObject();
        recv.put("rem",new Object[]{message});
        String json= JSON.toJSONString(recv);
        return YDCipherHttp.post(YDURL.Collection.MsgRemove, json, new ResponseParser<Boolean>() {
            @Override
            public Boolean parseSuccess(YDHttpResponse response) {

                return applyResponse(response);
            }

            @Override
            public Boolean parseError(YDHttpResponse response) {
                return defaultResult(response);
            }

            public Boolean applyResponse(YDHttpResponse response){
                long version=response.getJsonBody().getLongValue("version");
                Boolean ret=false;
                // Local favourites change only when the reply version is positive. Otherwise false
                // is returned and nothing is removed.
                if(version>0) {
                    storage.getStorage().setFavMsgVersion(version);
                    storage.getStorage().removeFavMsg(message);
                    ret=true;
                }
                return ret;
            }

            public Boolean defaultResult(YDHttpResponse response) {
                return false;
            }
        });
    }


    /**
     * 【消息】收藏消息列表（云托）
     */
    public List<JSONObject> fetchCollectionMessages() {
        Map<String,Object> map=new HashMap<>();
        // The request carries only the locally stored favourite message version.
        map.put("version",storage.getStorage().getFavMsgVersion());
        String json= JSON.toJSONString(map);
        return YDCipherHttp.post(YDURL.Collection.MsgList, json, new ResponseParser<List<JSONObject>>() {
            @Override
            public List<JSONObject> parseSuccess(YDHttpResponse response) {

                return applyResponse(response);
            }

            @Override
            public List<JSONObject> parseError(YDHttpResponse response) {
                return defaultResult(response);
            }

            public List<JSONObject> applyResponse(YDHttpResponse response) {
                List<JSONObject> list=new ArrayList<>();
                long version=response.getJsonBody().getLongValue("version");
                JSONArray array=response.getJsonBody().getJSONArray("list");
                // Only a positive reply version replaces the stored favourites and version.
                // Otherwise an empty list is returned and storage is kept.
                if(version>0) {
                    for (int i = 0; i < array.size(); i++) {
                        list.add(array.getJSONObject(i));
                    }
                    storage.getStorage().setFavMsgVersion(version);
                    storage.getStorage().saveFavMsgs(list);
                }
                return list;
            }
            public List<JSONObject> defaultResult(YDHttpResponse response) {
                // Errors also yield an empty list, the same as a reply without a positive version.
                return new ArrayList<JSONObject>();
            }
        });
    }


    //////////////////////////////////////////////////////我的消息//////////////////////////////////////////////////////


    //////////////////////////////////////////////////////热联人//////////////////////////////////////////////////////



    /**
     * 【热联人】更新热联人（云托）
     */
    public void addHotContact() {
        JSONObject recv=new JSONObject();
        // Sends every hot contact held locally under "info".
        recv.put("info",storage.getStorage().getHotContacts());
        String json= JSON.toJSONString(recv);
        // The parsed true/false result is stored but not used, so the caller gets no report of
        // success or failure.
        Boolean hotContact = YDCipherHttp.post(YDURL.Frequent.HotContactAdd, json, new ResponseParser<Boolean>() {
            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                return applyResponse(response);
            }

            @Override
            public Boolean parseError(YDHttpResponse response) {
                return defaultResult(response);
            }
            public Boolean applyResponse(YDHttpResponse response){
                return true;
            }
            public Boolean defaultResult(YDHttpResponse response) {
                return false;
            }
        });
    }

    //////////////////////////////////////////////////////热联人//////////////////////////////////////////////////////


    //////////////////////////////////////////////////////会话///////////////////////////////////////////////////////
    /**
     * 【会话】添加会话列表（云托）
     */
    public boolean addSessions(final String... ids) {
        JSONObject recv=new JSONObject();
        // All session ids are sent in one "add" array, and the same ids are added locally on
        // success.
        recv.put("add",ids);
        String json= JSON.toJSONString(recv);

        return YDCipherHttp.post(YDURL.Frequent.SessionAdd, json, new ResponseParser<Boolean>() {
            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                return applyResponse(response);
            }

            @Override
            public Boolean parseError(YDHttpResponse response) {
                return defaultResult(response);
            }

            public Boolean applyResponse(YDHttpResponse response){
                long version=response.getJsonBody().getLongValue("version");
                Boolean ret=false;
                // A positive reply version is stored with the added sessions. A zero version
                // leaves local sessions unchanged.
                if(version>0) {
                    storage.getStorage().setFrequentSessionVersion(version);
                    storage.getStorage().addFrequentSessions(ids);
                    ret=true;
                }
                return ret;
            }

            public Boolean defaultResult(YDHttpResponse response) {
                return false;
            }

        });

    }

    /**
     * 【会话】移除我的会话（云托）
     *
     * @param id 会话id
     */
    public boolean removeSession(final String id) {
        Map<String,Object> map=new HashMap<>();
        // The single session id is sent as a one-element "rem" array.
        map.put("rem",new String[]{id});
        String json= JSON.toJSONString(map);
        return YDCipherHttp.post(YDURL.Frequent.SessionRemove, json, new ResponseParser<Boolean>() {

            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                return applyResponse(response);
            }

            @Override
            public Boolean parseError(YDHttpResponse response) {

                return defaultResult(response);
            }

            public Boolean applyResponse(YDHttpResponse response){
                long version=response.getJsonBody().getLongValue("version");
                Boolean ret=false;
                // The session is removed locally only after the server answers with a positive
                // version.
                if(version>0) {
                    storage.getStorage().setFrequentSessionVersion(version);
                    storage.getStorage().removeFrequentSession(id);
                    ret=true;
                }
                return ret;
            }

            public Boolean defaultResult(YDHttpResponse response) {
                return false;
            }
        });
    }

    //////////////////////////////////////////////////////会话///////////////////////////////////////////////////////

    //////////////////////////////////////////////////////APP///////////////////////////////////////////////////////

    /**
     * 【APP】云托打开APP,接口记录一下appId
     */
    public boolean openApp(String appId) {
        JSONObject body = new JSONObject();
        body.put("appId", appId);

        // Returns true for any success reply, without reading the body, and false on error.
        return YDCipherHttp.post(YDURL.Apps.AppSessionOpen, body.toJSONString(), new ResponseParser<Boolean>() {
            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                return applyResponse(response);
            }

            @Override
            public Boolean parseError(YDHttpResponse response) {
                return defaultResult(response);
            }

            public Boolean applyResponse(YDHttpResponse response){
                return true;
            }

            public Boolean defaultResult(YDHttpResponse response) {
                return false;
            }
        });
    }

    /**
     * 【APP】云托请求获得APP的URL
     * 返回值第一项为错误提示，第二项为URL
     */
    public Pair<String, String> fetchAppUrl(final String appId) {
        JSONObject body = new JSONObject();
        body.put("appId", appId);

        // The pair holds an error message first and a URL second. On success the message is null;
        // on error the URL is null.
        return YDCipherHttp.post(YDURL.Apps.UrlGet, body.toJSONString(), new ResponseParser<Pair<String, String>>() {
            @Override
            public Pair<String, String> parseSuccess(YDHttpResponse response) {

                return applyResponse(response);
            }

            @Override
            public Pair<String, String> parseError(YDHttpResponse response) {

                return defaultResult(response);
            }

            public Pair<String, String> applyResponse(YDHttpResponse response){
                String url=null;
                String message=null;
                // When the response is present, the URL is read from "url". A null response
                // instead gives the generic "failed to get URL" message with no URL.
                if(response!=null){
                    String tempUrl = response.getJsonBody().getString("url");
                    url=tempUrl;
                }else {
                    message=ResourceUtils.getString(ResourceIds.StringRes.cannot_open_failed_to_get_url);
                }
                return new Pair<>(message,url);
            }
            public Pair<String, String> defaultResult(YDHttpResponse response) {
                String message;
                // Codes 3100 to 3103 each choose their own localized message. Any other error code
                // falls back to the generic "failed to get URL" text.
                if(response.getJsonStatusCode()==3100){
                    message=ResourceUtils.getString(ResourceIds.StringRes.cannot_open_admin_not_config_email);
                }else if(response.getJsonStatusCode()==3101){
                    message=ResourceUtils.getString(ResourceIds.StringRes.cannot_open_admin_not_config_secret);
                }else if(response.getJsonStatusCode()==3102){
                    message=ResourceUtils.getString(ResourceIds.StringRes.cannot_open_contact_enterprise_mail);
                }else if(response.getJsonStatusCode()==3103) {
                    message = ResourceUtils.getString(ResourceIds.StringRes.cannot_open_email_invalid);
                }else {
                    message = ResourceUtils.getString(ResourceIds.StringRes.cannot_open_failed_to_get_url);
                }
                return  new Pair<>(message,null);
            }
        });
    }



    /**
     * 【APP】通知（云托）
     */
    public List<AppNotice> fetchAppNotices() {
        // Posts with no body, so no local version is sent for notices.
        return YDCipherHttp.postEmpty(YDURL.Apps.APP_NOTICE, new ResponseParser<List<AppNotice>>() {
            @Override
            public List<AppNotice> parseSuccess(YDHttpResponse response) {
                return applyResponse(response);
            }

            @Override
            public List<AppNotice> parseError(YDHttpResponse response) {

                return defaultResult(response);
            }

            public List<AppNotice> applyResponse(YDHttpResponse response) {
                List<AppNotice> list=null;
                // "notices" is read as a string and parsed as a JSON array on its own. An empty or
                // missing string returns null and leaves stored notices untouched.
                String jsonString = response.getJsonBody().getString("notices");
                if(StringUtils.isEmpty(jsonString)){
                    list=null;
                }else {
                    list=new ArrayList<>();
                    JSONArray array=JSON.parseArray(jsonString);
                    // If the string cannot be read as an array, an empty list is still saved,
                    // which clears the stored notices.
                    if(array!=null){
                        for (int i=0;i<array.size();i++){
                            JSONObject result=array.getJSONObject(i);
                            AppNotice appNotice=new AppNotice();
                            appNotice.setAppId(result.getString("appId"));
                            appNotice.setCount(result.getIntValue("count"));
                            appNotice.setTip(result.getString("tip"));
                            list.add(appNotice);
                        }
                    }
                    storage.getStorage().saveAppNotices(list);
                }
                return list;
            }

            public List<AppNotice> defaultResult(YDHttpResponse response) {
                // Errors return null, the same as a reply with no notices, so callers cannot tell
                // the two apart.
                return null;
            }
        });
    }

    //////////////////////////////////////////////////////APP///////////////////////////////////////////////////////

}
