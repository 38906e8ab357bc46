/*
 * Implements the upload model by posting JSON through YDCipherHttp to server endpoints that hand
 * out an upload token and key, record a finished upload, and return a download URL with its
 * encryption key. The byte transfer itself goes to Qiniu's UploadManager. The upload API type is
 * asked of the server once and then cached in uploadApiType. Each request supplies a
 * ResponseParser whose parseSuccess and parseError callbacks decide what the call returns.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.StringUtils;

public class QiniuUploadModel extends YDUploadModel {
    private final ModelManagerImpl context;
    /**
     * Stays null when the UploadManager constructor throws, because that exception is only logged.
     */
    private com.qiniu.android.storage.UploadManager qiniuUploader;
    /**
     * Null until first resolved, and written both by getApiType and by the parser inside
     * fetchUploadApiType.
     */
    UPLOAD_API_TYPE uploadApiType;

    protected QiniuUploadModel(ModelManagerImpl context) {
        this.context = context;
        try {
            qiniuUploader = new com.qiniu.android.storage.UploadManager();
        }catch (Exception e) {
            LogUtils.error(e);
        }
    }

    @Override
    public UPLOAD_API_TYPE getApiType() {
        // A null result is not cached as a value, so the next call asks the server again.
        if (uploadApiType == null) {
            uploadApiType = fetchUploadApiType();
        }
        return uploadApiType;
    }

    @Override
    public Pair<Boolean, Pair<String, String>> checkUploadFile(String fileId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fileId", fileId);

        return YDCipherHttp.post(YDURL.QINIUUPLOAD.QINIU_UPLOAD_TOKEN,
                jsonObject.toJSONString(), new ResponseParser<Pair<Boolean, Pair<String, String>>>() {
                    @Override
                    public Pair<Boolean, Pair<String, String>> parseSuccess(YDHttpResponse response) {
                        // In this branch status 1001 gives (false, null). Status 1003 posts
                        // SERVER_EXCEED_LIMIT and then falls through to default, so it also
                        // returns null, as any other status does.
                        int status = response.getResponseJsonStatusCode();
                        switch(status) {
                            case 1001:
                                return new Pair<Boolean, Pair<String, String>>(false, null);
                            case 1003:
                                NotificationCenter.post("SERVER_EXCEED_LIMIT");
                            default:
                                return null;
                        }
                    }

                    @Override
                    public Pair<Boolean, Pair<String, String>> parseError(YDHttpResponse response) {
                        // 获取token
                        JSONObject rsp = response.getJsonBody().getJSONObject("rsp");
                        // The inner pair is built as (key, token), so first is the key and second
                        // is the token.
                        String token = rsp.getString("token");
                        String key = rsp.getString("key");
                        return new Pair<>(true, new Pair<String, String>(key, token));
                    }
                });
    }

    @Override
    public boolean recordUpload(String fileId, long fileSize, String fileName, String encryptKey) {
        // The fields are nested under a "req" object, while the token and download-URL requests
        // send fileId at the top level.
        JSONObject req = new JSONObject();
        req.put("fileId", fileId);
        req.put("size", fileSize);
        req.put("name", fileName);
        req.put("enKey", encryptKey);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("req",req);

        // The parseError branch yields true and the parseSuccess branch yields false.
        return YDCipherHttp.post(YDURL.QINIUUPLOAD.QINIU_UPLOAD_RECORD, jsonObject.toJSONString(), new ResponseParser<Boolean>() {
            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                return recordFailed(response);
            }

            @Override
            public Boolean parseError(YDHttpResponse response) {
                return recordSucceeded(response);
            }

            public Boolean recordSucceeded(YDHttpResponse response) {
                return true;
            }
            public Boolean recordFailed(YDHttpResponse response) {
                return false;
            }
        });
    }

    @Override
    public Pair<String, String> getDownloadUrl(String fileId) {
        JSONObject req = new JSONObject();
        req.put("fileId", fileId);
        return YDCipherHttp.post(YDURL.QINIUUPLOAD.QINIU_GET_DOWNLOAD_URL, req.toJSONString(), new ResponseParser<Pair<String, String>>() {
            @Override
            public Pair<String, String> parseSuccess(YDHttpResponse response) {
                return parseFailure(response);
            }

            @Override
            public Pair<String, String> parseError(YDHttpResponse response) {
                return parseDownloadUrl(response);
            }

            public Pair<String, String> parseDownloadUrl(YDHttpResponse response) {

                // The whole response is serialised only when debug logging is on, so normal runs
                // skip that cost.
                if (LogUtils.debugEnabled) {
                    LogUtils.debug("resp " + JSON.toJSONString(response));
                }

                // 获取url
                JSONObject rsp = response.getJsonBody().getJSONObject("rsp");
                String url = rsp.getString("url");
                String key = rsp.getString("enKey");

                // The pair is (url, enKey), read from the "rsp" object.
                return new Pair<String, String>(url, key);
            }

            public Pair<String, String> parseFailure(YDHttpResponse response) {
                return null;
            }
        });
    }

    @Override
    public void uploadFile(String filePath, String key, String uploadToken, com.qiniu.android.storage.UpCompletionHandler completionHandler, com.qiniu.android.storage.UploadOptions options) {
        // Returns at once; the result of the transfer is reported only through completionHandler.
        qiniuUploader.put(filePath, key, uploadToken, completionHandler, options);
    }


    private UPLOAD_API_TYPE fetchUploadApiType() {
        // Sends no request body.
        return YDCipherHttp.postEmpty(YDURL.QINIUUPLOAD.UPLOAD_API_TYPE, new ResponseParser<UPLOAD_API_TYPE>() {
            @Override
            public UPLOAD_API_TYPE parseSuccess(YDHttpResponse response) {
                return defaultApiType(response);
            }

            @Override
            public UPLOAD_API_TYPE parseError(YDHttpResponse response) {
                return parseApiType(response);
            }

            public UPLOAD_API_TYPE parseApiType(YDHttpResponse response) {
                // The value "qiniu" in any letter case maps to QINIU, and any other non-empty
                // value maps to YOUDU. When the value is empty or missing, the field is left as it
                // was and returned, which can be null.
                String type = response.getJsonBody().getString("type");
                if (!StringUtils.isEmpty(type)) {
                    if (type.equalsIgnoreCase("qiniu")) {
                        uploadApiType = UPLOAD_API_TYPE.QINIU;
                    } else {
                        uploadApiType = UPLOAD_API_TYPE.YOUDU;
                    }
                }
                return uploadApiType;
            }

            public UPLOAD_API_TYPE defaultApiType(YDHttpResponse response) {
                // The parseSuccess branch ignores the response and always reports YOUDU.
                return UPLOAD_API_TYPE.YOUDU;
            }
        });
    }

}
