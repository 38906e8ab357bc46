/*
 * Publishes the app's launcher shortcuts through Android's ShortcutManager. setupDynamicShortcuts
 * replaces the dynamic shortcut set with three fixed entries: search, scan and workbench. Each
 * entry is an Intent with its own action string, sent explicitly to MainActivity in this package,
 * so the activity can tell them apart only by action. pinUserShortcut asks the launcher to pin a
 * shortcut for one contact, carrying buin and gid as extras. It passes a broadcast PendingIntent,
 * built from the shortcut's result intent, as the callback for a confirmed pin. The two methods
 * share no state, and either may be called first.
 */
package im.xinda.youdu.ui.navigation

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Build
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.utils.PackageUtils
import im.xinda.youdu.utils.ResourceUtils
import java.util.Arrays

object ShortcutHelper {

    fun setupDynamicShortcuts(context: Context) {
        // The shortcut API exists only from Android 7.1 (API 25); older devices get no shortcuts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return
        }

        val shortcutManager = context.getSystemService(ShortcutManager::class.java)
        shortcutManager.dynamicShortcuts.size
        val packageName = PackageUtils.getPackageName(context)

        val searchIntent = Intent("SHORTCUT_SEARCH_NOTIFICATION")
        searchIntent.`package` = packageName
        // Setting both the package and the component makes this an explicit intent, so it resolves
        // only to MainActivity in this app.
        searchIntent.component = ComponentName(packageName, "im.xinda.youdu.ui.activities.MainActivity")
        // The IDs "search", "scan_qrcode" and "workbench" identify these entries; the same string
        // serves as both the short and the long label.
        val shortcut0 = ShortcutInfo.Builder(context, "search")
                .setShortLabel(ResourceUtils.getString(R.string.search))
                .setLongLabel(ResourceUtils.getString(R.string.search))
                .setIcon(Icon.createWithResource(context, R.drawable.a1000_059))
                .setIntent(searchIntent)
                .build()

        val scanQRCode = Intent("SHORTCUT_SCAN_NOTIFICATION")
        scanQRCode.`package` = packageName
        scanQRCode.component = ComponentName(packageName, "im.xinda.youdu.ui.activities.MainActivity")
        val shortcut1 = ShortcutInfo.Builder(context, "scan_qrcode")
                .setShortLabel(ResourceUtils.getString(R.string.scan_it))
                .setLongLabel(ResourceUtils.getString(R.string.scan_it))
                .setIcon(Icon.createWithResource(context, R.drawable.a1000_060))
                .setIntent(scanQRCode)
                .build()

        val workerShortcut = Intent("SHORTCUT_WORKER_NOTIFICATION")
        workerShortcut.`package` = packageName
        workerShortcut.component = ComponentName(packageName, "im.xinda.youdu.ui.activities.MainActivity")
        val shortcut2 = ShortcutInfo.Builder(context, "workbench")
                .setShortLabel(ResourceUtils.getString(R.string.workbench))
                .setLongLabel(ResourceUtils.getString(R.string.workbench))
                .setIcon(Icon.createWithResource(context, R.drawable.a1000_061))
                .setIntent(workerShortcut)
                .build()

        // setDynamicShortcuts replaces the whole dynamic list, so repeated calls always leave
        // exactly these three shortcuts.
        shortcutManager.setDynamicShortcuts(Arrays.asList<ShortcutInfo>(shortcut0, shortcut1, shortcut2))
    }

    fun pinUserShortcut(context: Context, buin: Int, gid: Long, name: String, icon: Bitmap?) {
        val shortcutManager = context.getSystemService(ShortcutManager::class.java)

        // When the launcher cannot pin shortcuts, the method returns without doing anything and
        // the caller is not told.
        if (shortcutManager.isRequestPinShortcutSupported) {
            val packageName = PackageUtils.getPackageName(context)
            val userIntent = Intent("SHORTCUT_USER_NOTIFICATION")
            userIntent.`package` = packageName
            userIntent.component = ComponentName(packageName, "im.xinda.youdu.ui.activities.MainActivity")
            // Both values travel as extras on the launch intent, so the receiving activity can
            // read which contact the shortcut opens.
            userIntent.putExtra("buin", buin)
            userIntent.putExtra("gid", gid)

            // The ID comes from gid alone; for example, gid 42 gives "user:42" whatever buin is.
            val shortcut = ShortcutInfo.Builder(context, "user:" + gid)
                    .setShortLabel(name)
                    .setLongLabel(name)
                    .setIcon(
                        if (icon == null)
                            Icon.createWithResource(context, R.drawable.head_none)
                        else
                            Icon.createWithBitmap(icon)
                    )
                    .setIntent(userIntent)
                    .build()

            // The system sends the intent from createShortcutResultIntent as a broadcast once the
            // user confirms the pin.
            val success = PendingIntent.getBroadcast(
                context, 0,
                    shortcutManager.createShortcutResultIntent(shortcut), 0
            )

            shortcutManager.requestPinShortcut(shortcut, success.intentSender)
        }
    }
}
