/*
 * Thin wrapper over one private SharedPreferences file, opened by name, for boolean and long
 * values.
 */
package im.xinda.youdu.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named set of the app's shared preferences.
 */
public class SharedPrefs {

    private final SharedPreferences prefs;

    public SharedPrefs(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the value.
        prefs.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
