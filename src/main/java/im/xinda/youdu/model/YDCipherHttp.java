/*
 * Synchronous encrypted HTTP helpers. Each call gets a CipherHttp for the provider's URL from the
 * ApiClient2 singleton and makes one blocking request. It wraps the outcome in a YDHttpResponse
 * and returns whatever the ResponseParser's parseSuccess or parseError produces. Request timings
 * are logged and passed to FileCache, and file transfers are reported through onFileTransfer.
 * Downloads are written to a uniquely suffixed path and renamed into place on success. CipherHttp
 * creation has no thread check, but if the singleton does not exist yet, the first call here must
 * be on the main thread.
 */
package im.xinda.youdu.model;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.stats.FileCache;

import java.io.File;
import java.util.UUID;

public class YDCipherHttp {

    /**
     * The checks run in order. A null parser throws, while a missing CipherHttp or a null request
     * returns parseError without sending anything. Only then is the request posted, timed,
     * recorded and parsed.
     */
    public static <T> T postWithRequestId(
            final YDURL.UrlProvider urlProvider,
            final String request,
            final String reqId,
            final ResponseParser<T> rp
    ) {
        if (LogUtils.debugEnabled) {
            LogUtils.debug("YDCipherHttp fetch " + urlProvider.getUrl());
        }

        // Created before any check, so every early exit can record its error on the same response
        // object.
        YDHttpResponse response = new YDHttpResponse(urlProvider.getUrl());

        // Without a parser no result can be produced, so this throws instead of returning. The
        // error is still recorded first.
        if (rp == null) {
            response.reportError(YDHttpResponse.HttpError.CallbackIsNull);
            throw new NullPointerException("YDHttpCallback is null");
        }

        CipherHttp http = ApiClient2.getInstance().createCipherHttp(urlProvider.getUrl());

        if (http == null) {
            response.reportError(YDHttpResponse.HttpError.CipherHttpIsNull);
            return rp.parseError(response);
        }

        if (request == null) {
            response.reportError(YDHttpResponse.HttpError.RequestIsNull);
            return rp.parseError(response);
        }

        long beginMs = System.currentTimeMillis();

        // A null reqId selects the plain Post. post and postEmpty always take this path.
        HttpResp rawResponse = (reqId == null)
                ? http.Post(request)
                : http.PostWithReqId(request, reqId);

        long endMs = System.currentTimeMillis();

        response.parseResponse(rawResponse);
        // These values are read from the CipherHttp after the call and copied onto the response
        // alongside the parsed reply.
        response.setRandomSequence(http.RandomSequence());
        response.setRequestId(http.RequestId());
        // The elapsed milliseconds are stored as the sequence number, cast to int. For example,
        // begin 1000 and end 1250 store 250.
        response.setSequenceNumber((int) (endMs - beginMs));


        if (LogUtils.debugEnabled) {
            LogUtils.debug("YDCipherHttp(" + urlProvider.getUrl() +
                    ", random sequence :" + http.RandomSequence() +
                    ") spend time:" + (endMs - beginMs) +
                    "ms");
        }

        // FileCache receives the request body, the response, a success flag and the elapsed
        // milliseconds on both branches.
        if (response.isSuccess()) {
            FileCache.getInstance().onHttpResponse(request, response, true, (int) (endMs - beginMs));
            return rp.parseSuccess(response);
        } else {
            FileCache.getInstance().onHttpResponse(request, response, false, (int) (endMs - beginMs));
        }

        // Reached only when isSuccess is false.
        return rp.parseError(response);
    }
    public static <T> T post(
            final YDURL.UrlProvider urlProvider,
            final String request,
            final ResponseParser<T> rp
    ) {
        return postWithRequestId(urlProvider, request, null, rp);
    }

    public static <T> T postEmpty(
            final YDURL.UrlProvider urlProvider,
            final ResponseParser<T> rp
    ) {
        // The body is the empty JSON object "{}", sent through the same path as post.
        return post(urlProvider, new JSONObject().toJSONString(), rp);
    }

