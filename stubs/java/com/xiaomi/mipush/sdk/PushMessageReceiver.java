// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk): the app's push receiver base, with the
// callbacks onReceivePassThroughMessage, onNotificationMessageClicked, onNotificationMessageArrived
// (Context, MiPushMessage) and onCommandResult, onReceiveRegisterResult (Context, MiPushCommandMessage).
// There is no Xiaomi push service here; onReceive hands each broadcast the app's manifest declares to its
// callback: RECEIVE_MESSAGE with a "command" extra is a command result ("register" with a "reg_id"
// extra is a register result, and the id becomes the client's registration id), without one a
// message (extra "notified": a clicked notification, else pass-through); MESSAGE_ARRIVED is a
// notification that arrived; ERROR is a failed command.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.xiaomi.mipush.RECEIVE_MESSAGE".equals(action)) {
            String command = intent.getStringExtra("command");
            if (command == null) {
                if (intent.getBooleanExtra("notified", false)) {
                    onNotificationMessageClicked(context, new MiPushMessage());
                } else {
                    onReceivePassThroughMessage(context, new MiPushMessage());
                }
            } else if ("register".equals(command) && intent.getStringExtra("reg_id") != null) {
                MiPushClient.registrationId = intent.getStringExtra("reg_id");
                onReceiveRegisterResult(context, new MiPushCommandMessage());
            } else {
                onCommandResult(context, new MiPushCommandMessage());
            }
        } else if ("com.xiaomi.mipush.MESSAGE_ARRIVED".equals(action)) {
            onNotificationMessageArrived(context, new MiPushMessage());
        } else if ("com.xiaomi.mipush.ERROR".equals(action)) {
            onCommandResult(context, new MiPushCommandMessage());
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
