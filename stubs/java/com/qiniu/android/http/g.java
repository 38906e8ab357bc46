// Stand-in for the Qiniu upload SDK's ResponseInfo (com.qiniu.android.http, obfuscated name g kept):
// the outcome of an upload; b() = isOK (HTTP 200 and no error).
package com.qiniu.android.http;

public final class g {
    public static final int INVALID_ARGUMENT = -4;
    public static final int NETWORK_ERROR = -1;
    public static final int CANCELLED = -2;

    public final int statusCode;
    public final String error;
    public final String host;

    public g(int statusCode, String error, String host) {
        this.statusCode = statusCode;
        this.error = error;
        this.host = host;
    }

    public boolean b() {
        return statusCode == 200 && error == null;
    }

    @Override
    public String toString() {
        return "{ResponseInfo statusCode:" + statusCode + ", error:" + error + ", host:" + host + "}";
    }
}
