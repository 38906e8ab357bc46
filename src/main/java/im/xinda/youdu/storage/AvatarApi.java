/*
 * Client for the server's avatar endpoints, sent through YDCipherHttp. Each method builds an
 * optional JSON body, posts it to a YDURL.Avatar address and passes the response to a
 * ResponseParser, whose parseSuccess turns the JSON body into the return value. Errors yield null,
 * except in the switch check, which treats an error as switched on.
 */
package im.xinda.youdu.storage;

import android.util.LongSparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.model.ResponseParser;
import im.xinda.youdu.model.YDCipherHttp;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;

import java.util.List;

public class AvatarApi {

    private final DataManager owner;

    protected AvatarApi(DataManager owner) {
        this.owner = owner;
    }

    public boolean isAvatarSwitchOn() {
        // Posts with no body; on success the feature counts as on only when the switch field
        // equals 1, so 0 gives false.
        return YDCipherHttp.postEmpty(YDURL.Avatar.Switch, new ResponseParser<Boolean>() {
            @Override
            public Boolean parseSuccess(YDHttpResponse resp) {
                return resp.getJsonBody().getInteger("switch") == 1;
            }

            @Override
            public Boolean parseError(YDHttpResponse resp) {
                // A failed request reports the switch as on.
                return true;
            }
        });
    }

    public String uploadAvatar(String fileURL) {
        // Uploads the local file and returns the server's fileId for it, or null on error.
        return YDCipherHttp.uploadFile(YDURL.Avatar.Upload, fileURL, new ResponseParser<String>() {
            @Override
            public String parseSuccess(YDHttpResponse resp) {
                return resp.getJsonBody().getString("fileId");
            }

            @Override
            public String parseError(YDHttpResponse resp) {
                return null;
            }
        });
    }

    /**
     * Sends the gids as a JSON array and maps each returned gid to its avatar fileId. A success
     * without a JSON body yields null, and so does an error.
     */
    public LongSparseArray<String> getUserFileIds(List<Long> gids) {
        JSONObject post = new JSONObject();
        post.put("gids", gids);
        return YDCipherHttp.post(YDURL.Avatar.UserFileIdList, post.toJSONString(), new ResponseParser<LongSparseArray<String>>() {
            @Override
            public LongSparseArray<String> parseSuccess(YDHttpResponse resp) {
                LongSparseArray<String> result = null;

                if (resp.getJsonBody() != null) {
                    JSONArray array = resp.getJsonBody().getJSONArray("list");
                    result = new LongSparseArray<>(array.size());

                    for (int i = 0; i < array.size(); i++) {
                        result.put(array.getJSONObject(i).getLongValue("gid"), array.getJSONObject(i).getString("fileId"));
                    }
                }

                return result;
            }

            @Override
            public LongSparseArray<String> parseError(YDHttpResponse resp) {
                return null;
            }
        });
    }

    /**
     * Asks for the avatar fileId of one session; null on error.
     */
    public String getSessionFileId(String sessionId) {
        JSONObject post = new JSONObject();
        post.put("sessionId", sessionId);
        return YDCipherHttp.post(YDURL.Avatar.GetSessionFileId, post.toJSONString(), new ResponseParser<String>() {
            @Override
            public String parseSuccess(YDHttpResponse resp) {
                return resp.getJsonBody().getString("fileId");
            }

            @Override
            public String parseError(YDHttpResponse resp) {
                return null;
            }
        });
    }
}
