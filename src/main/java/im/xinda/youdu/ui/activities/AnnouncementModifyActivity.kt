/*
 * Edits a group's announcement title and content, starting from values passed in the intent, and
 * saves them through the app model. Both text fields share one watcher that enables the toolbar
 * send button only when isContentChanged allows it. That button exists only after
 * onCreateOptionsMenu runs. confirmAnnounce picks a path: confirm clearing when both fields are
 * empty, close when nothing changed, otherwise confirm publishing. Both confirmations lead to
 * submitAnnouncement. The toolbar back arrow and the hardware back key both go through
 * confirmExit, which asks before discarding unsaved edits.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.ui.dialog.OnButtonClickListener
import im.xinda.youdu.ui.widget.ColorGradButton
import im.xinda.youdu.ui.widget.LoadingDialog
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.ResourceUtils
import im.xinda.youdu.utils.ResultCallback
import android.widget.EditText

class AnnouncementModifyActivity : BaseActivity() {
    private val self = this

    private var sessionId: String? = null
    lateinit var oldTitle: String
    lateinit var oldContent: String
    lateinit var titleET: EditText
    lateinit var contentET: EditText

    private var sendButton: ColorGradButton? = null

    private var loadingDialog: LoadingDialog? = null


    /**
     * Missing title or content extras become empty strings. The result is true exactly when no
     * sessionId was supplied.
     */
    override fun parseIntent(intent: Intent): Boolean {
        sessionId = intent.getStringExtra("sessionId")
        oldTitle = intent.getStringExtra("title") ?: ""
        oldContent = intent.getStringExtra("content") ?: ""
        return sessionId == null
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_announcement_modify
    }

    override fun configureToolbar(setting: BaseActivity.ToolbarConfig) {
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
        setting.title = ResourceUtils.getString(R.string.edit_group_announcement)
        setting.showToolbar = true
    }

    override fun initViews() {
        titleET = findViewById(R.id.announcement_title_modify_edittext) as EditText
        contentET = findViewById(R.id.announcement_content_modify_edittext) as EditText
    }

    override fun initData() {
        titleET.setText(oldTitle)
        // Puts the cursor at the end of the prefilled title.
        titleET.setSelection(oldTitle.length)
        contentET.setText(oldContent)
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                updateSendButton()
            }
        }
        // Watchers are added after setText, so prefilling never enables the send button.
        titleET.addTextChangedListener(watcher)
        contentET.addTextChangedListener(watcher)
    }

    override fun onReady() {
        // Shows the keyboard on the title field 200 ms after the screen is ready, posted on the
        // main thread.
        TaskExecutors.mainThread().postDelayed(object : Task() {
            override fun run() {
                AppCommonUtils.showSoftInput(self, titleET)
            }
        }, 200)
    }

    // Sending is allowed when something changed and either content is present or both fields are cleared
    private val isContentChanged: Boolean
        get() {
            var changed = false
            // Any difference in length or text counts as a change. Example: old title "A" and
            // content "B", both cleared, gives true because an empty title allows clearing.
            // Clearing only the content gives false while the title is non-empty.
            if (oldTitle.length != titleET.text.length || oldContent.length != contentET.text.length || oldTitle != titleET.text.toString() || oldContent != contentET.text.toString()) {
                changed = contentET.text.length != 0 || titleET.text.length == 0
            }
            return changed
        }


    private fun updateSendButton() {
        // Safe call, because the button is null until the options menu is built.
        sendButton?.isEnabled = isContentChanged
    }

    override fun onPause() {
        super.onPause()
        AppCommonUtils.hideSoftInput(this, contentET)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // True means an exit dialog is now showing, so the event is consumed instead of
                // navigating up.
                return if (confirmExit()) {
                    true
                } else {
                    super.onOptionsItemSelected(item)
                }
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_album, menu)
        val itemSend = menu.findItem(R.id.album_send)
        val sendBtn = itemSend.actionView.findViewById(R.id.toolbar_text_button) as ColorGradButton
        // Starts disabled, and only the text watcher can enable it later.
        sendBtn.isEnabled = false
        sendBtn.text = ResourceUtils.getString(R.string.announce)
        sendBtn.setOnClickListener { confirmAnnounce() }
        sendButton = sendBtn
        return super.onCreateOptionsMenu(menu)
    }

    private fun confirmAnnounce() {
        AppCommonUtils.hideSoftInput(this, titleET)
        // Checks the untrimmed lengths. If both fields are empty, the clear prompt's "empty"
        // button submits two empty strings.
        if (titleET.text.length == 0 && contentET.text.length == 0) {
            showConfirmDialog(ResourceUtils.getString(R.string.clear_announcement_tip), object : OnButtonClickListener {
                override fun onClick(buttonName: String) {
                    if (buttonName == ResourceUtils.getString(R.string.empty)) {
                        submitAnnouncement()
                    }
                }
            }, ResourceUtils.getString(R.string.empty), ResourceUtils.getString(R.string.cancel))
            return
        }
        val title = titleET.text.toString().trim()
        val content = contentET.text.toString().trim()
        // Compares trimmed text, so whitespace-only edits close the screen without saving.
        if (oldTitle == title && oldContent == content) {
            finish()
            return
        }
        showConfirmDialog(ResourceUtils.getString(R.string.announce_announcement_tip), object : OnButtonClickListener {
            override fun onClick(buttonName: String) {
                if (buttonName == ResourceUtils.getString(R.string.announce)) {
                    submitAnnouncement()
                }
            }
        }, ResourceUtils.getString(R.string.announce), ResourceUtils.getString(R.string.cancel))
    }

    private fun submitAnnouncement() {
        // The loading dialog is created once and reused on later submissions.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(contentET.context)
        }
        loadingDialog!!.show(ResourceUtils.getString(R.string.loading))
        // Made non-cancelable so the user cannot dismiss it while the save is running.
        loadingDialog!!.setCancelable(false)
        val model = AppContext.instance.getModelManager().appModel
        // Re-reads and trims the fields at submit time rather than reusing values from
        // confirmAnnounce.
        val title = titleET.text.toString().trim()
        val content = contentET.text.toString().trim()
        model.saveAnnouncement(sessionId, title, content, object : ResultCallback<Boolean> {
            override fun onResult(aBoolean: Boolean?) {
                if (loadingDialog!!.isShowing) {
                    loadingDialog!!.dismissIfShowing()
                }
                // On false, the user sees a network-check hint and stays in the editor to retry.
                // On true, the screen closes.
                if (!aBoolean!!) {
                    showHint(ResourceUtils.getString(R.string.fs_please_check_network, ResourceUtils.getString(R.string.fail_to_announce_group_announcement)))
                } else {
                    finish()
                }
            }
        })
    }

    private fun confirmExit(): Boolean {
        // Compares the raw text without trimming. With no edits it returns false, so normal back
        // handling proceeds.
        if (oldTitle == titleET.text.toString() && oldContent == contentET.text.toString()) {
            return false
        }
        AppCommonUtils.hideSoftInput(this, titleET)
        // Only the "exit" button closes the screen. "Proceed" leaves the editor open with the
        // edits kept.
        showDialog(ResourceUtils.getString(R.string.exit_edit), object : OnButtonClickListener {
            override fun onClick(buttonName: String) {
                if (buttonName == ResourceUtils.getString(R.string.exit)) {
                    finish()
                }
            }
        }, ResourceUtils.getString(R.string.proceed), ResourceUtils.getString(R.string.exit))
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is swallowed only when confirmExit has shown its dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && confirmExit()) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
