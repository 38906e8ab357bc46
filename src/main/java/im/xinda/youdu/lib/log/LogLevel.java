/*
 * Severity levels from least to most severe; filters compare their declaration order.
 */
package im.xinda.youdu.lib.log;

public enum LogLevel {
    LogLevelVerbose,
    LogLevelDebug,
    LogLevelInfo,
    LogLevelWarn,
    LogLevelError,
}
