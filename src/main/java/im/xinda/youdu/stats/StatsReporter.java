package im.xinda.youdu.stats;

import im.xinda.youdu.lib.log.LogUtils;

/**
 * Usage events of the application: foreground and background periods and sent files. They are
 * written to the log.
 */
public class StatsReporter {

    public static void reportAppForeground(boolean isNewDay, boolean isFirstInstall, boolean isLaunching) {
        LogUtils.info("stats foreground newDay:" + isNewDay + " firstInstall:" + isFirstInstall + " launching:" + isLaunching);
    }

    public static void reportAppBackground(long foregroundMs) {
        LogUtils.info("stats background after " + foregroundMs + "ms");
    }

    public static void reportSendFile(boolean success, long size, String extension, long timeMs) {
        LogUtils.info("stats send file success:" + success + " size:" + size + " ext:" + extension + " spend:" + timeMs + "ms");
    }
}
