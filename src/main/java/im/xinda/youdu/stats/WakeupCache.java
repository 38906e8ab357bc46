/*
 * Holds process-wide wake-up counters and the foreground state in one synchronized instance. The
 * service and push callbacks each add one to their own counter. onForegroundChanged records the
 * state and the time the process last came to the front, and logs the counts when debugging is on.
 * reset swaps in a new instance with zero counts and the background state.
 */
package im.xinda.youdu.stats;

import im.xinda.youdu.lib.log.LogUtils;

/**
 * Counts how the process was woken: by the keep-alive service (onServiceWakeup), by a vendor push
 * (onPushWakeup) and the foreground changes reported at login.
 */
public class WakeupCache {

    private static WakeupCache instance;

    private int serviceWakeups;
    private int pushWakeups;
    private boolean foreground;
    private long foregroundSince;

    public static synchronized WakeupCache getInstance() {
        if (instance == null) {
            instance = new WakeupCache();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = new WakeupCache();
    }

    public synchronized void onServiceWakeup() {
        serviceWakeups++;
    }

    public synchronized void onPushWakeup() {
        pushWakeups++;
    }

    public synchronized void onForegroundChanged(boolean isForeground) {
        // Only a change from background to foreground restarts the clock. Repeated true calls keep
        // the first time, and going to background leaves the last time in place.
        if (isForeground && !foreground) {
            foregroundSince = System.currentTimeMillis();
        }
        foreground = isForeground;
        if (LogUtils.debugEnabled) {
            LogUtils.debug("wakeups service:" + serviceWakeups + " push:" + pushWakeups + " foreground:" + isForeground);
        }
    }

    public synchronized int getServiceWakeups() {
        return serviceWakeups;
    }

    public synchronized int getPushWakeups() {
        return pushWakeups;
    }

    public synchronized boolean isForeground() {
        return foreground;
    }

    public synchronized long getForegroundSince() {
        return foregroundSince;
    }
}
