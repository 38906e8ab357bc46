package im.xinda.youdu.ui.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.fastjson.JSON

import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.tables.MessageInfo
import im.xinda.youdu.datastructure.tables.ReceiptInfo
import im.xinda.youdu.datastructure.tables.Session
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.SessionOrderItem
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.lib.notification.NotificationCenter
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.ReceiptListAdapter
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.adapter.holder.MiddleButtonHolder
import im.xinda.youdu.ui.adapter.item.ButtonItem
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.widget.LoadingDialog
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.utils.ResultCallback
import im.xinda.youdu.utils.TextFormatter
import im.xinda.youdu.utils.TimeFormatter

import java.util.ArrayList
import java.util.Collections

class ReceiptStatusActivity : BaseActivity(), View.OnClickListener {

    private val context: Context = this

    private var unreadList: List<SessionOrderItem>? = null
    private var readList: List<SessionOrderItem>? = null

    private lateinit var recyclerView: RecyclerView
    private var loadingDialog: LoadingDialog? = null

    private var unreadCountView: TextView? = null
    private var readCountView: TextView? = null

    private lateinit var contentTextView: TextView
    private lateinit var contentLayout: LinearLayout
    private lateinit var expandImageView: ImageView

    private var tabLayouts: Array<LinearLayout>? = null

    private lateinit var headerView: View

    private var buttonItem: ButtonItem? = null

    private var unreadSelected: Boolean = true

    private var sessionId: String? = null
    private var messageId: Long = 0L

    private var sessionInfo: Session? = null
    private var messageInfo: MessageInfo? = null

    private var receiptAdapter: ContactsAdapter? = null
    private var readListAdapter: ReceiptListAdapter? = null

    override fun loadArguments(intent: Intent): Boolean {
        sessionId = intent.getStringExtra("sessionId")
        messageId = intent.getLongExtra("msgId", -1L)
        sessionInfo = AppContext.instance.getModelManager().sessionModel.getSession(sessionId)
        messageInfo = AppContext.instance.getModelManager().messageDb.getMessage(sessionId, messageId)
        // Returns true when the message id is missing or either the session or the message cannot
        // be found in the local databases, and false only when all three are present.
        return messageId == -1L || sessionInfo == null || messageInfo == null
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_receipt_status
    }

    override fun configureTitleBar(setting: BaseActivity.ToolbarConfig) {
        setting.visible = true
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
        setting.title = LanguageUtil.getString(R.string.receipt_detail)
    }

    override fun findViews() {
        recyclerView = findViewById(R.id.receipt_recycler_view)
    }

