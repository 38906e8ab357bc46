/*
 * Static logging front end. Each call checks the message level against a cached threshold (Debug
 * for internal builds, Info otherwise) and only then builds or reuses one shared Logger. That
 * Logger is created lazily and writes through a composite sink to logcat and to daily files under
 * logDir. So the file cleanup and the "LogUtils was created" line happen on the first call that
 * passes. Null messages and null throwables are dropped before the logger is touched.
 */
package im.xinda.youdu.lib.log;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.utils.AppCommonUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {
    public static final String rootDir = FileUtils.appFolderName;
    /**
     * This path is relative to external storage; FileLogSink joins it onto the storage root.
     */
    public static final String logDir = "/" + FileUtils.appFolderName + "/Logs";

    /**
     * Evaluated at class initialization, so AppContext.instance must already be set before
     * LogUtils is first used.
     */
    public static final boolean debugEnabled = AppCommonUtils.isInternalBuild(AppContext.instance.getContext());

    private static Logger instance = null;
    private static LogLevel level = null;
    private static FileLogSink fileSink;

    /**
     * Computes the threshold once and caches it in level; synchronized so concurrent first calls
     * settle on one value.
     */
    private static synchronized LogLevel currentLevel() {
        LogLevel result;
        if (level != null) {
            result = level;
        } else {
            if (AppCommonUtils.isInternalBuild(AppContext.instance.getContext())) {
                level = LogLevel.LogLevelDebug;
            } else {
                level = LogLevel.LogLevelInfo;
            }

            result = level;
        }

        return result;
    }

    private static synchronized Logger getLogger() {
        if (LogUtils.instance == null) {
            LogcatSink logcat = new LogcatSink(rootDir, new MessageFormatter());
            fileSink = new FileLogSink(new FileLogFormatter(), logDir);

            CompositeLogSink sink = new CompositeLogSink();
            sink.addSink(logcat);
            sink.addSink(fileSink);

            // The filter gets the same threshold as the static checks, so each record is checked
            // twice with the same result.
            LogUtils.instance = new Logger(sink, new LevelFilter(currentLevel()));
            // Logged at Info, which passes under both possible thresholds.
            LogUtils.instance.info("LogUtils was created");
        }
        return LogUtils.instance;
    }

    public static void debug(String message) {
        // Example: the non-internal threshold Info has ordinal 2 and Debug has 1, so 2 <= 1 fails
        // and debug messages are dropped before getLogger runs.
        if (currentLevel().ordinal() <= LogLevel.LogLevelDebug.ordinal()) {
            if (message != null) {
                getLogger().debug(message);
            }
        }
    }

    public static void info(String message) {
        if (currentLevel().ordinal() <= LogLevel.LogLevelInfo.ordinal()) {
            if (message != null) {
                getLogger().info(message);
            }
        }
    }

    public static void warn(String message) {
        if (currentLevel().ordinal() <= LogLevel.LogLevelWarn.ordinal()) {
            if (message != null) {
                getLogger().warn(message);
            }
        }
    }

    public static void error(String message) {
        if (currentLevel().ordinal() <= LogLevel.LogLevelError.ordinal()) {
            if (message != null) {
                getLogger().error(message);
            }
        }
    }

    public static void error(Throwable throwable) {
        if (currentLevel().ordinal() <= LogLevel.LogLevelError.ordinal()) {
            if (throwable != null) {
                String message = formatThrowable(throwable.getMessage(), throwable);
                getLogger().error(message);
            }
        }
    }

    public static String getLogFilePath() {
        String filePath = null;

        // Returns null until some log call has created the logger and its file sink.
        if (instance != null) {
            filePath = fileSink.getLogFilePath();
        }

        return filePath;
    }

    public static void error(String message, Throwable throwable) {
        if (currentLevel().ordinal() <= LogLevel.LogLevelError.ordinal()) {
            // Both arguments are required; if either is null, nothing is logged.
            if (message != null && throwable != null) {
                message = formatThrowable(message, throwable);
                getLogger().error(message);
            }
        }
    }

    private static String formatThrowable(String message, Throwable throwable) {
        StringWriter writer = new StringWriter();
        // The output is the message, then a newline, then the full stack trace as printStackTrace
        // writes it.
        writer.write(message);
        writer.write("\n");
        throwable.printStackTrace(new PrintWriter(writer));
        message = writer.toString();
        return message;
    }

    // Other names the callers log under.

    public static final boolean DEBUG = debugEnabled;

    /**
     * These short forms delegate to the methods above, so they get the same level checks and null
     * handling.
     */
    public static void d(String message) {
        debug(message);
    }

    public static void e(String message) {
        error(message);
    }

    public static void e(Throwable throwable) {
        error(throwable);
    }

    public static void logError(String message) {
        error(message);
    }

    public static void exception(Throwable throwable) {
        error(throwable);
    }

    public static void logException(Throwable throwable) {
        error(throwable);
    }

    public static void printException(Throwable throwable) {
        error(throwable);
    }
}
