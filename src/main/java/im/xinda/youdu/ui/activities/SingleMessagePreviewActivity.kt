/*
 * Shows the text of one stored message full screen, looked up by the "sessionId" and "msgId"
 * extras. parseIntent loads the message, initViews builds a list whose only content is a header
 * text view, and setupContent fills that text with styled, linked content. A tap anywhere closes
 * the screen unless the list is being dragged or flung at that moment. Opening fades in and every
 * finish fades out.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import im.xinda.youdu.datastructure.tables.MessageInfo
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.CommonUiUtils
import im.xinda.youdu.utils.GestureHelper
import im.xinda.youdu.utils.TextFormatter
import im.xinda.youdu.app.AppContext

class SingleMessagePreviewActivity : BaseActivity() {

    lateinit var textView: TextView
    lateinit var listView : ListView

    /**
     * Set by parseIntent and read by setupContent, so parseIntent must run first.
     */
    private var messageInfo : MessageInfo? = null
    /**
     * Written by the scroll listener and read by the click handler, so a tap during scrolling does
     * not close the screen.
     */
    private var scrolling = false

    internal fun setScrolling(scrolling: Boolean) {
        this.scrolling = scrolling
    }

    internal fun isScrolling(): Boolean {
        return scrolling
    }

    override fun parseIntent(intent: Intent): Boolean {

        val sessionId = intent.getStringExtra("sessionId")
        // A missing "msgId" extra falls back to 0.
        val msgId = intent.getLongExtra("msgId", 0)
        messageInfo = AppContext.instance.getModelManager().messageModel.findMessage(sessionId, msgId)

        // Returns true only when no message was found for the given session and id.
        return messageInfo == null
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_single_message_perview
    }

    override fun configureToolbar(setting: ToolbarConfig) {
        setting.visible = true
        setting.navigationIcon = NavigationIcon.NONE
        setting.title = ""
    }

    override fun initViews() {
        CommonUiUtils.setStatusBarColor(window, Color.WHITE)

        val view = View.inflate(this, R.layout.single_message_preview_header, null)
        textView = view.findViewById(R.id.single_message_preview_header_textview)
        // Keeps the text at least the screen height less 24 dp. For example, a 1920 px screen with
        // 24 dp as 72 px gives a 1848 px minimum, so short messages still fill the screen.
        textView.minHeight = AppCommonUtils.getScreenHeight(this) - AppCommonUtils.dpToPx(this, 24f)
        // Needed so that clickable spans added later by applyLinks react to taps.
        textView.movementMethod = LinkMovementMethod.getInstance()

        listView = findViewById(R.id.listView)
        listView.addHeaderView(view)
        // No rows besides the header are supplied; the list only scrolls the header text.
        listView.adapter = null
    }

    override fun setupContent() {
        toolbar.visibility = View.GONE

        val item = MessageUtils.toMessageItem(messageInfo)
        val textContent = item.buildText(false)
        // Turns carriage returns and U+2028 line separators into newlines. For example, "a\r\nb"
        // becomes "a\n\nb", giving two line breaks.
        val filtered = textContent.replace('\r', '\n').replace("\u2028", "\n")

        // The same filtered string is passed to both formatter calls below, so their spans line up
        // with the builder's offsets.
        val ssb = SpannableStringBuilder(filtered)
        val formatter = TextFormatter()
        // Styles are sized from 23 sp converted to pixels.
        formatter.applyTextStyle(this, filtered, ssb, AppCommonUtils.spToPx(this, 23f) * 1.0f)

        formatter.applyLinks(this, filtered, false, ssb)

        textView.text = ssb

        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                // True while flinging or dragging, false once scrolling goes idle.
                this@SingleMessagePreviewActivity.setScrolling(when(scrollState) {
                    AbsListView.OnScrollListener.SCROLL_STATE_FLING,
                    AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> true
                    else -> false
                })
            }

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

            }
        })

        val gestureListener = object : GestureHelper.GestureListener {
            override fun getActionFlags() = 0

            override fun onLongPress(view: View?, vibrateProcessed: Boolean) {

            }

            override fun onDoubleClick(view: View?) {

            }

            override fun onClick(view: View?) {
                // A tap while the list is flinging or being dragged is ignored, so stopping a
                // scroll does not close the screen.
                if (!this@SingleMessagePreviewActivity.isScrolling()) {
                    this@SingleMessagePreviewActivity.finish()
                }
            }
        }

        // Both the text and the list get the same listener, so a tap on either closes the screen.
        GestureHelper.bindActionListener(textView, gestureListener)
        GestureHelper.bindActionListener(listView, gestureListener)
    }

    override fun applyEnterAnimation() {
        overridePendingTransition(R.anim.alpha_in, R.anim.none_animation)
    }

    /**
     * Setting the fade-out here lets every close path use it, including the tap handler.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.none_animation, R.anim.alpha_out)
    }
}
