/*
 * Shows the conversation settings screen. It has two switches, one for playing voice through the
 * earpiece and one for auto-downloading images, and two entries that open the font size and chat
 * background screens. initData reads the current values from the settings model and builds both
 * item lists. It also sets a click handler that writes each switch change straight back to the
 * settings. The font entry's text is the description for the stored font size, refreshed whenever
 * a started activity returns.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.base.OnItemClickListener
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.utils.ResourceUtils

class SessionSettingActivity : BaseActivity() {

    val self: SessionSettingActivity = this

    lateinit var recyclerView: RecyclerView
    private var groupAdapter: ContactsAdapter? = null
    lateinit var groups: List<ItemList>
    /**
     * Labels indexed by the stored font size; refreshFontSize reads fontDescriptions[fontSize], so
     * the size must be a valid index into this array, e.g. size 2 shows the third label.
     */
    private lateinit var fontDescriptions: Array<String>
    var autoDownloadImages: Boolean = false
    var useEarpiece: Boolean = false

    /**
     * Returns false whatever the intent holds; nothing is read from it.
     */
    override fun handleIntent(intent: Intent?): Boolean {
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun applyOptions(setting: BaseActivity.ToolbarConfig) {
        setting.showToolbar = true
        setting.title = ResourceUtils.getString(R.string.conversation_setting)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun initViews() {
        recyclerView = findViewById(R.id.setting_recyclerview) as RecyclerView
    }

    override fun initData() {

        fontDescriptions = getResources().getStringArray(R.array.fontSizeDescriptions)
        autoDownloadImages = AppContext.instance.getModelManager().settings.isImageDownloadEnabled()
        useEarpiece = AppContext.instance.getModelManager().settings.isSpeakerEnabled()

        val voiceListItem = ItemList()
                .addButtonItem(ResourceUtils.getString(R.string.use_earpiece_to_play_voice), useEarpiece)
                .addButtonItem(ResourceUtils.getString(R.string.img_msg_auto_download), autoDownloadImages)

        val fontList = ItemList().addTextItem(ResourceUtils.getString(R.string.font_size))
                .addTextItem(ResourceUtils.getString(R.string.all_session_background))

        groups = listOf(voiceListItem, fontList)
        // Runs before the adapter exists, so its notify call is skipped here; the adapter reads
        // the updated text when it is created just below.
        refreshFontSize()

        groupAdapter = ContactsAdapter(this, groups)
        groupAdapter?.setListener(object : OnItemClickListener {
            override fun onItemClick(v: View, section: Int, position: Int) {

                when (section) {

                    0 -> {
                        // Switch positions follow the order above: 0 is earpiece, 1 is auto
                        // download. The field, the item's checked state and the stored setting are
                        // updated together, so all three stay in agreement.
                        val buttonItem = groups[section].getButtonItem(position)

                        when (position) {

                            0 -> {
                                useEarpiece = !useEarpiece
                                buttonItem.setChecked(useEarpiece)
                                AppContext.instance.getModelManager().settings.setSpeakerEnabled(useEarpiece)
                            }

                            1 -> {
                                autoDownloadImages = !autoDownloadImages
                                buttonItem.setChecked(autoDownloadImages)

                                AppContext.instance.getModelManager().settings.setImageDownloadEnabled(autoDownloadImages)
                            }
                        }
                    }

                    1 -> {
                        when (position) {
                            0 -> {
                                // 打开聊天文字大小屏幕
                                ActivityLauncher.openFontSetting(self)
                            }
                            1 -> {
                                ActivityLauncher.openBackground(self, null)
                            }
                        }
                    }
                }
            }
        })

        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(this))
        recyclerView.setAdapter(groupAdapter)
    }

    override fun loadData() {

    }

    /**
     * Refreshes the font label after any result, whatever the request or result code, so a size
     * changed on another screen shows on return.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        refreshFontSize()
    }

    private fun refreshFontSize() {
        val fontSize = AppContext.instance.getModelManager().settings.getFontSize()
        val fontItem = groups[1].getTextItem(0)
        fontItem.setText(fontDescriptions[fontSize])
        groupAdapter?.notifyDataSetChanged()
    }
}