    /**
     * Same flow as postWithRequestId, but it uses the IgnoreAuthed CipherHttp and always posts
     * without a request id. It does not copy the random sequence or request id onto the response,
     * and it logs an error on failure.
     */
    public static <T> T postIgnoreAuthed(
            final YDURL.UrlProvider urlProvider,
            final String request,
            final ResponseParser<T> rp
    ) {
        if (LogUtils.debugEnabled) {
            LogUtils.debug("YDCipherHttp fetch " + urlProvider.getUrl());
        }

        YDHttpResponse response = new YDHttpResponse(urlProvider.getUrl());

        if (rp == null) {
            response.reportError(YDHttpResponse.HttpError.CallbackIsNull);
            throw new NullPointerException("YDHttpCallback is null");
        }

        CipherHttp http = ApiClient2.getInstance().createCipherHttpIgnoreAuthed(urlProvider.getUrl());

        if (http == null) {
            response.reportError(YDHttpResponse.HttpError.CipherHttpIsNull);
            return rp.parseError(response);
        }

        if (request == null) {
            response.reportError(YDHttpResponse.HttpError.RequestIsNull);
            return rp.parseError(response);
        }

        long beginMs = System.currentTimeMillis();

        HttpResp rawResponse = http.Post(request);

        long endMs = System.currentTimeMillis();

        response.parseResponse(rawResponse);
        response.setSequenceNumber((int) (endMs - beginMs));


        if (LogUtils.debugEnabled) {
            LogUtils.debug("YDCipherHttp(" + urlProvider.getUrl() +
                    ", random id :" + http.RandomSequence() +
                    ") spend time:" + (endMs - beginMs) +
                    "ms");
        }

        if (response.isSuccess()) {
            FileCache.getInstance().onHttpResponse(request, response, true, (int) (endMs - beginMs));
            return rp.parseSuccess(response);
        } else {
            // Unlike the debug lines, this is logged regardless of LogUtils.debugEnabled.
            LogUtils.error("http request failed with random id : " +
                    http.RandomSequence() + ", requestId:" + http.RequestId());
            FileCache.getInstance().onHttpResponse(request, response, false, (int) (endMs - beginMs));
        }

        return rp.parseError(response);
    }

    /**
     * Passes a null param, which downloadFileInternal turns into an empty string.
     */
    public static Boolean downloadFile(
            final YDURL.UrlProvider urlProvider,
            final String addrInfo,
            final String serverFile,
            final ResponseParser<Boolean> rp,
            CipherHttpCallback httpCallback
    ) {
        return downloadFileInternal(
                urlProvider,
                addrInfo,
                null,
                serverFile,
                rp,
                httpCallback
        );
    }


    public static Boolean downloadFileWithParams(
            final YDURL.UrlProvider urlProvider,
            final String addrInfo,
            final String param,
            final String serverFile,
            final ResponseParser<Boolean> rp,
            CipherHttpCallback httpCallback
    ) {
        return downloadFileInternal(urlProvider, addrInfo, param, serverFile, rp, httpCallback);
    }

    /**
     * Shared download path. Unlike the post methods, it has no null check on rp and does not time
     * the request. The result is whatever the parser returns for success or failure.
     */
    private static Boolean downloadFileInternal(
            final YDURL.UrlProvider urlProvider,
            final String addrInfo,
            final String param,
            final String serverFile,
            final ResponseParser<Boolean> rp,
            CipherHttpCallback httpCallback
    ) {
        if (LogUtils.debugEnabled) {
            LogUtils.debug("YDCipherHttp- fetch " + urlProvider.getUrl());
        }

        YDHttpResponse response = new YDHttpResponse(urlProvider.getUrl());

        CipherHttp http = ApiClient2.getInstance().createCipherHttp(urlProvider.getUrl());

        if (http == null) {
            response.reportError(YDHttpResponse.HttpError.CipherHttpIsNull);
            return rp.parseError(response);
        }

        // Attached only when provided. A null callback leaves the CipherHttp without one set here.
        if (httpCallback != null) {
            http.SetCallback(httpCallback);
        }

        if (LogUtils.debugEnabled) {
            LogUtils.debug("YDCipherHttp- " + urlProvider.getUrl() + " path:" + serverFile);
        }

        File file = new File(serverFile);

        // download into a temporary file first, then rename it to the target path
        String orignFilePath = serverFile + "_" + UUID.randomUUID().toString();
        File orignFile = new File(orignFilePath);

        HttpResp rawResponse = http.DownFile(addrInfo,
                orignFilePath,
                (param == null) ? "" : param
        );

        // Uses setResponse rather than parseResponse, and success is judged by isPlainSuccess
        // instead of isSuccess.
        response.setResponse(rawResponse);

        if (response.isPlainSuccess()) {
            // If the rename fails, control falls through to the delete and the error path even
            // though the download itself succeeded.
            if (orignFile.renameTo(file)) {
                // Downloads report 2 as the last argument, while both upload methods report 1.
                FileCache.getInstance().onFileTransfer(null, file, 2);
                return rp.parseSuccess(response);
            }
        }
        // failed, need to remove orignFile
        orignFile.delete();
        // Logged for every failed download, including the rename case, with the URL, error
        // message, body, target path and request id.
        LogUtils.error("YDCipherHttp:" + urlProvider.getUrl()
                + "," + rawResponse.ErrorMessage() + "," + http.RandomSequence()
                + "," + rawResponse.Body() + "," + serverFile
                + ", requestId:" + http.RequestId());

        return rp.parseError(response);
    }

