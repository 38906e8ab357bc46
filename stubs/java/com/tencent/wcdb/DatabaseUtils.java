// Stand-in for WCDB's com.tencent.wcdb.DatabaseUtils: the helpers the app calls, handed on to
// android.database.DatabaseUtils over the Android database behind the WCDB stand-in. SQLCipher's
// sqlcipher_export(target, source), which plain SQLite lacks, is done here as SQLite can do it: the
// source's tables and indexes created in the target, and their rows copied; what the target already
// holds (android_metadata, which Android writes into every database it opens) is skipped.
package com.tencent.wcdb;

import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseUtils {
    private static final Pattern EXPORT = Pattern.compile("(?i)^\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*,\\s*'(\\w+)'\\s*\\)\\s*;?\\s*$");

    public static String sqlEscapeString(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }

    public static String stringForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        try {
            Matcher export = EXPORT.matcher(query);
            if (export.matches()) {
                export(db.getAndroidDatabase(), export.group(1), export.group(2));
                return null;
            }
            return android.database.DatabaseUtils.stringForQuery(db.getAndroidDatabase(), query, selectionArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        try {
            return android.database.DatabaseUtils.longForQuery(db.getAndroidDatabase(), query, selectionArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    private static void export(android.database.sqlite.SQLiteDatabase db, String target, String source) {
        List<String[]> schema = new ArrayList<>();
        try (android.database.Cursor c = db.rawQuery("SELECT type, name, sql FROM " + source + ".sqlite_master"
                + " WHERE type IN ('table', 'index') AND sql NOT NULL AND name NOT LIKE 'sqlite_%'"
                + " AND name NOT IN (SELECT name FROM " + target + ".sqlite_master) ORDER BY type DESC", null)) {
            while (c.moveToNext()) schema.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        }
        for (String[] s : schema) {
            // "CREATE [UNIQUE] TABLE|INDEX [IF NOT EXISTS] name ..." made in the target database
            db.execSQL(s[2].replaceFirst("(?i)^(\\s*CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)",
                    "$1" + target + "."));
            if (s[0].equals("table")) {
                String name = "\"" + s[1].replace("\"", "\"\"") + "\"";
                db.execSQL("INSERT INTO " + target + "." + name + " SELECT * FROM " + source + "." + name);
            }
        }
    }
}
