/*
 * Starts the activity class named by a fixed string inside the caller's own package, as the main
 * entry of a task.
 */
package im.xinda.youdu.graphics

import android.content.ComponentName
import android.content.Context
import android.content.Intent

object DefaultActivityLauncher {
    /**
     * The object itself, as Java callers reach it.
     */
    @JvmField
    val instance: DefaultActivityLauncher = this

    fun launchDefaultActivity(context: Context) {
        val intent = Intent(Intent.ACTION_MAIN)
        // NEW_TASK lets a non-Activity context start the activity.
        intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        intent.component = ComponentName(context.getPackageName(),
                "im.xinda.youdu.ui.activities.DefaultActivity")
        context.startActivity(intent)
    }
}
