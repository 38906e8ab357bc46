/*
 * Stamps each message with the current time and drops empty or filtered ones. It reads the file
 * name and line number from a fixed stack frame, then hands the record to one sink.
 */
package im.xinda.youdu.lib.log;

import android.util.Log;

public class Logger {
    private final LogSink sink;
    private final LogFilter filter;

    public Logger(LogSink sink, LogFilter filter) {
        this.sink = sink;
        this.filter = filter;
    }

    public void debug(String message) {
        log(System.currentTimeMillis(), LogLevel.LogLevelDebug, message);
    }

    public void info(String format) {
        log(System.currentTimeMillis(), LogLevel.LogLevelInfo, format);
    }

    public void warn(String message) {
        log(System.currentTimeMillis(), LogLevel.LogLevelWarn, message);
    }

    public void error(String message) {
        log(System.currentTimeMillis(), LogLevel.LogLevelError, message);
    }

    private void log(long time, LogLevel level, String message) {
        try {
            // A null message throws here. The catch below reports that, and any exception from the
            // sink, to logcat instead of passing it to the caller.
            if (message.length() > 0 && this.filter.isLoggable(level, message)) {
                int lineNumber = callerLineNumber();
                String fileName = callerFileName();
                sink.write(time, lineNumber, fileName, level, message);
            }
        } catch (Exception e) {
            Log.e("LogUtils", e.getMessage(), e);
        }
    }

    private int callerLineNumber() {
        // Index 6 assumes a fixed depth of calls above this method. Adding or removing a wrapper
        // between the public entry point and here changes which frame is read.
        int callerIndex = 6;
        return Thread.currentThread().getStackTrace()[callerIndex].getLineNumber();
    }

    private String callerFileName() {
        int callerIndex = 6;
        // Must match the index in callerLineNumber so that file and line come from the same frame.
        return Thread.currentThread().getStackTrace()[callerIndex].getFileName();
    }

}
