// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk): the push client, with the SDK's obfuscated
// names: a(Context, appId, appKey) = register, g(Context) = the registration id, f(Context) = called
// before registering. There is no Xiaomi push service here: registering gets no id, so g answers null.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void f(Context context) {
    }

    public static void a(Context context, String appId, String appKey) {
    }

    public static String g(Context context) {
        return null;
    }

    public static void clearNotification(Context context, int notifyId) {
    }
}
