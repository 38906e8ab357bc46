// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk): the app's push receiver base, with the
// SDK's obfuscated callback names: a/b/c(Context, MiPushMessage) = pass-through / notification clicked /
// notification arrived; a/b(Context, MiPushCommandMessage) = command result / register result. There
// is no Xiaomi push service here, so no broadcast arrives and onReceive does nothing.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
    }

    public void a(Context context, MiPushMessage message) {
    }

    public void b(Context context, MiPushMessage message) {
    }

    public void c(Context context, MiPushMessage message) {
    }

    public void a(Context context, MiPushCommandMessage message) {
    }

    public void b(Context context, MiPushCommandMessage message) {
    }
}
