package im.xinda.youdu.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.tables.UpgradeInfo
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.notification.NotificationCenter
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.SettingsModel
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.ui.activities.MainActivity
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.holder.ProfileCardHolder
import im.xinda.youdu.ui.adapter.item.LoginItem
import im.xinda.youdu.ui.adapter.item.TextItem
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.utils.ResultCallback

class MineFragment : Fragment() {
    lateinit var recyclerView: RecyclerView
    private var adapter: ContactsAdapter? = null
    internal lateinit var groups: List<ItemList>
    lateinit var viewHolder: ProfileCardHolder

    init {
        setHasOptionsMenu(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationCenter.register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.unregister(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_mine_layout, null)

        recyclerView = view.findViewById(R.id.fragment_mine_recyclerview)

        viewHolder = ProfileCardHolder.create(context!!)
        viewHolder.setClickListener(View.OnClickListener {
            if (it.id == R.id.profile_head_main_cl) {
                ActivityLauncher.openProfile(activity)
            } else {
                ActivityLauncher.openSignatureModify(context, MessageUtils.getFileUrl(SettingsModel.getGid()))
            }
        })


        groups = listOf(
                ItemList().addItem(TextItem.TextItemBuilder(LanguageUtil.getString(R.string.setting))
                        .setTextSize(R.drawable.a18000_008)
                        .build())
                        .setGroupHelper(object : GroupHelper() {
                            override val headerView: View? get() {
                                val loginItem = LoginItem(SettingsModel.getGid(), true, true)
                                viewHolder.bind(loginItem)
                                return viewHolder.rootView
                            }
                        }).setTopHeight(0),

                ItemList().addItem(TextItem.TextItemBuilder(LanguageUtil.getString(R.string.scan_it))
                        .setTextSize(R.drawable.a18000_005)
                        .build()),


                ItemList().addItem(TextItem.TextItemBuilder(LanguageUtil.getString(R.string.favorit))
                        .setTextSize(R.drawable.a18000_003)
                        .build())
                        .addItem(TextItem.TextItemBuilder(LanguageUtil.getString(R.string.file))
                                .setTextSize(R.drawable.a18000_004)
                                .build()),

                ItemList().addItem(TextItem.TextItemBuilder(LanguageUtil.getString(R.string.about))
                        .setTextSize(R.drawable.a18000_009)
                        .build())
        )

        adapter = ContactsAdapter(activity!!, groups)

        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, groupIndex: Int, pos: Int) {
                when (groupIndex) {
                    0//settings
                    -> ActivityLauncher.openSettings(activity)

                    1 //Scan it
                    -> (activity as MainActivity).openScanShortcut()

                    2 -> if (pos == 0) {
                        ActivityLauncher.openCollections(activity)
                    } else {
                        ActivityLauncher.openFileBrowser(activity, LanguageUtil.getString(R.string.file), -1, false, 3, 1)
                    }

                    3 -> //about
                        ActivityLauncher.openAbout(activity)

                    else -> {
                    }// do nothing
                }
            }
        })


        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(activity!!))

        recyclerView.adapter = adapter

        refreshUpgradeBadge()
        fetchUnreadState()

        return view
    }


    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        onConnectStateChange()
    }

    private fun refreshUpgradeBadge() {
        if (activity == null) {
            return
        }

        val upgradeInfo = AppContext.instance.getModelManager().upgradeModel.upgradeInfo

        groups[3].getItem(0).required = (upgradeInfo != null && !AppCommonUtils.isLatestVersion(activity, upgradeInfo))
        adapter?.notifyDataSetChanged()

        updateMainTabSelection()
    }

    private fun updateMainTabSelection() {
        val activity = activity

        if (activity is MainActivity) {
            activity.updateIndicatorBadge(3, if (!groups[0].getItem(0).isShowDivider && !groups[3].getItem(0).isRequired) 0 else 1)
        }
    }

    private fun fetchUnreadState() {
        AppContext.instance.getModelManager().deviceModel.hasPendingEntries(ResultCallback<Boolean> { isShowOption ->
            TaskExecutors.mainThread().execute(object : Task() {
                override fun run() {
                    var unread = isShowOption

                    if (!unread) {
                        unread = !AppContext.instance.getModelManager().appModel.isPhoneIdentify()
                    }

                    groups[0].getItem(0).isShowDivider = unread
                    adapter?.notifyDataSetChanged()

                    updateMainTabSelection()
                }
            })
        })
    }

    @NotificationHandler(name = "kConnectStateChangeNotification")
    private fun onConnectStateChange() {
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "kOrgSyncFinished")
    private fun onOrgSynComplete(isFullSync: Boolean, iSyncSuccess: Boolean) {
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "setHasEnterDeviceList")
    internal fun onSetHasEnterDeviceList() {
        fetchUnreadState()
    }

    @NotificationHandler(name = "VIEW_PHONE_IDENTIFY_NOTIFICATION")
    internal fun onViewPhoneIdentify() {
        fetchUnreadState()
    }

    @NotificationHandler(name = "FetchUpgradeInfoComplted")
    private fun didFetchUpgradeInfo(upgradeInfo: UpgradeInfo, isHttp: Boolean) {
        refreshUpgradeBadge()
    }

    @NotificationHandler(name = "NOTIFICATION_MY_INFO_CHANGED")
    private fun onMyInfoChanged() {
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NOTIFICATION_SET_ORGNAME_PREFERENCE")
    internal fun onOrgNamePreferenceChange(preference: Int) {
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    internal fun onAvatarChangeed(gid: String) {
        onNewUserAvatarDownloaded(gid)
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private fun onNewUserAvatarDownloaded(gid: String?) {
        if (gid == "" + SettingsModel.getGid()) {
            adapter?.notifyDataSetChanged()
        }
    }

    @NotificationHandler(name = "kLoginSuccNotification")
    private fun onRelogin(gid: Long?) {
        adapter?.notifyDataSetChanged()
    }


    @NotificationHandler(name = "kGetEnterpriseName")
    private fun resetTitle(enterpriseName: String) {
        adapter?.notifyDataSetChanged()
    }

    fun getAdapter(): ContactsAdapter? {
        return adapter
    }

}
