/*
 * Decides for each record whether its level and message should be logged.
 */
package im.xinda.youdu.lib.log;

public interface LogFilter {
    boolean isLoggable(LogLevel level, String message);
}
