/*
 * Builds the work panel: a sliding layout whose background shows the enterprise name and whose
 * RecyclerView shows shortcut, common and other apps through an AppShortcutAdapter. When the view
 * is built, the panel fetch starts and the cached shortcuts are loaded; that result goes to
 * applyAppList, which hands the shortcuts to the adapter and removes them from the two lists split
 * out of all apps. Notifications for app-list changes, shortcut changes, the enterprise name and
 * the banner run that fill again or update adapter fields. The editing flag switches the adapter's
 * edit mode, hides the background and chooses which options menu is inflated; leaving edit mode
 * saves the shortcuts.
 */
package im.xinda.youdu.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.AppInfo
import im.xinda.youdu.item.AppNotice
import im.xinda.youdu.item.TextEntry
import im.xinda.youdu.lib.notification.NotificationCenter
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.ui.activities.MainActivity
import im.xinda.youdu.ui.adapter.AppShortcutAdapter
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.ResourceUtils
import im.xinda.youdu.utils.ResultCallback

import lib.homhomlib.design.SlidingLayout

class WorkAppFragment : Fragment(), SlidingLayout.SlidingListener {
    private var appAdapter: AppShortcutAdapter? = null

    private var slidingLayout: SlidingLayout? = null
    private var recyclerView: RecyclerView? = null
    private var enterpriseNameView: TextView? = null
    private var backgroundLayout: LinearLayout? = null


    /**
     * Backing value for isEditing, read by onCreateOptionsMenu to choose the menu.
     */
    private var editing = false
    var isEditing: Boolean
        get() = editing
        set(editing) {
            // Until the adapter exists the setter returns at once and does not even store the
            // flag.
            val adapter = appAdapter ?: return
            this.editing = editing
            // Only leaving edit mode saves the adapter's current shortcut list; entering it saves
            // nothing.
            if (!editing) {
                AppContext.instance.getModelManager().appModel.saveShortcuts(adapter.shortcutApps)
            }

            // The background header is hidden while editing and shown again afterwards.
            slidingLayout!!.getBackgroundView().visibility = if (editing) View.GONE else View.VISIBLE
            adapter.setEditMode(editing)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        NotificationCenter.register(this)
        setHasOptionsMenu(true)
        val contentView = inflater.inflate(R.layout.work2, container, false)
        slidingLayout = contentView.findViewById(R.id.slidingLayout)
        slidingLayout!!.setSlidingListener(this)

        val backgroundView = slidingLayout!!.getBackgroundView()
        backgroundLayout = backgroundView.findViewById(R.id.main_ll)
        enterpriseNameView = backgroundView.findViewById(R.id.tvEntName)
        // This is the starting name; resetTitle replaces it when kGetEnterpriseName arrives.
        enterpriseNameView!!.setText(AppContext.instance.getModelManager().orgModel.getEnterpriseName())

        appAdapter = AppShortcutAdapter(activity!!, null, null)
        recyclerView = contentView.findViewById(R.id.recyclerView)
        recyclerView!!.setLayoutManager(LinearLayoutManager(activity))
        recyclerView!!.setAdapter(appAdapter)

        // The panel fetch is started first, and the cached shortcuts then arrive through the
        // callback in subscribeAppList.
        loadApps()
        subscribeAppList()

        (getActivity() as MainActivity).updateIndicatorBadge(2, MessageUtils.getTotalUnread())
        return contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.unregister(this)
    }

    override fun onSlidingStateChange(view: View?, state: Int) {

    }

    override fun onSlidingOffset(slideView: View?, slideOffset: Float) {
        val params = backgroundLayout!!.getLayoutParams() as LinearLayout.LayoutParams
        // Once pulled past 85dp, the header content follows the slide
        if (slideOffset >= AppCommonUtils.dpToPx(context, 85f)) {
            // For example, where 85dp is 255px, an offset of 300 gives a top margin of 45, and any
            // offset below 255 resets it to 0.
            params.topMargin = (slideOffset - AppCommonUtils.dpToPx(context, 85f)).toInt()
        } else {
            params.topMargin = 0
        }
        backgroundLayout!!.setLayoutParams(params)
    }

