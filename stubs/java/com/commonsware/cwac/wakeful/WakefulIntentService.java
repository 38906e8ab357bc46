// Stand-in for cwac-wakeful's WakefulIntentService (com.commonsware.cwac.wakeful): runs
// doWakefulWork(Intent) for each start on the service's worker thread while holding a partial wake lock.
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {
    public WakefulIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm == null ? null : pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        if (lock != null) {
            lock.acquire(60 * 1000L);
        }
        try {
            doWakefulWork(intent);
        } finally {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }
}
