// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk): the push client, with the SDK's obfuscated
// names: a(Context, appId, appKey) = register, g(Context) = the registration id, f(Context) = called
// before registering. There is no Xiaomi push service here: g answers the id of the last register
// result broadcast (PushMessageReceiver), null before one.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    static volatile String registrationId;

    public static void f(Context context) {
    }

    public static void a(Context context, String appId, String appKey) {
    }

    public static String g(Context context) {
        return registrationId;
    }

    public static void clearNotification(Context context, int notifyId) {
    }
}
