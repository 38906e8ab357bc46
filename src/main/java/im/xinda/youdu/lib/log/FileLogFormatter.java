/*
 * Formats one line per call, with a millisecond timestamp in the US locale.
 */
package im.xinda.youdu.lib.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a log file line: time, level, message and the caller's file and line.
 */
public class FileLogFormatter implements LogFormatter {
    @Override
    public String format(long time, int callerLineNumber, String callerFileName, LogLevel level, String message, Object... args) {
        String text;
        try {
            // Arguments are applied only when present, and a bad format falls back to the raw
            // message, so a stray "%" never breaks logging.
            text = args == null || args.length == 0 ? message : String.format(message, args);
        } catch (Exception e) {
            text = message;
        }
        // A new SimpleDateFormat is made on each call because that class keeps state and can't be
        // shared across threads.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
        return String.format(Locale.US, "%s %s %s (%s:%d)", stamp, level, text, callerFileName, callerLineNumber);
    }
}
