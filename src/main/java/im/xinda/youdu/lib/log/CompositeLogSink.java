/*
 * Fans each log record out to every added sink, in the order the sinks were added.
 */
package im.xinda.youdu.lib.log;

import java.util.ArrayList;
import java.util.List;

public class CompositeLogSink implements LogSink {
    private final List<LogSink> sinks = new ArrayList<>();

    public void addSink(LogSink sink) {
        // contains uses equals, so a sink added twice still receives each record only once.
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    @Override
    public void write(long time, int callerLineNumber, String callerFileName, LogLevel level, String message) {
        for (LogSink sink : sinks) {
            sink.write(time, callerLineNumber, callerFileName, level, message);
        }
    }
}
