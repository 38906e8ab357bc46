/*
 * Reacts to each broadcast it receives by starting the background service and asking the
 * keep-alive logic to log in again if needed. An input-method-changed broadcast also sets a static
 * flag on the chat screen and saves that flag.
 */
package im.xinda.youdu.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.xinda.youdu.activities.ChatActivity;
import im.xinda.youdu.prefs.InputMethodPrefs;
import im.xinda.youdu.lib.log.Logger;
import im.xinda.youdu.service.KeepAliveService;
import im.xinda.youdu.service.YouduService;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("action : " + intent.getAction());
        context.startService(new Intent(context, YouduService.class));
        KeepAliveService.reloginIfNeeded();

        // The action is compared as a literal string, so other broadcasts skip this step.
        if ("android.intent.action.INPUT_METHOD_CHANGED".equals(intent.getAction())) {
            ChatActivity.inputMethodChanged = true;
            InputMethodPrefs.saveInputMethodChanged(true);
        }
    }
}
