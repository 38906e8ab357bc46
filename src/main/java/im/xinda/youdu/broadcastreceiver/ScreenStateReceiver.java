/*
 * Builds a receiver for screen on and off broadcasts and registers it in one call; the receiver
 * itself only logs the action it gets.
 */
package im.xinda.youdu.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import im.xinda.youdu.lib.log.LogUtils;

/**
 * Screen on/off receiver registered by MainActivity in onResume and unregistered in onPause.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    /**
     * Static holder for register, reached as ScreenStateReceiver.Companion.register(context).
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public ScreenStateReceiver register(Context context) {
            ScreenStateReceiver receiver = new ScreenStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(receiver, filter);
            // The new receiver is returned so the caller can later pass the same object to
            // unregisterReceiver.
            return receiver;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.info("receive screen state:" + intent.getAction());
    }
}
