/*
 * Shows the user's enterprise and system apps as grids inside one pull-to-refresh list, and in
 * edit mode lets the user choose shortcut apps and save them. isEditMode is read from the intent
 * first and then steers the toolbar, the menu, the groups that buildAdapterItems returns, and
 * whether a tap opens an app or adds or removes a shortcut. startFetchApps loads the app list and
 * showAppLists splits it into the two grids. In edit mode, cached shortcuts fill the first group
 * of shortcutAdapter, and each change goes through setShortcutApps. Saving starts from the edit
 * menu item, and a SHORTCUT_CHANGED notice with user set to true closes the screen.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.AppInfo
import im.xinda.youdu.item.AppNotice
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.model.YDURL
import im.xinda.youdu.ui.adapter.AppGridAdapter
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.OnStringSelectListener
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.app.YouduApp
import im.xinda.youdu.ui.config.ClientConfig
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.apps.AppSelectionState
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.widget.LoadingDialog
import im.xinda.youdu.ui.widget.OnCheckCanPullDownListener
import im.xinda.youdu.ui.widget.OnRefreshBeginListener
import im.xinda.youdu.ui.widget.RefreshCallback
import im.xinda.youdu.ui.widget.YDRefreshLayout
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.ResourceUtils
import im.xinda.youdu.utils.ResultCallback

class EnterpriseAppActivity : BaseActivity() {

    /**
     * Built in code, not taken from the layout. initViews creates it and setupListeners hands it
     * to refreshLayout, so initViews must run first.
     */
    var recyclerView: RecyclerView? = null
        private set

    private var refreshLayout: YDRefreshLayout? = null
    private var appAdapter: ContactsAdapter? = null
    /**
     * Created in setupListeners before buildAdapterItems. The group getters read this field on
     * every access, so they always return the current adapter.
     */
    var enterpriseAdapter: AppGridAdapter? = null
        private set
    var systemAdapter: AppGridAdapter? = null
        private set
    var shortcutAdapter: AppGridAdapter? = null
        private set
    private var loadingDialog: LoadingDialog? = null
    /**
     * Comes from the "editCommon" extra and is false when the extra is absent. It is fixed before
     * the toolbar and the adapters are configured.
     */
    var isEditMode: Boolean = false
        private set

    override fun readIntentExtras(intent: Intent): Boolean {
        isEditMode = intent.getBooleanExtra("editCommon", false)
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_enterprise_app
    }

    override fun configureToolbar(config: ToolbarConfig) {
        config.showNavigation = true
        config.title = ResourceUtils.getString(if (isEditMode) R.string.common_application else R.string.application)
        config.navigationIcon = if (isEditMode) BaseActivity.NavigationIcon.CLOSE else BaseActivity.NavigationIcon.BACK
    }

    override fun initViews() {
        refreshLayout = findViewById(R.id.enterprise_app_refresh)
        recyclerView = RecyclerView(this)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.clipChildren = false
        val itemDecoration = DividerItemDecoration(
                this, AppCommonUtils.dpToPx(YouduApp.getContext(), 0f))
        // The divider height is 0 dp and its drawable comes from R.color.none, so no gap or line
        // is drawn between groups.
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.color.none)!!)
        recyclerView!!.addItemDecoration(itemDecoration)
    }

    override fun setupListeners() {
        refreshLayout!!.setContentView(recyclerView!!)
        refreshLayout!!.setOnRefreshBeginListener(object : OnRefreshBeginListener {
            override fun onRefreshBegin(callback: RefreshCallback) {
                // The refresh always forces a reload. It reports true to the refresh layout after
                // the 300 ms delay in startFetchApps, before the lists are redrawn.
                startFetchApps(forceRefresh = true, onDone = ResultCallback<Boolean> { callback.onRefreshDone(it) })
            }
        })
        refreshLayout!!.setCheckCanPullDownListener(object : OnCheckCanPullDownListener {
            override fun canPullDown(): Boolean {
                // Pull-down is off in edit mode. Otherwise it is allowed only when the
                // PtrDefaultHandler check says the list's content can be pulled down.
                return !isEditMode && PtrDefaultHandler.checkContentCanBePulledDown(null, recyclerView, null)
            }
        })
        enterpriseAdapter = AppGridAdapter(this, null)
        // In edit mode a tapped app is added to the shortcuts unless it is already there
        enterpriseAdapter!!.setItemClickListener(object : OnStringSelectListener {
            override fun onSelected(appId: String) {
                if (isEditMode) {
                    // This reads the first group of the shortcut adapter, so it relies on edit
                    // mode having built shortcutAdapter in buildAdapterItems. It also relies on
                    // showShortcutsAdded having set appGridInfos; before that, the tap is ignored.
                    if (shortcutAdapter!!.appGridInfos != null && MessageUtils.findAppById(shortcutAdapter!!.appGridInfos!![0].appInfos,
                        appId) == null) {
                        // The app is looked up by id and an unknown id is ignored. addShortcut
                        // appends it to the end of the shortcut list.
                        val appInfo = AppContext.instance.getModelManager().appModel.getAppInfo(appId, false)
                        if (appInfo != null) {
                            addShortcut(appInfo)
                        }
                    }
                } else {
                    val appInfo = AppContext.instance.getModelManager().appModel.getAppInfo(appId, false)
                    if (appInfo != null) {
                        ActivityLauncher.openApp(this@EnterpriseAppActivity, appInfo)
                    }
                }
            }
        })
        systemAdapter = AppGridAdapter(this, null)
        // Handles taps on system apps the same way as enterprise apps: in edit mode a tap adds a
        // shortcut, otherwise it opens the app.
        systemAdapter!!.setItemClickListener(object : OnStringSelectListener {
            override fun onSelected(appId: String) {
                if (isEditMode) {
                    if (shortcutAdapter!!.appGridInfos != null && MessageUtils.findAppById(shortcutAdapter!!.appGridInfos!![0].appInfos, appId) == null) {
                        val appInfo = AppContext.instance.getModelManager().appModel.getAppInfo(appId, false)
                        if (appInfo != null) {
                            addShortcut(appInfo)
                        }
                    }
                } else {
                    val appInfo = AppContext.instance.getModelManager().appModel.getAppInfo(appId, false)
                    if (appInfo != null) {
                        ActivityLauncher.openApp(this@EnterpriseAppActivity, appInfo)
                    }
                }
            }
        })
        // This must come after both grid adapters exist. In edit mode buildAdapterItems also
        // creates shortcutAdapter, which the two tap handlers above rely on.
        appAdapter = ContactsAdapter(this, buildAdapterItems())

        recyclerView!!.adapter = appAdapter
    }

    override fun onActivityEntered() {
        // The list always loads with a forced refresh. Only edit mode also loads the cached
        // shortcuts, and it slides the screen in from the bottom to match the slide-out in finish.
        startFetchApps(forceRefresh = true, onDone = null)
        if (isEditMode) {
            reloadAppInfo()
            overridePendingTransition(R.anim.in_from_bottom, R.anim.none_animation)
        }
    }

    override fun finish() {
        super.finish()
        if (isEditMode) {
            overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom)
        }
    }

    // In edit mode the added shortcuts are listed above the enterprise and system apps
    private fun buildAdapterItems(): List<ItemList> {
        return if (isEditMode) {
            shortcutAdapter = AppGridAdapter(this, null)
            shortcutAdapter!!.setItemClickListener(object : OnStringSelectListener {
                override fun onSelected(appId: String) {
                    // Tapping a shortcut removes it. If the id is no longer in the first group,
                    // findAppById yields null and nothing changes.
                    val appInfo = MessageUtils.findAppById(shortcutAdapter!!.appGridInfos!![0].appInfos, appId)
                    if (appInfo != null) {
                        removeShortcut(appInfo)
                    }
                }
            })
            listOf(
                ItemList()
                    .setGroupHelper(object : GroupHelper() {
                        // The cast lets each typed AppGridAdapter serve as the generic adapter
                        // that GroupHelper expects.
                        override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
                            get() = shortcutAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                    })
                    .setTopHeight(0),
                ItemList()
                    .setGroupHelper(object : GroupHelper() {
                        override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
                            get() = enterpriseAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                    }),
                ItemList()
                    .setGroupHelper(object : GroupHelper() {
                        override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
                            get() = systemAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                    })
                    .setBottomHeight(0)
            )
        } else {
            listOf(
                ItemList()
                    .setGroupHelper(object : GroupHelper() {
                        override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
                            get() = enterpriseAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                    })
                    .setTopHeight(0),
                ItemList()
                    .setGroupHelper(object : GroupHelper() {
                        override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
                            get() = systemAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
                    })
                    .setBottomHeight(AppCommonUtils.dpToPx(this@EnterpriseAppActivity, 30f))
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // action_edit exists only in menu_edit, where its title is set to finish, so pressing
            // it saves the shortcuts.
            R.id.action_edit -> submitShortcuts()
            R.id.system_more -> {
                val items = ArrayList<String>()
                items.add(ResourceUtils.getString(R.string.how_to_add_ent_app))
                val dialog = ListDialog(this, items)
                dialog.setItemClickListener(object : ListDialog.ItemClickListener {
                    override fun onItemClick(item: String) {
                        // The dialog has a single entry, so matching items[0] opens the help page
                        // with that entry's text as the title.
                        if (item == items[0]) {
                            ActivityLauncher.openWebUrlWithTitle(this@EnterpriseAppActivity, YDURL.Html.App.url, 0, item)
                        }
                    }
                })
                dialog.show()
            }
        }
        // The superclass result is returned whichever item was handled.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (isEditMode) {
            menuInflater.inflate(R.menu.menu_edit, menu)
            menu.findItem(R.id.action_edit).title = ResourceUtils.getString(R.string.finish)
        } else if (!ClientConfig.instance.isFaqHidden()) {
            menuInflater.inflate(R.menu.menu_ent_app, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    @NotificationHandler(name = "APP_NOTICES_CHANGES")
    private fun onAppNoticeChanges(notices: List<AppNotice>?) {
        // The notices themselves are not used here; the whole list is redrawn so the grids can
        // show the change.
        appAdapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "SHORTCUT_CHANGED")
    private fun onShortcutsSaved(appInfos: List<AppInfo>?, user: Boolean) {
        // The user's own save, started by finish in edit mode, closes the screen once it is kept.
        if (isEditMode && user) {
            // The null-safe call is needed because loadingDialog exists only after submitShortcuts
            // has run once.
            loadingDialog?.dismissIfShowing()
            finish()
        }
    }

    @NotificationHandler(name = "kNotificationAppInfoListUpdated")
    private fun onAppChange() {
        // Any update to the app list triggers a new forced fetch, which redraws both grids.
        startFetchApps(forceRefresh = true, onDone = null)
    }

    private fun showAppLists(appInfos: List<AppInfo>?) {
        // Going by the assignments below, the first part of the pair holds the system apps and the
        // second holds the enterprise apps.
        val pair = MessageUtils.splitApps(appInfos)
        val systemApps = AppSelectionState()
        systemApps.query = ResourceUtils.getString(R.string.system_application)
        systemApps.appInfos = pair.first
        // selected follows isEditMode, so both grids are marked as selectable only while editing.
        systemApps.selected = isEditMode
        if (systemAdapter != null) {
            // The adapter checks skip the grids if they have not been created yet, though the data
            // is still built.
            systemAdapter!!.appGridInfos = listOf(systemApps)
        }
        val enterpriseApps = AppSelectionState()
        enterpriseApps.query = ResourceUtils.getString(R.string.ent_application)
        enterpriseApps.appInfos = pair.second
        enterpriseApps.selected = isEditMode
        if (enterpriseAdapter != null) {
            enterpriseAdapter!!.appGridInfos = listOf(enterpriseApps)
        }
        appAdapter?.notifyDataSetChanged()
    }

    private fun startFetchApps(forceRefresh: Boolean, onDone: ResultCallback<Boolean>?) {
        AppContext.instance.getModelManager().appModel.loadAppInfos(forceRefresh, object : ResultCallback<List<AppInfo>> {
            override fun onResult(appInfos: List<AppInfo>?) {
                // The delay is 300 ms when a refresh callback is waiting and 0 otherwise. onDone
                // runs before the lists are shown.
                TaskExecutors.mainThread().postDelayed(object : Task() {
                    override fun run() {
                        if (onDone != null) {
                            onDone.onResult(true)
                        }
                        showAppLists(appInfos)
                    }
                }, if (onDone != null) 300L else 0L)
            }
        })
    }

    private fun showShortcutsAdded(shortcuts: List<AppInfo>?) {
        val shortcutSelection = AppSelectionState()
        shortcutSelection.query = ResourceUtils.getString(R.string.short_cut_added)
        shortcutSelection.appInfos = shortcuts
        shortcutSelection.selected = isEditMode
        // Only the shortcut group sets isChecked; the enterprise and system groups leave it unset.
        shortcutSelection.isChecked = true
        if (shortcutAdapter != null) {
            shortcutAdapter!!.appGridInfos = listOf(shortcutSelection)
        }
        if (enterpriseAdapter != null) {
            // The current shortcut list is also given to both app grids as their appInfos.
            // setShortcutApps does the same on every change.
            enterpriseAdapter!!.appInfos = shortcuts
        }
        if (systemAdapter != null) {
            systemAdapter!!.appInfos = shortcuts
        }
        appAdapter?.notifyDataSetChanged()
    }

    private fun reloadAppInfo() {
        AppContext.instance.getModelManager().appModel.loadCachedShortcuts(object : ResultCallback<List<AppInfo>> {
            override fun onResult(result: List<AppInfo>?) {
                showShortcutsAdded(result)
            }
        })
    }

    private fun addShortcut(appInfo: AppInfo) {
        // The list is copied rather than mutated, and a null list counts as empty. For example,
        // shortcuts [A, B] plus C become a new list [A, B, C].
        val shortcuts = ArrayList(shortcutAdapter!!.appGridInfos!![0].appInfos ?: ArrayList())
        shortcuts.add(appInfo)
        setShortcutApps(shortcuts)
    }

    private fun removeShortcut(appInfo: AppInfo) {
        val appInfos = shortcutAdapter!!.appGridInfos!![0].appInfos
        if (appInfos != null) {
            val shortcuts = ArrayList(appInfos)
            // remove drops only the first element equal to appInfo. If no element matches, the
            // list is passed on unchanged.
            shortcuts.remove(appInfo)
            setShortcutApps(shortcuts)
        }
    }

    private fun setShortcutApps(shortcuts: List<AppInfo>) {
        // Only the first group of the shortcut adapter holds shortcuts, and its list is replaced
        // here. The other grids get the same list and the whole list is redrawn.
        shortcutAdapter!!.appGridInfos!![0].appInfos = shortcuts
        if (enterpriseAdapter != null) {
            enterpriseAdapter!!.appInfos = shortcuts
        }
        if (systemAdapter != null) {
            systemAdapter!!.appInfos = shortcuts
        }
        appAdapter?.notifyDataSetChanged()
    }

    private fun submitShortcuts() {
        // The dialog is created once, then reused on later saves, and can be cancelled by the
        // user.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this)
            loadingDialog!!.setCancelable(true)
        }
        loadingDialog!!.show(ResourceUtils.getString(R.string.submiting_dots))

        // Saves the first group's current list. The screen closes only when the matching
        // SHORTCUT_CHANGED notice arrives.
        AppContext.instance.getModelManager().appModel.saveShortcuts(shortcutAdapter!!.appGridInfos!![0].appInfos)
    }
}
