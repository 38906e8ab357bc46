// Stand-in for WCDB's com.tencent.wcdb.database.SQLiteException: the error the WCDB stand-in
// throws in place of android.database.sqlite.SQLiteException, keeping its message.
package com.tencent.wcdb.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
