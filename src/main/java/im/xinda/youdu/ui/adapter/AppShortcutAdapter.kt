/*
 * Drives a list of at most two rows: an optional banner row bound from shortcutData, and one
 * AppListHolder that shows the shortcut, common and other app lists together. Whether the banner
 * row exists comes from ClientConfig's isBannerHidden value, read once at construction. In edit
 * mode, tapping an app moves it between shortcutApps and its source list and then rebinds
 * everything. Outside edit mode, tapping an app opens it, and the settings entry moreItem is kept
 * at the end of shortcutApps. The holder callbacks write filterActive and cast context to
 * MainActivity, so context must be a MainActivity.
 */
package im.xinda.youdu.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.AppInfo
import im.xinda.youdu.item.TextEntry
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.ui.config.ClientConfig
import im.xinda.youdu.ui.activities.MainActivity
import im.xinda.youdu.ui.adapter.holder.AppListHolder
import im.xinda.youdu.ui.adapter.holder.WorkBannerHolder
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.utils.ResourceUtils

class AppShortcutAdapter(val context: Context, var shortcutData: TextEntry?, var shortcutApps: ArrayList<AppInfo>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds ClientConfig's isBannerHidden result; when it is true the banner row is left out and
     * getItemCount returns 1.
     */
    private val shortcutEnabled: Boolean

    private var editMode: Boolean = false

    fun setEditMode(enabled: Boolean) {
        editMode = enabled
        // A full rebind is needed because onBindViewHolder adds or removes moreItem according to
        // editMode.
        notifyDataSetChanged()
    }

    var commonApps: ArrayList<AppInfo>? = null
    var otherApps: ArrayList<AppInfo>? = null

    var filterActive: Boolean = false
    // Trailing "settings" entry appended to the shortcuts outside edit mode
    private val moreItem: AppInfo = AppInfo()

    /**
     * The filter only counts while editing; while it is visible, taps on apps are ignored.
     */
    val isFilterVisible: Boolean
        get() = filterActive && editMode

    init {
        // Read once, so a later config change does not add or remove the banner row for this
        // adapter.
        shortcutEnabled = ClientConfig.instance.isBannerHidden()
        // This id is the one the text listener below and AppGridAdapter2 check for.
        moreItem.setAppId("ShortCutMore")
        moreItem.setAppType(1003)
        moreItem.setAppName(ResourceUtils.getString(R.string.setting))
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is WorkBannerHolder) {
            viewHolder.bind(shortcutData)
        } else if (viewHolder is AppListHolder) {
            val appListHolder: AppListHolder = viewHolder
            appListHolder.setEditMode(editMode)
            // Outside edit mode the settings entry is appended, and shortcutApps is created if
            // needed. The contains check keeps repeated binds from appending it twice. In edit
            // mode the entry is removed, so it cannot be moved like an app.
            if (!editMode) {
                if (shortcutApps == null) {
                    shortcutApps = ArrayList()
                }
                if (!shortcutApps!!.contains(moreItem)) {
                    shortcutApps!!.add(moreItem)
                }
            } else {
                shortcutApps?.remove(moreItem)
            }
            appListHolder.setShortcutApps(shortcutApps)
            appListHolder.setSystemApps(commonApps)
            appListHolder.setEntApps(otherApps)
            appListHolder.refresh()
        }
    }

    override fun getItemCount(): Int {
        return if (shortcutEnabled) {
            1
        } else {
            2
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            ITEM_BANNER -> return WorkBannerHolder.factory.create(context, viewGroup)
            ITEM_DATA -> {
                val appListHolder = AppListHolder.factory.create(context, viewGroup)
                appListHolder.setToggleListener(object : OnBooleanResultListener {
                    override fun onResult(success: Boolean) {
                        filterActive = !success
                    }
                })
                appListHolder.setTitleListener(object : OnStringResultListener {
                    override fun onValueSelected(value: String?) {
                        // Tapping the title enters session edit mode only when this adapter is not
                        // already editing.
                        if (!editMode) {
                            (context as MainActivity).setSessionEditMode(true)
                        }
                    }
                })
                appListHolder.setTextListener(object : OnStringSelectListener {
                    override fun onSelected(appId: String?) {
                        if(editMode && isFilterVisible) return
                        // The settings entry always switches MainActivity into session edit mode
                        // instead of opening an app.
                        if (appId == "ShortCutMore") {
                            (context as MainActivity).setSessionEditMode(true)
                        } else {
                            if (editMode) {
                                // Move the tapped app between the shortcut list and its source list
                                var appInfo: AppInfo? = null
                                var type = -1
                                // The lists are searched in this order and the first match wins.
                                // type ends up 0 for a shortcut, 1 for a common app, 2 for another
                                // app, or -1 if no list holds the id.
                                val listArray = arrayOf(shortcutApps, commonApps, otherApps)
                                for (i in listArray.indices) {
                                    appInfo = MessageUtils.findAppById(listArray[i], appId)
                                    if (appInfo != null) {
                                        type = i
                                        break
                                    }
                                }
                                when (type) {
                                    0 -> {
                                        // A removed shortcut goes back to commonApps if it is
                                        // built in, otherwise to otherApps, and that list is
                                        // re-sorted; both lists must be non-null here.
                                        if (appInfo!!.isBuiltIn) {
                                            commonApps!!.add(appInfo)
                                            commonApps!!.sort()
                                        } else {
                                            otherApps!!.add(appInfo)
                                            otherApps!!.sort()
                                        }
                                        shortcutApps!!.remove(appInfo)
                                    }
                                    1, 2 -> {
                                        // The app is appended to the end of the shortcuts and
                                        // removed from the list it was found in.
                                        shortcutApps!!.add(appInfo!!)
                                        listArray[type]!!.remove(appInfo)
                                    }
                                    else -> {
                                    }
                                }
                                // The rebind runs even when no list held the id.
                                notifyDataSetChanged()
                                return
                            }
                            // Outside edit mode, only apps present in shortcutApps can be opened.
                            val appInfo = MessageUtils.findAppById(shortcutApps, appId)
                            if (appInfo != null) {
                                ActivityLauncher.openApp(context, appInfo)
                            }
                        }
                    }
                })

                return appListHolder
            }
            else -> throw NullPointerException()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With the banner shown, position 0 is the banner and position 1 holds the app lists;
        // otherwise the single position holds the app lists.
        if (position == 0 && !shortcutEnabled) {
            return ITEM_BANNER
        }
        return ITEM_DATA
    }

    companion object {

        private const val ITEM_BANNER = 0
        private const val ITEM_DATA = 1
    }
}
