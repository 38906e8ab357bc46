/*
 * Formats each record and sends it to Android logcat under a fixed tag, choosing the logcat
 * priority from the record's level.
 */
package im.xinda.youdu.lib.log;

import android.util.Log;

public class LogcatSink implements LogSink {
    private final LogFormatter formatter;
    private final String tag;

    public LogcatSink(String tag, LogFormatter formatter) {
        this.tag = tag;
        this.formatter = formatter;
    }

    @Override
    public void write(long time, int callerLineNumber, String callerFileName, LogLevel level, String message) {
        // Called with no extra arguments, so the formatter sees an empty args array.
        String msg = formatter.format(time, callerLineNumber, callerFileName, level, message);

        switch (level) {
            case LogLevelVerbose: {
                Log.v(tag, msg);
                break;
            }
            case LogLevelDebug: {
                Log.d(tag, msg);
                break;
            }
            case LogLevelInfo: {
                Log.i(tag, msg);
                break;
            }
            case LogLevelWarn: {
                Log.w(tag, msg);
                break;
            }
            case LogLevelError: {
                Log.e(tag, msg);
                break;
            }
            // A level without its own case is written as verbose.
            default:
                Log.v(tag, msg);
        }
    }
}
