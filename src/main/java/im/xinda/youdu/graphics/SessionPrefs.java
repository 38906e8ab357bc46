/*
 * Stores the "session" flag in the "share_session" SharedPreferences file. apply() updates the
 * in-memory value at once and writes it to disk in the background.
 */
package im.xinda.youdu.graphics;

import android.content.Context;
import android.content.SharedPreferences;

import im.xinda.youdu.app.AppContext;

public class SessionPrefs {
    public static void setSessionFlag(boolean value) {
            Context context = AppContext.instance.getContext();

            SharedPreferences sharedPreferences = context.getSharedPreferences("share_session", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean("session", value);

            editor.apply();
    }
}
