/*
 * Passes records whose level ordinal is at or above a fixed threshold; for example, threshold Info
 * passes Warn and drops Debug.
 */
package im.xinda.youdu.lib.log;

public class LevelFilter implements LogFilter {
    private final LogLevel level;

    public LevelFilter(LogLevel level) {
        this.level = level;
    }

    @Override
    public boolean isLoggable(LogLevel level, String message) {
        return this.level.ordinal() <= level.ordinal();
    }
}