    /**
     * Posts a local file as application/octet-stream under its own file name. The user root
     * directory is passed only when FileUtils.isUserFile is true, otherwise an empty string.
     * Success is judged by isOkStatus.
     */
    public static <T> T uploadFile(
            final YDURL.UrlProvider urlProvider,
            final String addrInfo,
            final ResponseParser<T> rp,
            CipherHttpCallback... httpCallback
    ) {
        if (LogUtils.debugEnabled) {
            LogUtils.debug("YDCipherHttp- upload " + urlProvider.getUrl());
        }

        YDHttpResponse response = new YDHttpResponse(urlProvider.getUrl());

        CipherHttp http = ApiClient2.getInstance().createCipherHttp(urlProvider.getUrl());

        if (http == null) {
            response.reportError(YDHttpResponse.HttpError.CipherHttpIsNull);
            return rp.parseError(response);
        }

        // Varargs can be empty. Only the first callback is used, and any further ones are ignored.
        if (httpCallback != null && httpCallback.length > 0) {
            http.SetCallback(httpCallback[0]);
        }

        if (LogUtils.debugEnabled) {
            LogUtils.debug("YDCipherHttp- " + urlProvider.getUrl() + " path:" + addrInfo);
        }

        long beginMs = System.currentTimeMillis();

        HttpResp rawResponse = http.PostFile(addrInfo,
                FileUtils.getNameFromPath(addrInfo),
                "application/octet-stream",
                FileUtils.isUserFile(addrInfo) ? FileUtils.getUserRootDir() : "");

        long endMs = System.currentTimeMillis();

        if (LogUtils.debugEnabled) {
            LogUtils.debug("YDCipherHttp- " + urlProvider.getUrl() + " spend time:" + (endMs - beginMs) +
                    "ms");
        }

        response.parseResponse(rawResponse);

        // Success is tested with isOkStatus here, unlike the isSuccess test in the post methods.
        if (response.isOkStatus()) {
            FileCache.getInstance().onFileTransfer(null, new File(addrInfo), 1);
            return rp.parseSuccess(response);
        }

        return rp.parseError(response);
    }

    /**
     * Same flow as uploadFile, but it sends through PostVideo with the extra param placed before
     * the file name.
     */
    public static <T> T uploadVideo(
            final YDURL.UrlProvider urlProvider,
            final String addrInfo,
            final String param,
            final ResponseParser<T> rp,
            CipherHttpCallback... httpCallback
    ) {
        if (LogUtils.debugEnabled) {
            LogUtils.debug("YDCipherHttp- upload " + urlProvider.getUrl());
        }

        YDHttpResponse response = new YDHttpResponse(urlProvider.getUrl());

        CipherHttp http = ApiClient2.getInstance().createCipherHttp(urlProvider.getUrl());

        if (http == null) {
            response.reportError(YDHttpResponse.HttpError.CipherHttpIsNull);
            return rp.parseError(response);
        }

        if (httpCallback != null && httpCallback.length > 0) {
            http.SetCallback(httpCallback[0]);
        }

        if (LogUtils.debugEnabled) {
            LogUtils.debug("YDCipherHttp- " + urlProvider.getUrl() + " path:" + addrInfo);
        }

        long beginMs = System.currentTimeMillis();

        HttpResp rawResponse = http.PostVideo(addrInfo,
                param,
                FileUtils.getNameFromPath(addrInfo),
                "application/octet-stream",
                FileUtils.isUserFile(addrInfo) ? FileUtils.getUserRootDir() : "");

        long endMs = System.currentTimeMillis();

        if (LogUtils.debugEnabled) {
            LogUtils.debug("YDCipherHttp- " + urlProvider.getUrl() + " spend time:" + (endMs - beginMs) +
                    "ms");
        }

        response.parseResponse(rawResponse);

        // Only a successful upload is reported to FileCache. A failed one goes straight to
        // parseError without a log entry.
        if (response.isOkStatus()) {
            FileCache.getInstance().onFileTransfer(null, new File(addrInfo), 1);
            return rp.parseSuccess(response);
        }

        return rp.parseError(response);
    }
}
