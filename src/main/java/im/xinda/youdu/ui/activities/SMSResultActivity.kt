/*
 * Shows the outcome of an SMS send: a header with total, success and failure counts, and a list
 * with one row per recipient marked success or failure. The recipients come from the shared
 * sentResults list in the companion. The successful and failed numbers arrive as intent extras
 * that readExtras reads. bindViews fills in the counts and setupViews builds the rows, and both
 * depend on those extras having been read first.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.MixedId
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.item.TextItem
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.utils.LanguageUtil

class SMSResultActivity : BaseActivity() {

    lateinit var recyclerView: RecyclerView
    lateinit var groups: List<ItemList>
    private var adapter: ContactsAdapter? = null
    private var successMobiles: ArrayList<String>? = null
    private var failMobiles: ArrayList<String>? = null
    private val self: SMSResultActivity = this

    override fun getLayoutId(): Int {
            return R.layout.sms_result_haeder
        }

    override fun readExtras(intent: Intent?): Boolean {
        // Either list stays null when its extra is absent. Later code counts a null list as zero
        // and treats every recipient as failed when the success list is null.
        successMobiles = intent?.getStringArrayListExtra("success")
        failMobiles = intent?.getStringArrayListExtra("fail")
        return false
    }

    override fun configureSetting(setting: ToolbarConfig) {
        setting.navigationIcon = BaseActivity.NavigationIcon.CLOSE
        setting.hasToolbar = true
        setting.title = LanguageUtil.getString(R.string.sms_result)
    }

    override fun bindViews() {
        recyclerView = findViewById(R.id.setting_recyclerview)

        val totalTextView: TextView = findViewById(R.id.sms_result_total_textview)
        val successTextView: TextView = findViewById(R.id.sms_result_success_textview)
        val failTextView: TextView = findViewById(R.id.sms_result_failure_textview)
        // The total is the size of sentResults, while the success and failure counts come from the
        // extras, so the total need not equal their sum.
        totalTextView.text = sentResults.size.toString()
        successTextView.text = "" + (successMobiles?.size ?: 0)
        failTextView.text = "" + (failMobiles?.size ?: 0)
    }

    override fun setupViews() {
        val group = ItemList().setTopHeight(0)
        for (mid in sentResults) {
            // A recipient counts as successful only when its textValue appears in the success
            // list. For example, a recipient absent from both lists still shows failure.
            val success = successMobiles?.contains(mid.textValue) ?: false

            val textItem = TextItem.TextItemBuilder(mid.tag)
                    .setText(LanguageUtil.getString(if (success) R.string.success else R.string.failure))
                    .setClickable(false)
                    .build()
            group.addItem(textItem)
            if (!success) {
                // Failed recipients are shown in red
                group.getTextItem(group.count - 1).setTextColor(ContextCompat.getColor(self, R.color.text_red))
            }
        }
        groups = arrayListOf(group)

        adapter = ContactsAdapter(self, groups)
        recyclerView.layoutManager = LinearLayoutManager(self)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(self))
        recyclerView.adapter = adapter
    }

    override fun onPostLoad() {
    }

    companion object {
        /**
         * The sending screen sets this just before it launches this one. Each entry becomes one
         * row, labelled with its tag.
         */
        var sentResults: List<MixedId> = ArrayList(0)
    }
}
