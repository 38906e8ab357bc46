/*
 * Times one login at a time in a shared, synchronized instance. markLoginStart stores the login
 * kind and its start time, and reportLoginEnd turns that start into a duration, logs kind, result
 * and time, and keeps the result and duration for the getters. The -1 starting values stand until
 * the first login is reported.
 */
package im.xinda.youdu.stats;

import im.xinda.youdu.lib.log.LogUtils;

/**
 * Times a login: markLoginStart notes its kind and start, reportLoginEnd its result code (0 on
 * success) and duration.
 */
public class StatsTracker {

    private static StatsTracker instance;

    private int loginType = -1;
    private long loginStart;
    private int lastResult = -1;
    private long lastDuration;

    public static synchronized StatsTracker getInstance() {
        if (instance == null) {
            instance = new StatsTracker();
        }
        return instance;
    }

    public synchronized void markLoginStart(int type) {
        loginType = type;
        loginStart = System.currentTimeMillis();
    }

    public synchronized void reportLoginEnd(int result) {
        lastResult = result;
        // A start time of 0 means no login is open, either none was marked or it has already been
        // reported, so the duration is 0 rather than the time since the epoch.
        lastDuration = loginStart == 0 ? 0 : System.currentTimeMillis() - loginStart;
        LogUtils.info("login end, type:" + loginType + " result:" + result + " spend:" + lastDuration + "ms");
        // Closes the login, so a second reportLoginEnd without a new markLoginStart reports a
        // duration of 0.
        loginStart = 0;
    }

    public synchronized int getLastResult() {
        return lastResult;
    }

    public synchronized long getLastDuration() {
        return lastDuration;
    }
}
