/*
 * Keeps keyboard state in the "Keyboard" SharedPreferences file: the last accepted soft keyboard
 * height, and whether the input method changed. Writes are posted to TaskExecutors.global() and
 * finished with apply(), so they run off the calling thread. Because of that, a read made right
 * after a save may still return the old value. Reads run synchronously on the caller's thread.
 */
package im.xinda.youdu.graphics;

import android.content.Context;
import android.content.SharedPreferences;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.utils.AppCommonUtils;

public class KeyboardPrefs {

    public static void saveKeyboardHeight(final int height) {
        // Only heights below half the screen are taken as a real keyboard
        if (height > 0 && height < AppCommonUtils.getScreenHeight(AppContext.instance.getContext()) / 2) {
            TaskExecutors.global().execute(new Task() {
                @Override public void run() throws Exception {
                    Context context = AppContext.instance.getContext();

                    SharedPreferences sharedPreferences = context.getSharedPreferences("Keyboard", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putInt("height", height);

                    editor.apply();
                }
            });
        }
    }

    public static int getKeyboardHeight() {
        Context context = AppContext.instance.getContext();

        SharedPreferences sharedPreferences = context.getSharedPreferences("Keyboard", Context.MODE_PRIVATE);

        // Returns 0 until a height has been saved, so callers need their own fallback for a first
        // run.
        return sharedPreferences.getInt("height", 0);
    }

    public static void setInputMethodChanged(final boolean value) {
        TaskExecutors.global().execute(new Task() {
            @Override public void run() throws Exception {
                Context context = AppContext.instance.getContext();

                SharedPreferences sharedPreferences = context.getSharedPreferences("Keyboard", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putBoolean("inputMethodChanged", value);

                editor.apply();
            }
        });
    }

    public static boolean isInputMethodChanged() {
        Context context = AppContext.instance.getContext();

        SharedPreferences sharedPreferences = context.getSharedPreferences("Keyboard", Context.MODE_PRIVATE);

        // Reports true until a value has been stored, so a fresh install behaves as if the input
        // method had changed.
        return sharedPreferences.getBoolean("inputMethodChanged", true);
    }
}
