// Stand-in for WCDB's com.tencent.wcdb.database.SQLiteDatabase (an encrypting SQLite library for
// Android, not available here). It hands every call on to android.database.sqlite.SQLiteDatabase
// (plain SQLite, as Robolectric runs it) and rethrows SQLite errors as this package's
// SQLiteException with the same message. Plain SQLite has no encryption: the key given to
// openOrCreateDatabase or to ATTACH ... KEY is not applied.
package com.tencent.wcdb.database;

import android.database.CursorWrapper;

import com.tencent.wcdb.Cursor;

public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Opens or creates the file; the password can't be applied by plain SQLite. */
    public static SQLiteDatabase openOrCreateDatabase(String path, byte[] password) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
        } catch (android.database.sqlite.SQLiteException e) {
            throw rethrow(e);
        }
    }

    static SQLiteException rethrow(android.database.sqlite.SQLiteException e) {
        return new SQLiteException(e.getMessage(), e);
    }

    /** The Android database this one hands on to. */
    public android.database.sqlite.SQLiteDatabase getAndroidDatabase() {
        return db;
    }

    public void execSQL(String sql) {
        try {
            // ATTACH ... KEY 'k' attaches a database with its key: plain SQLite knows no key, so the
            // file is attached as it is.
            db.execSQL(sql.replaceFirst("(?is)^(\\s*ATTACH\\b.*?)\\s+KEY\\s+'(?:[^']|'')*'", "$1"));
        } catch (android.database.sqlite.SQLiteException e) {
            throw rethrow(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw rethrow(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new WrappedCursor(db.rawQuery(sql, selectionArgs));
        } catch (android.database.sqlite.SQLiteException e) {
            throw rethrow(e);
        }
    }

    /** Like rawQuery, with bind values of any type (numbers stay numbers). */
    public Cursor rawQuery(String sql, Object[] bindArgs) {
        try {
            android.database.sqlite.SQLiteDatabase.CursorFactory factory = null;
            if (bindArgs != null && bindArgs.length > 0) {
                final Object[] args = bindArgs;
                factory = (database, driver, editTable, query) -> {
                    for (int i = 0; i < args.length; i++) {
                        Object a = args[i];
                        if (a == null) query.bindNull(i + 1);
                        else if (a instanceof byte[]) query.bindBlob(i + 1, (byte[]) a);
                        else if (a instanceof Double || a instanceof Float) query.bindDouble(i + 1, ((Number) a).doubleValue());
                        else if (a instanceof Number) query.bindLong(i + 1, ((Number) a).longValue());
                        else if (a instanceof Boolean) query.bindLong(i + 1, ((Boolean) a) ? 1 : 0);
                        else query.bindString(i + 1, a.toString());
                    }
                    return new android.database.sqlite.SQLiteCursor(driver, editTable, query);
                };
            }
            return new WrappedCursor(db.rawQueryWithFactory(factory, sql, null, null));
        } catch (android.database.sqlite.SQLiteException e) {
            throw rethrow(e);
        }
    }

    public void beginTransaction() {
        try {
            db.beginTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw rethrow(e);
        }
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        try {
            db.endTransaction();
        } catch (android.database.sqlite.SQLiteException e) {
            throw rethrow(e);
        }
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        try {
            db.setVersion(version);
        } catch (android.database.sqlite.SQLiteException e) {
            throw rethrow(e);
        }
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public String getPath() {
        return db.getPath();
    }

    public void close() {
        db.close();
    }

    private static class WrappedCursor extends CursorWrapper implements Cursor {
        WrappedCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
