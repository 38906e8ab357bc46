/*
 * Runs blocking POST requests through RedirectHttp objects from ApiClient2 and hands the outcome
 * to a ResponseParser. Both entry points follow the same order. They build a YDHttpResponse, which
 * throws on the main thread, and throw on a null parser. A missing RedirectHttp or a null request
 * body goes to parseError. Otherwise they time the request, parse the response, record it in
 * FileCache and call parseSuccess or parseError. post picks the RedirectHttp by Type, while
 * postString builds one from a full url.
 */
package im.xinda.youdu.model;

import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.jgapi.RedirectHttp;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.stats.FileCache;

public class YDRedirectHttp {
    /**
     * 普通获取请求类型
     */
    public enum Type {
        Helper, Upgrade, Statis,
    }


    /**
     * 获取 RedirectHttp 实例
     */
    private static RedirectHttp resolveRedirectHttp(Type type, String url) {
        // Each Type value maps to its own ApiClient2 factory; the result stays null if that
        // factory returns null.
        RedirectHttp redirectHttp = null;
        switch (type) {
            case Helper: {
                redirectHttp = ApiClient2.getInstance().createHelperRedirectHttp(url);
            }
            break;
            case Upgrade: {
                redirectHttp = ApiClient2.getInstance().createUpgradeRedirectHttp(url);
            }
            break;
            case Statis: {
                redirectHttp = ApiClient2.getInstance().createStatisRedirectHttp(url);
            }
            break;
        }
        return redirectHttp;
    }

    /**
     * Sends json as a string body to a full url and returns whatever the parser produces.
     */
    public static <T> T postString(String url, String json, ResponseParser<T> parser) {
        if (LogUtils.debugEnabled) {
            LogUtils.debug("YDRedirectHttp fetch " + url);
        }

        YDHttpResponse spsResponse = new YDHttpResponse(url);

        // A null parser or url is logged through reportError and then thrown as
        // NullPointerException rather than passed to parseError.
        if (parser == null) {
            spsResponse.reportError(YDHttpResponse.HttpError.CallbackIsNull);
            throw new NullPointerException("YDHttpCallback is null");
        }

        if (url == null) {
            spsResponse.reportError(YDHttpResponse.HttpError.UrlIsNull);
            throw new NullPointerException("url is null");
        }

        RedirectHttp redirectHttp = ApiClient2.getInstance().createRedirectHttpWithFullUrl(url);
        if (redirectHttp == null) {
            spsResponse.reportError(YDHttpResponse.HttpError.RedirectHttpIsNull);
            return parser.parseError(spsResponse);
        }

        if (json == null) {
            spsResponse.reportError(YDHttpResponse.HttpError.RequestIsNull);
            return parser.parseError(spsResponse);
        }

        // Wall-clock time around the blocking call; it is cast to int for FileCache, so durations
        // above about 24 days would overflow.
        long spendTime = System.currentTimeMillis();
        HttpResp response = redirectHttp.PostString(json);
        spendTime = System.currentTimeMillis() - spendTime;
        spsResponse.parseResponse(response);
        if (LogUtils.debugEnabled) {
            LogUtils.debug("YDRedirectHttp(" + url + ") spend time:" + spendTime + "ms");
        }
        // Only HTTP status decides the branch here, so a reply with HTTP OK but a non-OK JSON
        // status still reaches parseSuccess; callers must check spsResponse themselves.
        if (response.IsHttpOk()) {
            FileCache.getInstance().onHttpResponse(json, spsResponse, true, (int) spendTime);
            return parser.parseSuccess(spsResponse);
        } else {
            LogUtils.error("http request failed with requestId : " + redirectHttp.RequestId());
            FileCache.getInstance().onHttpResponse(json, spsResponse, false, (int) spendTime);
            return parser.parseError(spsResponse);
        }
    }

    /**
     * 获取请求
     *
     * @param type   RedirectHttp 类型
     * @param api    请求路径
     * @param parser 解析回调类
     */
    public static <T> T post(final Type type, YDURL.UrlProvider api, String body, ResponseParser<T> parser) {

        if (LogUtils.debugEnabled) {
            LogUtils.debug("YDRedirectHttp fetch " + api.getUrl());
        }

        // api.getUrl() is called before the parser check, so the url is also the key for
        // codesByPath in reportError.
        YDHttpResponse spsResponse = new YDHttpResponse(api.getUrl());

        if (parser == null) {
            spsResponse.reportError(YDHttpResponse.HttpError.CallbackIsNull);
            throw new NullPointerException("YDHttpCallback is null");
        }

        // Unlike postString, the RedirectHttp comes from the Type-specific factory, with the path
        // passed as its url.
        RedirectHttp redirectHttp = resolveRedirectHttp(type, api.getUrl());
        if (redirectHttp == null) {
            spsResponse.reportError(YDHttpResponse.HttpError.RedirectHttpIsNull);
            return parser.parseError(spsResponse);
        }

        if (body == null) {
            spsResponse.reportError(YDHttpResponse.HttpError.RequestIsNull);
            return parser.parseError(spsResponse);
        }

        long spendTime = System.currentTimeMillis();
        HttpResp response = redirectHttp.Post(body);
        spendTime = System.currentTimeMillis() - spendTime;
        spsResponse.parseResponse(response);

        if (LogUtils.debugEnabled) {
            LogUtils.debug("YDRedirectHttp(" + api.getUrl() + ") spend time:" + spendTime + "ms");
        }

        // Stricter than postString: isSuccess also requires zero error and curl codes and an OK
        // JSON status, so a JSON status error goes to parseError and is recorded in FileCache as a
        // failure.
        if (spsResponse.isSuccess()) {
            FileCache.getInstance().onHttpResponse(body, spsResponse, true, (int) spendTime);
            return parser.parseSuccess(spsResponse);
        } else {
            LogUtils.error("http request failed with requestId : " + redirectHttp.RequestId());
            FileCache.getInstance().onHttpResponse(body, spsResponse, false, (int) spendTime);
            return parser.parseError(spsResponse);
        }
    }
}
