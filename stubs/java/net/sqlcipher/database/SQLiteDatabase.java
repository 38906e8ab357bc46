// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (native library, not
// available here): only loadLibs(Context), which the app calls at start. There is no native
// library to load, so it does nothing.
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {
    public static void loadLibs(Context context) {
    }
}