    override fun onSlidingChangePointer(view: View?, pointerId: Int) {

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // The edit action ends session edit mode on MainActivity only while the adapter's
            // filter is hidden; otherwise it does nothing here.
            R.id.action_edit -> if (!appAdapter!!.isFilterVisible) {
                (getActivity() as MainActivity).setSessionEditMode(false)
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)

        // The menu follows the editing flag; invalidateOptionsMenu rebuilds it, and in edit mode
        // the edit action is retitled to finish.
        if (editing) {
            inflater?.inflate(R.menu.menu_edit, menu)
            val editMenuItem = menu.findItem(R.id.action_edit)
            editMenuItem.setTitle(ResourceUtils.getString(R.string.finish))
        } else {
            inflater?.inflate(R.menu.work_app_with_unread, menu)
            // The first item's action view carries an unread marker, shown when MessageUtils
            // reports unread notices, and a click opens the enterprise app screen.
            val enterpriseMenuItem = menu.getItem(0)
            if (enterpriseMenuItem != null) {
                val menuLayout = enterpriseMenuItem.getActionView()
                if (menuLayout != null) {
                    val unreadView = menuLayout.findViewById<TextView>(R.id.unread)
                    unreadView.setVisibility(if (MessageUtils.hasUnreadNotice()) View.VISIBLE else View.GONE)

                    menuLayout.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            ActivityLauncher.openEnterpriseApp(getActivity(), false)
                        }
                    })
                }
            }
        }
    }

    private fun loadApps() {
        AppContext.instance.getModelManager().appModel.fetchWorkPanel()
    }

    private fun subscribeAppList() {
        AppContext.instance.getModelManager().appModel.loadCachedShortcuts(object : ResultCallback<List<AppInfo>> {
            override fun onResult(apps: List<AppInfo>?) {
                applyAppList(apps)
            }
        })
    }

    // Drops the apps that are already shown as shortcuts
    private fun removeExisting(shortcuts: List<AppInfo>?, toList: ArrayList<AppInfo>) {
        // A null shortcut list leaves toList unchanged.
        if (shortcuts != null) {
            // Going backwards lets removeAt proceed without shifting entries not yet visited: for
            // [A, B, C] with B a shortcut, C is kept, then B is removed, then A is kept.
            for (i in toList.indices.reversed()) {
                if (MessageUtils.findAppById(shortcuts, toList[i].getAppId()) != null) {
                    toList.removeAt(i)
                }
            }
        }
    }

    private fun applyAppList(apps: List<AppInfo>?) {
        // The adapter gets its own copy, so later changes to the caller's list do not reach it;
        // null gives it an empty list.
        appAdapter?.shortcutApps = ArrayList(apps.orEmpty())
        // The first list of the pair becomes commonApps and the second becomes otherApps, so after
        // removal a shortcut app appears only in shortcutApps.
        val splitApps = MessageUtils.splitApps(AppContext.instance.getModelManager().appModel.getAllApps())
        removeExisting(apps, splitApps.first)
        removeExisting(apps, splitApps.second)
        appAdapter?.commonApps = splitApps.first
        appAdapter?.otherApps = splitApps.second
        // A single full refresh runs once all three lists are set.
        appAdapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "kGetEnterpriseName")
    private fun resetTitle(enterpriseName: String) {
        // Null until onCreateView has run, in which case the name is not applied.
        if (enterpriseNameView != null) {
            enterpriseNameView!!.setText(enterpriseName)
        }
    }

    @NotificationHandler(name = "kFetchCompanyBanner")
    private fun onBanner(textEntry: TextEntry) {
        // The banner text is stored on the adapter and shown by the refresh that follows.
        appAdapter?.shortcutData = textEntry
        appAdapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "kNotificationAppInfoListUpdated")
    private fun onAppChange() {
        subscribeAppList()
    }

    @NotificationHandler(name = "SHORTCUT_CHANGED")
    private fun onFetchShortcutInfos(appInfos: List<AppInfo>, user: Boolean) {
        // Changes flagged as coming from the user are ignored; all others replace the adapter's
        // lists.
        if (user) {
            return
        }

        applyAppList(appInfos)
    }

    fun onNoticesUpdated(notices: List<AppNotice>) {
        appAdapter?.notifyDataSetChanged()
        // Rebuilding the menu runs onCreateOptionsMenu again, which updates the unread marker.
        getActivity()?.invalidateOptionsMenu()
    }
}
