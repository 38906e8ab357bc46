/*
 * Lets the user write an SMS and build a recipient list, then sends it through the message model
 * for the sessionId given in the intent. Recipients are held in datas, which also backs
 * userAdapter. Entries enter in two ways: users picked in the department selector (kind 0,
 * carrying gid and mobile) and numbers typed into an input dialog (kind 1). Every change to datas
 * or to the text calls updateSendButton, so the send button is enabled only with at least one
 * recipient and non-empty content. On success the recipients are handed to SMSResultActivity
 * through its companion, and this screen finishes.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Pair
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.MixedId
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.model.SettingsModel
import im.xinda.youdu.ui.adapter.OnStringSelectListener
import im.xinda.youdu.ui.adapter.SmsTemplateAdapter
import im.xinda.youdu.ui.dialog.InputDialog
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.utils.LineFeedLayoutManager
import im.xinda.youdu.ui.widget.ColorGradButton
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.utils.ResultCallback

class SMSSendActivity : BaseActivity(), View.OnClickListener, View.OnTouchListener {

    private lateinit var userLayout: LinearLayout
    lateinit var scrollView: ScrollView
    private lateinit var addIV: ImageView
    private lateinit var smsEditText: EditText
    lateinit var addMobileTV: TextView
    private lateinit var userRV: RecyclerView
    var userAdapter: SmsTemplateAdapter? = null
    lateinit var datas: MutableList<MixedId>
    val self: SMSSendActivity = this
    /**
     * Gid read from settings in onPostLoad. It is added to the selector's disabled list and
     * skipped when selection results come back.
     */
    private var selfGid: Long = 0
    lateinit var sessionId: String
    var sendButton: ColorGradButton? = null

    override fun getLayoutId(): Int {
            return R.layout.activity_sms_send
        }

    override fun readExtras(intent: Intent?): Boolean {
        sessionId = intent?.getStringExtra("sessionId") ?: ""
        // Returns true when the sessionId extra is missing or empty, since a missing extra falls
        // back to the empty string.
        return sessionId.isEmpty()
    }

    override fun configureSetting(setting: ToolbarConfig) {
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
        setting.hasToolbar = true
        setting.title = LanguageUtil.getString(R.string.edit_sms_content)
    }

    override fun bindViews() {
        userLayout = findViewById(R.id.sms_user_ll)
        addIV = findViewById(R.id.sms_user_add_imageview)
        smsEditText = findViewById(R.id.sms_edittext)
        addMobileTV = findViewById(R.id.sms_add_mobile_textview)
        userRV = findViewById(R.id.sms_user_recyclerview)
        scrollView = findViewById(R.id.sms_scrollview)
    }

    override fun setupViews() {
        addIV.setOnClickListener(this)
        val lineFeedLayoutManager = LineFeedLayoutManager()
        lineFeedLayoutManager.wrapContent = true
        lineFeedLayoutManager.setListener(object : LineFeedLayoutManager.LineCountListener {
            override fun onLineCount(lineCount: Int) {
                // The scroll view grows with the number of lines, up to four
                var lineHeight = 24 + AppCommonUtils.dpToPx(self, 30f)
                // For example, if 30dp converts to 90 px, one line is 114 px. Six lines clamp to
                // four and give 456, and a line count of zero gives a height of zero.
                lineHeight *= Math.min(4, lineCount)

                val lp = scrollView.layoutParams as LinearLayout.LayoutParams
                if (lp.height != lineHeight) {
                    lp.height = lineHeight

                    // The params are applied on a posted main-thread task, and only when the
                    // height changed, so a steady line count triggers no new layout.
                    TaskExecutors.mainThread().execute(object : Task() {
                        override fun run() {
                            scrollView.layoutParams = lp
                        }
                    })
                }
            }
        })
        userRV.layoutManager = lineFeedLayoutManager


        datas = ArrayList(0)
        userAdapter = SmsTemplateAdapter(self, datas)
        userAdapter?.setListener(object : OnStringSelectListener {
            override fun onSelected(item: String) {
                // Removes every recipient whose asString equals the selected string, so duplicates
                // are all dropped.
                var i = 0
                val count = datas.size
                // Both bounds are checked because removing an item shrinks the list during the
                // loop. After a removal i stays, so an entry that slides into the removed slot is
                // compared next.
                while (i < count && i < datas.size) {
                    val mid = datas[i]
                    val str = mid.asString()
                    if (str == item) {
                        datas.removeAt(i)
                        // Adapter positions are notified as list index plus one, matching
                        // notifyItemInserted(datas.size) after an append below.
                        userAdapter?.notifyItemRemoved(i + 1)
                    } else {
                        i++
                    }
                }
                updateSendButton()
            }
        })
        userRV.adapter = userAdapter
        userRV.addItemDecoration(SpaceItemDecoration(16))
        addMobileTV.setOnClickListener(this)
        smsEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                updateSendButton()
            }
        })
    }

    override fun onPostLoad() {
        selfGid = SettingsModel.getGid()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.sms_user_add_imageview -> {
                val disabledGids = collectGids()
                // The gids of already chosen users plus selfGid are passed to the selector as its
                // disabled list.
                disabledGids.add(selfGid)
                ActivityLauncher.openDeptSelector(this, ArrayList(), disabledGids,
                        LanguageUtil.getString(R.string.select), 500, requestCode)
            }
            R.id.sms_add_mobile_textview -> {
                // The link stays disabled until onConfirm or onCancel runs, so repeated taps do
                // not open another dialog meanwhile.
                addMobileTV.isEnabled = false
                InputDialog(self).withHeading(LanguageUtil.getString(R.string.add_mobile_number))
                        .setCallback(object : InputDialog.Callback2 {
                            override fun onConfirm(okText: String) {
                                addMobileTV.isEnabled = true
                                // Only digits-only input is accepted; anything else shows an error
                                // and adds nothing.
                                if (AppCommonUtils.isDigitsOnly(okText)) {
                                    val mid = MixedId()
                                    mid.textValue = okText
                                    mid.kind = 1
                                    mid.tag = okText
                                    // A typed number equal, via asString, to an existing entry is
                                    // rejected. When that entry is a selected user (kind 0), its
                                    // tag is appended to the message in parentheses.
                                    for (item in datas) {
                                        if (item.asString() == okText) {
                                            var result = LanguageUtil.getString(R.string.mobile_number_is_exist)
                                            if (item.kind == 0) {
                                                result += "(" + item.tag + ")"
                                            }
                                            showMessage(result, false)
                                            return
                                        }
                                    }
                                    datas.add(mid)
                                    userAdapter?.notifyItemInserted(datas.size)
                                    // The scroll is posted so that it runs after the new row has
                                    // been laid out.
                                    scrollView.post(object : Runnable {
                                        override fun run() {
                                            scrollView.fullScroll(ScrollView.FOCUS_DOWN)
                                        }
                                    })
                                    updateSendButton()
                                } else {
                                    showMessage(LanguageUtil.getString(R.string.wrong_phone_num_enter_again), false)
                                }
                            }

                            override fun onCancel() {
                                addMobileTV.isEnabled = true
                            }
                        }).show()
            }
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_confirm, menu)
        val itemSend = menu.findItem(R.id.actionSend)
        sendButton = itemSend.actionView.findViewById(R.id.toolbar_text_button) as ColorGradButton?
        sendButton?.isEnabled = false
        sendButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                sendMessage()
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == SMSSendActivity.requestCode && data != null) {
            val invalidMobileNames = StringBuilder()
            val selectedGids = data.getSerializableExtra("SELECTED_GIDS") as ArrayList<Long>
            // Each selected gid other than selfGid is looked up. Users with a digits-only mobile
            // become kind 0 entries; the rest are collected by name and reported together in one
            // error after the loop.
            for (gid in selectedGids) {
                if (gid != selfGid) {
                    val env = AppContext.instance.modelManager
                    // The user is taken from the return value; the callback passed here is empty.
                    val userInfo = env.orgModel.getUser(gid, ResultCallback<UserInfo> { })
                    val name = MessageUtils.getChsNameOrAccount(userInfo)
                    val mobile = userInfo.mobile
                    if (AppCommonUtils.isDigitsOnly(mobile)) {
                        val mid = MixedId()
                        mid.tag = name
                        mid.numericValue = gid
                        mid.kind = 0
                        mid.textValue = mobile
                        // Selected users are appended only when their number is not already in the
                        // list.
                        if (datas.none { it.textValue == mobile }) {
                            datas.add(mid)
                        }
                    } else {
                        if (invalidMobileNames.length > 0) {
                            // Names are separated with 、, for example A、B、C, with no leading
                            // separator.
                            invalidMobileNames.append("、")
                        }
                        invalidMobileNames.append(name)
                    }
                }
            }
            // A full refresh is used because several entries may have been appended in one pass.
            userAdapter?.notifyDataSetChanged()
            scrollView.post(object : Runnable {
                override fun run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN)
                }
            })
            updateSendButton()
            if (invalidMobileNames.length > 0) {
                showError(LanguageUtil.getString(R.string.fs_mobile_invalid_cant_add, invalidMobileNames))
            }
        }
    }

    fun updateSendButton() {
        val content = smsEditText.text.toString()
        // sendButton is null until the options menu is created, so calls before then change
        // nothing.
        sendButton?.isEnabled = datas.isNotEmpty() && content.isNotEmpty()
    }

    private fun sendMessage() {
        // The reply carries a status code plus a pair holding the success and failure number
        // lists.
        sendButton?.showLoading()
        AppCommonUtils.hideSoftInput(self, smsEditText)
        val messageModel = AppContext.instance.getModelManager().messageModel
        messageModel.sendSms(sessionId, this@SMSSendActivity.collectMobiles(), joinNames(), smsEditText.text.toString(), object : ResultCallback<Pair<Int, Pair<List<String>, List<String>>>> {
            override fun onResult(result: Pair<Int, Pair<List<String>, List<String>>>) {
                // The button is re-enabled for every status, so a failed send can be tried again.
                sendButton?.isEnabled = true
                when (result.first) {
                    0 -> {
                        // sentResults must be set before openSMSResult, because the result screen
                        // reads it while building its views. The two lists become its success and
                        // fail extras.
                        SMSResultActivity.sentResults = datas
                        ActivityLauncher.openSMSResult(self, result.second.first as ArrayList<String>, result.second.second as ArrayList<String>)
                        finish()
                    }
                    // Any status other than 0, 12 and 1201 falls to the generic failure message
                    // below.
                    12 -> showError(LanguageUtil.getString(R.string.no_permission_to_send_sms))
                    1201 -> showError(LanguageUtil.getString(R.string.sms_gateway_is_not_available))
                    else -> showError(LanguageUtil.getString(R.string.failed_to_send))
                }
            }
        })
    }

    private fun collectGids(): ArrayList<Long> {
        val gids = ArrayList<Long>()
        for (mid in datas) {
            // Only selected users (kind 0) carry a gid; typed numbers are skipped.
            if (mid.kind == 0) {
                gids.add(mid.numericValue)
            }
        }
        return gids
    }

    private fun collectMobiles(): ArrayList<String> {
        val mobiles = ArrayList<String>()
        for (mid in datas) {
            // A null number becomes empty and is then dropped by the digits-only check, so only
            // numeric entries are sent.
            val mobile = mid.textValue ?: ""
            if (AppCommonUtils.isDigitsOnly(mobile)) {
                mobiles.add(mobile)
            }
        }
        return mobiles
    }

    /**
     * Joins every recipient's tag with 、, for example tags A and B give A、B. Typed numbers
     * contribute the number itself, since their tag is set to it.
     */
    private fun joinNames(): String {
        val builder = StringBuilder()
        for (mid in datas) {
            if (builder.isNotEmpty()) {
                builder.append("、")
            }
            builder.append(mid.tag)
        }
        return builder.toString()

    }

    /**
     * Offsets are in pixels. Each item gets space on its right and one and a half times space on
     * top, so 16 gives 16 right and 24 top.
     */
    class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.right = space
            outRect.top = (space.toFloat() * 1.5f).toInt()
        }
    }

    companion object {
        /**
         * Shared by the selector launch and the check in onActivityResult, so both use the same
         * value.
         */
        var requestCode = 1
    }
}
