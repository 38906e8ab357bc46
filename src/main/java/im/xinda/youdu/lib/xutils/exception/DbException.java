package im.xinda.youdu.lib.xutils.exception;

/**
 * A database call failed; the SQLite error, if any, is the cause and its message is kept.
 */
public class DbException extends Exception {
    public DbException() {
    }

    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}
