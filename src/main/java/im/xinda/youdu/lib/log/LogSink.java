/*
 * Destination for one log record: its time, caller location, level and message.
 */
package im.xinda.youdu.lib.log;

public interface LogSink {
    void write(long time, int callerLineNumber, String callerFileName, LogLevel level, String message);
}
