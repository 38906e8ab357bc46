// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk): the push client: registerPush(Context,
// appId, appKey), getRegId(Context) = the registration id, and f(Context), called before registering,
// whose use does not show which of the SDK's calls it is. There is no Xiaomi push service here:
// getRegId answers the id of the last register result broadcast (PushMessageReceiver), null before one.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    static volatile String registrationId;

    public static void f(Context context) {
    }

    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static String getRegId(Context context) {
        return registrationId;
    }

    public static void clearNotification(Context context, int notifyId) {
    }
}
