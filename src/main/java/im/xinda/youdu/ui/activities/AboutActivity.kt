package im.xinda.youdu.ui.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSONObject

import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.tables.UpgradeInfo
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.config.ClientConfig
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.LanguageUtil

class AboutActivity : BaseActivity() {
    val self = this

    lateinit var recyclerView: RecyclerView
    lateinit var groups: List<ItemList>
    private var adapter: ContactsAdapter? = null


    private lateinit var copyRightTV: TextView

    /**
     * Latest known upgrade state. A click on row 0 passes it to the upgrade screen, and it sets
     * that row's flag; null means nothing is known yet.
     */
    var upgradeInfo: UpgradeInfo? = null

    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun getLayoutId(): Int = R.layout.activity_about

    override fun setupSettings(setting: ToolbarConfig) {
        setting.enabled = true
        setting.title = LanguageUtil.getString(R.string.about)
        setting.navigationIcon = NavigationIcon.BACK
    }

    override fun initViews() {
        recyclerView = findViewById(R.id.setting_recyclerview)
        copyRightTV = findViewById(R.id.about_copyright_textview)
    }

    override fun initData() {
        groups = arrayListOf(

                ItemList()
                        .addTextItem(LanguageUtil.getString(R.string.check_version))
                        .addTextItem(LanguageUtil.getString(R.string.suggestions))
                        .setGroupHelper(object : GroupHelper() {
                            // This is a getter, so every read inflates a new header view rather
                            // than reusing one.
                            override val headerView: View?
            get() {
                                val view = LayoutInflater.from(self).inflate(R.layout.icon_text, null)
                                val root = view as LinearLayout
                                val textView = root.findViewById<TextView>(R.id.icon_name_textview)
                                val text = getVersionText()
                                val color = self.resources.getColor(R.color.text_gary)
                                textView.text = text
                                textView.setTextColor(color)
                                return root
                            }
                        })
                        .setTopHeight(0))


        adapter = ContactsAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, group: Int, index: Int) {
                val item = groups[group].getTextItem(index)
                // Positions shift with the invite row. When it is shown, the rows are check,
                // invite, suggestions, so index 2 exists. When it is absent, suggestions sits at
                // index 1 and its tag tells it apart from the invite row.
                when (index) {
                    0 -> ActivityLauncher.openUpgrade(self, upgradeInfo)
                    1 -> {
                        if (item.tag == LanguageUtil.getString(R.string.invite_workmate)) {
                            ActivityLauncher.openInvitationShow(self)
                        } else {
                            ActivityLauncher.openProblemReport(self, "assistant-10000")
                        }
                    }
                    2 -> ActivityLauncher.openProblemReport(self, "assistant-10000")
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(this))
        recyclerView.adapter = adapter

        copyRightTV.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ActivityLauncher.openCopyright(self)
            }
        })

        if (ClientConfig.isTermsHidden()) {
            copyRightTV.visibility = View.GONE
        }

        if (ClientConfig.isAssistantHidden()) {
            // Drops the last row, which here is suggestions, and leaves a count of 1. The invite
            // handler then sets hasShow to false because the count is below 2.
            groups[0].removeItem(groups[0].count - 1)
        }
    }


    /**
     * Loads the stored invitation config and upgrade info from the models, so the screen reflects
     * current state before any notification arrives.
     */
    override fun refreshData() = this.run {
        didFetchInvitationGet(AppContext.instance.getModelManager().clientModel.getInvitation())

        refreshUpgradeInfo()

    }

    private fun refreshUpgradeInfo() {
        upgradeInfo = AppContext.instance.getModelManager().upgradeModel.getUpgradeInfo()
        // The row is flagged only when upgrade info exists and the installed build is not the
        // latest; a null upgradeInfo gives false.
        groups[0].getItem(0).isRequired = (null != upgradeInfo && !AppCommonUtils.isLatestVersion(self, upgradeInfo!!))
        adapter?.notifyDataSetChanged()
    }

    @NotificationHandler(name = "kDownloadApkResult")
    internal fun onDownloadApkResult(upgradeInfo: UpgradeInfo) {
        this.upgradeInfo = upgradeInfo
        refreshUpgradeInfo()
    }

    @NotificationHandler(name = "FetchUpgradeInfoComplted")
    private fun didFetchUpgradeInfo(upgradeInfo: UpgradeInfo, isHttp: Boolean) {
        if (isHttp) {
            this.upgradeInfo = upgradeInfo
            refreshUpgradeInfo()
        }
    }

    @NotificationHandler(name = "kNotificationInvitationGet")
    private fun didFetchInvitationGet(config: JSONObject?) {

        val hasShow = if (groups[0].count < 2) {
            false
        } else {
            groups[0].getItem(1).tag == LanguageUtil.getString(R.string.invite_workmate)
        }

        // The invite row is removed if the config is missing, its enable key is false, the user
        // cannot create groups, or the build hides invitations. It is added at index 1 only when
        // all four checks pass and it is not already there, so repeated notifications never add it
        // twice.
        if (config == null || !config.getBooleanValue("enable") || !AppCommonUtils.canCreateGroup() || ClientConfig.isInviteHidden()) {
            if (hasShow) {
                groups[0].removeItem(1)
                adapter?.notifyDataSetChanged()
            }
        } else if (!hasShow) {
            groups[0]
                    .addTextItem(LanguageUtil.getString(R.string.invite_workmate), 1)
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * 获取版本信息字符串
     */
    private fun getVersionText(): String {
        // Returns the app name followed by " V" and the package versionName. If the lookup fails,
        // it logs the error and the header shows empty text.
        return try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            LanguageUtil.getAppName() + " V" + pi.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtils.error(e)
            ""
        }
    }
}
