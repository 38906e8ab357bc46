/*
 * Starts YouduService and asks KeepAliveService to log in again if needed, for every broadcast
 * this receiver gets, whatever its action.
 */
package im.xinda.youdu.ui.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.xinda.youdu.graphics.KeyboardPrefs;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.service.KeepAliveService;
import im.xinda.youdu.service.YouduService;
import im.xinda.youdu.ui.activities.ChatActivity2;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.info("action : " + intent.getAction());
        Intent serviceintent = new Intent(context, YouduService.class);
        context.startService(serviceintent);
        KeepAliveService.reloginIfNeeded();
        // Only an input method change sets the flags, on both the chat screen and the keyboard
        // preferences, so each can react later.
        if (Intent.ACTION_INPUT_METHOD_CHANGED.equals(intent.getAction())) {
            ChatActivity2.inputMethodChanged = true;
            KeyboardPrefs.setInputMethodChanged(true);
        }
    }

}