    override fun setupRecycler() {
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this))

        headerView = createHeaderView()

        val list = listOf(ItemList().setGroupHelper(object : GroupHelper() {
            override val headerView: View?
            get() {
                return this@ReceiptStatusActivity.headerView
            }

            override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
            get() {
                // Reads the field at call time, so the adapter created after this list is built is
                // still the one returned.
                return readListAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
            }

            override val footerView: View?
            get() {
                // The start-conversation button appears only on the unread tab of an organisation
                // group with at least one unread member. It is rebuilt each time the footer is
                // requested, and its click reaches onClick through the middle_button_ll id.
                if (unreadSelected && sessionInfo!!.isOrgGroup && unreadList != null && unreadList!!.isNotEmpty()) {
                    buttonItem = ButtonItem(LanguageUtil.getString(R.string.start_conversation),
                            ContextCompat.getColor(context, R.color.white),
                            R.drawable.selector_blue)
                    val holder = MiddleButtonHolder(LayoutInflater.from(context).inflate(R.layout.middle_button_item, null))
                    holder.bind(buttonItem!!)
                    holder.buttonLayout.setOnClickListener(this@ReceiptStatusActivity)
                    return holder.itemView
                }
                return null
            }
        }).setTopHeight(0))

        receiptAdapter = ContactsAdapter(this, list)
        recyclerView.adapter = receiptAdapter

        readListAdapter = ReceiptListAdapter(this, null, null)

        AppContext.instance.getModelManager().messageModel.loadReceipt(sessionId, messageId, object : ResultCallback<ReceiptInfo> {
            override fun onResult(result: ReceiptInfo) {
                // Splits the parsed receipt JSON into two id lists by flag; the first becomes the
                // unread list and the second the read list.
                val pair = MessageUtils.splitByFlag(JSON.parseObject(result.receipt))
                // The receipt callback may run off the main thread, so the lists (whose sort asks
                // the API for the connect state), tab selection and the read-count broadcast are
                // posted to the main thread before any view is touched.
                TaskExecutors.mainThread().execute(object : Task() {
                    override fun run() {
                        unreadList = toPeopleList(pair.first)
                        readList = toPeopleList(pair.second)
                        // Opens on the unread tab only while someone has not read the message;
                        // once the unread list is empty the read tab is shown instead.
                        selectTab(!unreadList!!.isEmpty())
                        // Broadcasts the current read count for this session and message so that
                        // other screens showing this message can refresh their receipt state.
                        NotificationCenter.post("NOTIFICATION_READ_RECEIPT", sessionId, messageId, readList!!.size)
                    }
                })
            }
        })
    }

    override fun onPostInit() {
    }


    private fun createHeaderView(): View {
        val view = LayoutInflater.from(context).inflate(R.layout.receipt_status_head_view, null) as LinearLayout
        val userTextView = view.findViewById<TextView>(R.id.receipt_message_user_text_view)
        val timeTextView = view.findViewById<TextView>(R.id.receipt_message_time_text_view)
        contentLayout = view.findViewById(R.id.receipt_message_content_ll)
        contentTextView = view.findViewById(R.id.receipt_message_content_text_view)
        expandImageView = view.findViewById(R.id.receipt_message_expand_image_view)

        userTextView.text = MessageUtils.getUserName(messageInfo!!.sender)
        timeTextView.text = TimeFormatter.formatTime(messageInfo!!.sendTime)
        val messageItem = MessageUtils.toMessageItem(messageInfo)
        // Carriage returns and U+2028 line separators are turned into newlines before formatting,
        // so line breaks look the same in the text view and in the measured height.
        val text = messageItem.buildText(false)
                .replace('\r', '\n')
                .replace("\u2028", "\n")
        val ssb = SpannableStringBuilder(text)
        // The text size passed to the formatter is 16sp in pixels.
        val textSize = AppCommonUtils.spToPx(this, 16.0f) * 1.0f
        TextFormatter().format(this, text, ssb, textSize)
        contentTextView.text = ssb

        // Content taller than two lines starts collapsed and toggles on tap
        val height = measureContentHeight()
        val dp20 = AppCommonUtils.dpToPx(this, 20.0f)
        // Collapses only when the measured height is above two 18sp lines plus 20dp. For example,
        // at 3.0 px per sp and dp this threshold is 2 * 54 + 60 = 168 px.
        if (height > 2 * AppCommonUtils.spToPx(this, 18.0f) + dp20) {
            setContentExpanded(false)
            contentLayout.setOnClickListener(this)
        }

        unreadCountView = view.findViewById(R.id.receipt_unread_textview)
        readCountView = view.findViewById(R.id.receipt_read_textview)
        val unreadLayout = view.findViewById<LinearLayout>(R.id.receipt_unread_ll)
        val readLayout = view.findViewById<LinearLayout>(R.id.receipt_read_ll)

        unreadLayout.setOnClickListener(this)
        readLayout.setOnClickListener(this)
        tabLayouts = arrayOf<LinearLayout>(unreadLayout, readLayout)
        return view
    }

    private fun measureContentHeight(): Int {
        // Measures at the screen width less 20dp with unbounded height, so the height is known
        // before the header is attached to any layout.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(AppCommonUtils.getScreenWidth(this) - AppCommonUtils.dpToPx(this, 20.0f), View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        contentTextView.measure(widthSpec, heightSpec)
        return contentTextView.measuredHeight
    }

    private fun toPeopleList(ids: List<Long>): List<SessionOrderItem> {
        val infos = AppContext.instance.getModelManager().orgModel.getUsers(ids)
        // Capacity follows the requested ids; users the database does not return are left out, so
        // the list can be shorter than ids.
        val list = ArrayList<SessionOrderItem>(ids.size)
        for (info in infos) {
            val item = MessageUtils.buildUserItem(info)
            // Each item is given an uppercase pinyin sort name built from its session id, which
            // the sort below depends on.
            item.sortName = AppCommonUtils.toPinyinUppercase(item.sessionId)
            list.add(item)
        }
        Collections.sort(list)
        return list
    }

    private fun highlightTab(selectedIndex: Int) {
        // Each tab layout must hold the title text view at child 0 and the count text view at
        // child 1; index 0 is the unread tab and index 1 the read tab.
        for (i in tabLayouts!!.indices) {
            val titleView = tabLayouts!![i].getChildAt(0) as TextView
            titleView.setTextColor(
                    ContextCompat.getColor(this, if (i == selectedIndex) R.color.font_blue else R.color.text_gary))

            val countView = tabLayouts!![i].getChildAt(1) as TextView
            countView.setTextColor(
                    ContextCompat.getColor(this, if (i == selectedIndex) R.color.font_blue else R.color.text_gary))
        }
    }

    private fun selectTab(unread: Boolean) {
        unreadSelected = unread
        highlightTab(if (unreadSelected) 0 else 1)
        // The counts stay blank until both lists have loaded, so a tap on a tab before the
        // receipts arrive only changes the highlight.
        if (unreadList != null && readList != null) {
            unreadCountView?.text = unreadList!!.size.toString()
            readCountView?.text = readList!!.size.toString()
        }
        // The shared list adapter is swapped to the chosen list, and the outer adapter is
        // refreshed so the footer button is re-evaluated for the new tab.
        readListAdapter!!.setItems(if (unread) unreadList else readList)
        receiptAdapter!!.notifyDataSetChanged()
    }

    private fun setContentExpanded(expand: Boolean) {
        contentTextView.maxLines = if (expand) Integer.MAX_VALUE else 2
        expandImageView.visibility = if (expand) View.GONE else View.VISIBLE
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.receipt_message_content_ll -> {
                // The expand arrow is visible only while the content is collapsed, so its
                // visibility serves as the toggle state.
                if (expandImageView.visibility == View.VISIBLE) {
                    setContentExpanded(true)
                } else {
                    setContentExpanded(false)
                }
            }
            R.id.receipt_unread_ll -> selectTab(true)
            R.id.receipt_read_ll -> selectTab(false)
            R.id.middle_button_ll -> {
                showProgressDialog()
            }
        }
    }

    @SuppressLint("ResourceType")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Closes this screen without a window animation when an activity started with this request
        // code returns RESULT_OK.
        if (resultCode == RESULT_OK && requestCode == ReceiptStatusActivity.requestCode) {
            window.setWindowAnimations(R.anim.none_animation)
            finish()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun showProgressDialog() {
        // Created once and reused; cancel is disabled so the dialog stays up until the
        // session-creation result arrives.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this)
            loadingDialog!!.disableCancel()
        }

        loadingDialog!!.show(null)

        // Collects the ids of every unread member; the result arrives through the session-created
        // notification handlers below, not as a return value.
        val ids = ArrayList<Long>(unreadList!!.size - 1)
        for (item in unreadList!!) {
            ids.add(item.time)
        }

        AppContext.instance.getModelManager().sessionModel.createSession(ids)
    }

    @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
    private fun onCreateSingleSessionSuccess(success: Boolean, session: Session?) {
        // A single-session result is mapped onto the multi-session handler, with 0 meaning success
        // and -1 meaning failure.
        onCreateMultipleSession(if (success) 0 else -1, session)
    }

    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    @SuppressLint("ResourceType")
    private fun onCreateMultipleSession(result: Int, session: Session?) {
        if (loadingDialog!!.isShowing) {
            loadingDialog?.dismissIfShowing()
        }

        if (result == 0 && session != null) {
            // Closes any open chat screen before the new session's chat is opened, and this screen
            // finishes without a window animation.
            NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", MessageUtils.getSimpleClassName(ChatActivity2::class.java))
            window.setWindowAnimations(R.anim.none_animation)
            finish()
            ActivityLauncher.openChatSession(this, session.sessionId)
        } else {
            // Any non-zero result, or a success without a session, shows the error message for
            // that result code.
            showHint(AppCommonUtils.getGroupCreateErrorMessage(result), false)
        }
    }

    companion object {
        val requestCode: Int = 0
    }
}
