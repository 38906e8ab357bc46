/*
 * Shows the details screen for one application session, driven by the "sessionId" intent extra and
 * the AppInfo looked up from it. setupContent builds two groups for a ContactsAdapter: a header
 * with the app name, icon and description, then a mute switch, a sticky switch and a
 * clear-messages entry. One click listener routes taps by group and child index to the setting,
 * app and message models. Tapping the icon opens a preview fragment that grows from the icon's
 * rectangle to the full frame, and the back key closes that preview first. appInfo and groups are
 * lateinit, so loadSessionFromIntent and setupContent must run before refreshTitle, the click
 * handlers or onAppInfoUpdated touch them.
 */
package im.xinda.youdu.ui.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Pair
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.tables.Session
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.AppInfo
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.adapter.item.TextItem
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.fragment.HeadPreviewFragment
import im.xinda.youdu.ui.fragment.NotifyMode
import im.xinda.youdu.ui.loader.ImageLoader
import im.xinda.youdu.ui.widget.AppHeadImageView
import im.xinda.youdu.ui.widget.SwitchView
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.EmojiTable
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.utils.ResultCallback

import java.util.ArrayList

class ApplicationDetailsActivity : BaseActivity() {
    lateinit var sessionId: String
    lateinit var appInfo: AppInfo
    var adapter: ContactsAdapter? = null
    lateinit var recyclerView: RecyclerView
    private lateinit var frameLayout: FrameLayout

    val self: ApplicationDetailsActivity = this

    private var headPreviewFragment: HeadPreviewFragment? = null

    /**
     * Index 0 holds the header and description, and index 1 holds the mute, sticky and clear rows
     * in that order; the click listener and refreshTitle depend on these positions.
     */
    lateinit var groups: List<ItemList>

    override fun getLayoutId(): Int = R.layout.activity_application_details

