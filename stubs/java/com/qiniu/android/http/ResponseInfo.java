// Stand-in for the Qiniu upload SDK's ResponseInfo (com.qiniu.android.http): the outcome of an
// upload; isOK() = HTTP 200 and no error.
package com.qiniu.android.http;

public final class ResponseInfo {
    public static final int INVALID_ARGUMENT = -4;
    public static final int NETWORK_ERROR = -1;
    public static final int CANCELLED = -2;

    public final int statusCode;
    public final String error;
    public final String host;

    public ResponseInfo(int statusCode, String error, String host) {
        this.statusCode = statusCode;
        this.error = error;
        this.host = host;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    @Override
    public String toString() {
        return "{ResponseInfo statusCode:" + statusCode + ", error:" + error + ", host:" + host + "}";
    }
}
