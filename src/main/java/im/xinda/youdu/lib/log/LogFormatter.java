/*
 * Turns one log record plus optional arguments into one output string.
 */
package im.xinda.youdu.lib.log;

public interface LogFormatter {
    String format(long time, int callerLineNumber, String callerFileName, LogLevel level, String message, Object... args);
}