    override fun configureActionBar(setting: BaseActivity.ToolbarConfig) {
        setting.showNavigation = true

        setting.title = LanguageUtil.getString(R.string.application_detail)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun loadSessionFromIntent(intent: Intent?): Boolean {
        // A missing extra becomes an empty string, so the method skips the lookup and returns
        // true.
        sessionId = intent?.getStringExtra("sessionId") ?: ""

        if (sessionId.isNotEmpty()) {
            val appInfo = AppContext.instance.getModelManager().appModel.getAppInfo(Session.getBaseId(sessionId), false)
            if (appInfo != null) {
                this.appInfo = appInfo
            }

            // Returns false only when an AppInfo was found; when the lookup fails, appInfo stays
            // uninitialized.
            return appInfo == null
        }

        return true
    }

    override fun initViews() {
        recyclerView = findViewById(R.id.app_detail_recyclerview)
        frameLayout = findViewById(R.id.app_detail_fragment_fl)
    }

    override fun setupContent() {
        //此处点击的isClickable属性为false，故不可点击
        groups = arrayOf(ItemList().addItem(TextItem.TextItemBuilder(LanguageUtil.getString(R.string.feature_intro))
                .setText(appInfo.description)
                .setClickable(false)
                .setRight(false)
                .build())
                .setGroupHelper(object : GroupHelper() {
                    // This getter inflates a fresh view on every access, so each call reloads the
                    // session name and app icon from the current sessionId and appInfo.
                    override val headerView: View?
                        get() {
                            @SuppressLint("InflateParams")
                            val view = LayoutInflater.from(self).inflate(R.layout.icon_text, null) as LinearLayout
                            val textView = view.findViewById<TextView>(R.id.icon_name_textview)
                            textView.text = MessageUtils.getSessionNameById(sessionId)
                            val headImageView = view.findViewById<AppHeadImageView>(R.id.icon_name_textview_imageview)
                            ImageLoader.getInstance().displayApp(headImageView, appInfo.appId)
                            headImageView.setOnClickListener { _ ->
                                showFragment(headImageView)
                            }
                            return view
                        }
                })
                .setTopHeight(0), ItemList()
                .addButtonItem(LanguageUtil.getString(R.string.msg_mute), AppContext.instance.getModelManager().settingModel.isSessionSilent(sessionId))
                .addButtonItem(LanguageUtil.getString(R.string.sticky_app), AppContext.instance.getModelManager().appModel.isSticky(sessionId))
                .addItem(TextItem.TextItemBuilder(LanguageUtil.getString(R.string.clear_msgs))
                        .setHintColor(Color.WHITE)
                        .build()))
                .toList()

        adapter = ContactsAdapter(this, groups)
        adapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(view: View, groupIndex: Int, childIndex: Int) {
                // Only group 1 reacts to taps, because the description row in group 0 is built
                // with setClickable(false).
                if (groupIndex == 1) {
                    when (childIndex) {
                        0 -> {
                            var isChecked = (view as SwitchView).isChecked
                            // The item is updated optimistically before the server answers, so the
                            // switch shows the new state at once.
                            groups[groupIndex].getButtonItem(childIndex).isChecked = isChecked
                            AppContext.instance.getModelManager().settingModel.setSessionSilent(sessionId, isChecked, ResultCallback<Pair<Boolean, Boolean>> { pair ->
                                if (pair.first) {
                                    // On success, the state the model reports wins. On failure, a
                                    // network hint is shown and the opposite of pair.second is
                                    // kept. For example, a failed attempt to mute with pair.second
                                    // true leaves isChecked false.
                                    isChecked = pair.second
                                } else {
                                    showMessage(LanguageUtil.getString(R.string.fs_please_check_network,
                                            if (isChecked)
                                                LanguageUtil.getString(R.string.fail_to_turn_on_mute_notificaiton)
                                            else
                                                LanguageUtil.getString(R.string.fail_to_turn_off_mute_notification)), false)
                                    isChecked = !pair.second
                                }

                                // Written back after the callback so that the adapter and the
                                // title match the final result, not the optimistic value.
                                groups[groupIndex].getButtonItem(childIndex).isChecked = isChecked
                                adapter?.notifyDataSetChanged()
                                applyTitle(isChecked)
                            })
                        }

                        1 -> {
                            val isChecked = (view as SwitchView).isChecked
                            groups[groupIndex].getButtonItem(childIndex).isChecked = isChecked
                            // The sticky switch has no result callback; the item keeps whatever
                            // the user toggled.
                            AppContext.instance.getModelManager().appModel.setSticky(sessionId, isChecked, NotifyMode.maxUpdateTime)
                        }

                        2 -> {
                            val list = ArrayList<String>()
                            list.add(LanguageUtil.getString(R.string.clear_all_msgs_in_session_locally))

                            val dialog = ListDialog(self, list)
                            dialog.setItemClickListener(object : ListDialog.ItemClickListener {
                                override fun onItemClick(item: String) {
                                    // An item equal to "/out_side" leaves the dialog open and does
                                    // nothing.
                                    if (item != "/out_side") {
                                        dialog.dismiss()
                                        // Compares against the same localized string that was
                                        // added to the list, so the match holds in any language.
                                        if (LanguageUtil.getString(R.string.clear_all_msgs_in_session_locally) == item) {
                                            AppContext.instance.getModelManager().messageModel.clearConversation(sessionId)
                                        }
                                    }
                                }
                            })
                            dialog.show()
                        }
                    }
                }
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(this))
        recyclerView.adapter = adapter
    }

    override fun refreshTitle() {
        // Reads the mute switch item in group 1, child 0, so groups must already be built.
        applyTitle(groups[1].getButtonItem(0).isChecked)
    }

    override fun onKeyDown(code: Int, event: KeyEvent): Boolean {
        // While the preview is open, back only closes it and consumes the key; otherwise the base
        // class handles the key.
        if (code == KeyEvent.KEYCODE_BACK && headPreviewFragment != null && headPreviewFragment!!.isOpened) {
            headPreviewFragment?.close(false)
            return true
        }

        return super.onKeyDown(code, event)
    }

    fun showFragment(v: View) {
        if (headPreviewFragment == null) {
            // Looks up an already attached fragment by tag before creating one, so at most one
            // preview is added under that tag.
            headPreviewFragment = supportFragmentManager.findFragmentByTag("ApplicationDetailActivity-HeadPreviewFragment") as HeadPreviewFragment?
            if (headPreviewFragment == null) {
                headPreviewFragment = HeadPreviewFragment()
                self.supportFragmentManager.beginTransaction()
                        .add(R.id.app_detail_fragment_fl, headPreviewFragment!!, "ApplicationDetailActivity-HeadPreviewFragment")
                        .commit()
            }
        }

        if (headPreviewFragment != null) {
            headPreviewFragment!!.isOpened
            headPreviewFragment?.setAppId(appInfo.appId)

            val location = intArrayOf(0, 0)
            v.getLocationOnScreen(location)
            val left = location[0]
            // Subtracts the status bar height so the icon rectangle is measured from the same
            // origin as the frame's (0, 0) rectangle. For example, an icon at screen y 300 with a
            // 60 px status bar gives top 240, and with an 80 px icon, bottom 320.
            val top = location[1] - AppCommonUtils.getStatusBarHeight(self)
            val right = left + v.width
            val bottom = top + v.height
            val selectedRect = Rect(left, top, right, bottom)

            val width = frameLayout.width
            val height = frameLayout.height
            val finalPosRect = Rect(0, 0, width, height)
            // The preview opens from the icon's bounds to the whole frame layout.
            headPreviewFragment?.open(selectedRect, finalPosRect)
        }
    }

    /**
     * apply the toolbar title by the `muted` parameter
     *
     * @param muted muted state of current session
     */
    private fun applyTitle(muted: Boolean) {
        val title = LanguageUtil.getString(R.string.application_detail)

        val actionBar = supportActionBar
        if (actionBar != null) {
            // When the session is muted, the title goes through EmojiTable.parse before it is set.
            actionBar.title = if (muted) EmojiTable.parse(title) else title
        }
    }

    @NotificationHandler(name = "DELETE_MESSAGE")
    private fun onDeleteMessageInfo(result: Boolean, sessionId: String) {
        // DELETE_MESSAGE is handled for any session, so the message is shown only for this
        // screen's session.
        if (this.sessionId == sessionId) {
            showMessage(LanguageUtil.getString(if (result) R.string.msgs_in_this_session_has_been_moved_locally else R.string.no_msgs_to_remove_in_this_sesison), true)
        }
    }

    @NotificationHandler(name = "BaseActivity.CLOSE_ACTIVITY")
    private fun onClose(tag: String) {
        // Finishes only when the tag matches this activity's own tag.
        if (tag == activityTag) {
            finish()
        }
    }

    @NotificationHandler(name = "UPDATE_NOTIFICATION_APPINFO")
    private fun onAppInfoUpdated(newInfo: AppInfo) {
        // Replaces appInfo only for the same appId, then refreshes the adapter so the description
        // and header are rebuilt from the new info.
        if (newInfo.appId == appInfo.appId) {
            appInfo = newInfo
            this.adapter?.notifyDataSetChanged()
        }
    }

    companion object

}
