/*
 * Watches the system SMS content provider and, on each change, asks through PermissionUtils for
 * SMS permissions with an SmsListLoader that reports to the supplied SmsCallback. The context is
 * cast to BaseActivity whenever a loader is built, so it must be one. register and unregister
 * bracket the observer's lifetime.
 */
package im.xinda.youdu.ui.location;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import im.xinda.youdu.callback.SmsCallback;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.navigation.PermissionUtils;
import im.xinda.youdu.ui.navigation.SmsListLoader;

public class SmsObserver extends ContentObserver {
    private Context context;
    private SmsCallback listener;

    public SmsObserver(Context context, Handler handler, SmsCallback listener) {
        super(handler);
        this.context = context;
        this.listener = listener;
    }

    public void register() {
        try {
            context.getContentResolver().registerContentObserver(
                    Uri.parse("content://sms"), true, this);
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }

    public void unregister() {
        context.getContentResolver().unregisterContentObserver(this);
    }

    /**
     * Takes the same permission path as onChange but with caller-chosen loader arguments.
     */
    public void enqueueSmsTask(int action, int count, int mediumId, long deltaId, String name) {
        PermissionUtils.requestPermissions(
                new SmsListLoader((BaseActivity) context, action, count, mediumId, deltaId, name, listener),
                PermissionUtils.SMS_PERMISSIONS,
                4);
    }

    @Override
    public void onChange(boolean selfChange) {
        // Every change, including the app's own changes, starts a new load with fixed arguments.
        super.onChange(selfChange);
        LogUtils.info("onChange:" + selfChange);
        PermissionUtils.requestPermissions(
                new SmsListLoader((BaseActivity) context,
                        -1, -1, 1, 0L, null, listener),
                PermissionUtils.SMS_PERMISSIONS,
                4);
    }
}
