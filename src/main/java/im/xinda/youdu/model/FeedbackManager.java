/*
 * Sends user feedback and crash reports to the statistics feedback endpoints as multipart posts.
 * submitFeedback builds and posts its request in a background job and reports success through a
 * notification. submitCrashReport packs a report into JSON, uploading it at once on Wi-Fi and
 * otherwise appending it to the kCrashKeys preference. resendCachedCrashReports later uploads that
 * list on Wi-Fi and trims what it read. Both writers of the list hold the FeedbackManager class
 * lock, so reports appended during a resend survive the trim.
 */
package im.xinda.youdu.model;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.jgapi.ApiClient;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.jgapi.RedirectHttp;
import im.xinda.youdu.jgapi_impl.PlatformApiImpl;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.DeviceUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.stats.FileCache;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.Preferences;
import im.xinda.youdu.utils.task.AsyncTask2;
import im.xinda.youdu.utils.task.BackgroundJob;
import im.xinda.youdu.utils.task.BackgroundTaskManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedbackManager extends RequestModel {
        protected FeedbackManager() {
    }

    @Override
    public void submitFeedback(String buin, String gid, String file, List<String> paths, String content, String sender) {
        // File ids are computed on the calling thread, before the job is queued.
        String fileId = CipherHttp.FileId(file);

        // Keyed by file id, so paths sharing an id collapse to the last one and paths with an
        // empty id are dropped. Iteration order is HashMap order, so image numbers need not follow
        // the list order.
        final HashMap<String, String> fileMap = new HashMap<String, String>();
        if (paths != null) {
            for (String path : paths) {
                String id = CipherHttp.FileId(path);
                if (!StringUtils.isEmpty(id)) {
                    fileMap.put(id, path);
                }

            }
        }
        BackgroundTaskManager.submitTask(new AsyncTask2<>(new BackgroundJob<Void>() {
            @Override
            public Void call() throws Exception {
                // Client version, OS, locale and device details are gathered inside the job, on
                // the background thread.
                ApiClient apiClient = new PlatformApiImpl().GetApiClient();
                RedirectHttp apiCaller = ApiClient2.getInstance().createFeedbackRedirectHttp("/v3/api/jgstatisc/client.feedback");

                apiCaller.AddMultiTextPart("clientVer", apiClient.Version());
                apiCaller.AddMultiTextPart("osVer", apiClient.OsVersion());
                apiCaller.AddMultiTextPart("lcid", apiClient.Lcid());
                apiCaller.AddMultiTextPart("deviceId", DeviceUtils.getFirstUuid(AppContext.instance.getContext()));
                apiCaller.AddMultiTextPart("deviceType", String.valueOf(apiClient.DeviceType()));
                apiCaller.AddMultiTextPart("deviceName", apiClient.DeviceName());
                apiCaller.AddMultiTextPart("buin", String.valueOf(buin));
                apiCaller.AddMultiTextPart("gid", String.valueOf(gid));
                apiCaller.AddMultiTextPart("content", content);
                apiCaller.AddMultiTextPart("mobile", sender);
                apiCaller.AddMultiTextPart("fileId", fileId);
                apiCaller.AddMultiFilePart("file", file);
                // Each image gets a pair of parts numbered from 1: with two images, image1 with
                // image1Id and image2 with image2Id.
                int i = 1;
                Set<Map.Entry<String, String>> entrySet = fileMap.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    apiCaller.AddMultiFilePart("image" + i, entry.getValue());
                    apiCaller.AddMultiTextPart("image" + i + "Id", entry.getKey());
                    i++;
                }

                if (apiCaller != null) {
                    // Success depends only on the HTTP status, unlike uploadCrashReport, which
                    // also checks the JSON status code. The body is used only to log failures when
                    // debug logging is on.
                    HttpResp response = apiCaller.PostFile("");
                    String json = response.Body();
                    if (response.IsHttpOk()) {
                        notifyFeedbackResult(true);
                    } else {
                        if (LogUtils.debugEnabled) {
                            LogUtils.debug("feedback failed:" + json);
                        }
                        notifyFeedbackResult(false);
                    }
                }
                return null;
            }
        }));

    }

    /**
     * Cached reports are sent only on Wi-Fi. The reports read in one pass are cleared after it, even
     * for reports whose upload failed, since uploadCrashReport logs failures without rethrowing.
     */
    public static void resendCachedCrashReports() {
        if (AppCommonUtils.isWifiConnected(AppContext.instance.getContext())) {
            TaskExecutors.global().execute(new Task() {
                @Override
                public void run() throws Exception {
                    JSONArray arrays = Preferences.getInstance(AppContext.instance.getContext()).getJsonArray("kCrashKeys");
                    if (arrays != null) {
                        for (int j = 0; j < arrays.length(); j++) {
                            JSONObject json = arrays.getJSONObject(j);
                            uploadCrashReport(json);
                        }
                        synchronized (FeedbackManager.class) {
                            // Reports appended by submitCrashReport during the uploads sit after
                            // the ones read, so copying from index arrays.length() keeps just
                            // those. With 3 read and 5 now stored, entries 3 and 4 remain.
                            JSONArray current = Preferences.getInstance(AppContext.instance.getContext()).getJsonArray("kCrashKeys");
                            JSONArray rest = new JSONArray();
                            for (int k = arrays.length(); current != null && k < current.length(); k++) {
                                rest.put(current.get(k));
                            }
                            Preferences.getInstance(AppContext.instance.getContext()).putJsonArray("kCrashKeys", rest);
                        }
                    }
                }
            });

        }
    }

    @Override
    public void submitCrashReport(String content, String file) {
        ApiClient apiClient = new PlatformApiImpl().GetApiClient();
        String buin = AppContext.instance.getModelManager().getAccountInfo().getBuin() + "";
        String gid = AppContext.instance.getModelManager().getAccountInfo().getGid() + "";
        // If a put throws, the error is logged and the partly filled object is still cached or
        // uploaded. uploadCrashReport's getString then fails on the missing key and logs it.
        JSONObject json = new JSONObject();
        try {
            json.put("buin", buin);
            json.put("gid", gid);
            json.put("clientVer", apiClient.Version());
            json.put("osVer", apiClient.OsVersion());
            json.put("deviceId", apiClient.DeviceId());
            json.put("deviceType", String.valueOf(apiClient.DeviceType()));
            json.put("content", content);
            json.put("file1", file);

        } catch (Exception ex) {
            LogUtils.error(ex);
        }

        // This runs read-append-write on the calling thread, guarded by the same lock as the
        // background clear in resendCachedCrashReports.
        if (!AppCommonUtils.isWifiConnected(AppContext.instance.getContext())) {
            synchronized (FeedbackManager.class) {
                JSONArray array = Preferences.getInstance(AppContext.instance.getContext()).getJsonArray("kCrashKeys");
                if (array == null) array = new JSONArray();
                array.put(json);
                Preferences.getInstance(AppContext.instance.getContext()).putJsonArray("kCrashKeys", array);
            }
        } else {
            // On Wi-Fi the upload runs synchronously on the caller's thread.
            uploadCrashReport(json);
        }
    }

    /**
     * Rebuilds the multipart request from the stored JSON fields. Missing keys, failed posts and
     * other errors are logged and swallowed, so callers cannot tell whether a report arrived.
     */
    private static void uploadCrashReport(JSONObject json) {
        RedirectHttp apiCaller = ApiClient2.getInstance().createFeedbackRedirectHttp("/v3/api/jgstatisc/crash.feedback");
        try {
            apiCaller.AddMultiTextPart("buin", json.getString("buin"));
            apiCaller.AddMultiTextPart("gid", json.getString("gid"));
            apiCaller.AddMultiTextPart("clientVer", json.getString("clientVer"));
            apiCaller.AddMultiTextPart("osVer", json.getString("osVer"));
            apiCaller.AddMultiTextPart("deviceId", json.getString("deviceId"));
            apiCaller.AddMultiTextPart("deviceType", json.getString("deviceType"));
            apiCaller.AddMultiTextPart("content", json.getString("content"));
            apiCaller.AddMultiFilePart("file1", json.getString("file1"));

            HttpResp response = apiCaller.PostFile("");
            // Counts as success only when the response exists and both the HTTP status and the
            // JSON status code are OK. The uploaded file's size is then logged and the file is
            // reported to FileCache.
            if (response != null && response.IsHttpOk() && response.IsJsonStatusCodeOk()) {
                LogUtils.info("Upload log success " + AppCommonUtils.formatFileSize((int) new File(json.getString("file1")).length()));
                FileCache.getInstance().onFileTransfer(null, new File(json.getString("file1")), 0);
            } else {
                LogUtils.error("Upload log fail");
            }
        } catch (Exception ex) {
            LogUtils.error(ex);
        }
    }

    /**
     * Delivers the result as FEEDBACK_NOTIFICATION with a boolean; only submitFeedback calls it.
     */
    private void notifyFeedbackResult(boolean success) {
        NotificationCenter.post("FEEDBACK_NOTIFICATION", success);
    }


}
