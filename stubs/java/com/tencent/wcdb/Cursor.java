// Stand-in for WCDB's com.tencent.wcdb.Cursor (Tencent's SQLite/SQLCipher library for Android, not
// available here): the cursor type its SQLiteDatabase returns; it is Android's own cursor interface.
package com.tencent.wcdb;

public interface Cursor extends android.database.Cursor {
}
