// Stand-in for an obfuscated wakeful IntentService base (com.b.a.a.a_2; its library's name is not
// written in the app): runs a(Intent) for each start on the service's worker thread while holding a
// partial wake lock.
package com.b.a.a;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class a_2 extends IntentService {
    public a_2(String name) {
        super(name);
    }

    protected abstract void a(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm == null ? null : pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        if (lock != null) {
            lock.acquire(60 * 1000L);
        }
        try {
            a(intent);
        } finally {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }
}
