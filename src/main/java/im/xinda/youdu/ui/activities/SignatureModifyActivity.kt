/*
 * Lets the user edit the work signature that the caller passes in as "lastValue" and save it
 * through the user model. The toolbar Save button is enabled only while the text differs from that
 * original value, and it is rechecked after every edit. Saving shows a non-cancelable loading
 * dialog. handleSaveResult then either finishes with RESULT_OK or shows a message chosen by the
 * result code. Leaving by the toolbar home button or the back key with unsaved changes opens a
 * dialog to save or discard instead of closing.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.concurrent.Task
import im.xinda.youdu.lib.concurrent.TaskExecutors
import im.xinda.youdu.ui.dialog.OnButtonClickListener
import im.xinda.youdu.ui.widget.ColorGradButton
import im.xinda.youdu.ui.widget.LoadingDialog
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.LanguageUtil
import im.xinda.youdu.utils.ResultCallback

class SignatureModifyActivity : BaseActivity() {
    lateinit var editText: EditText
    private var saveButton: ColorGradButton? = null
    private var loadingDialog: LoadingDialog? = null
    /**
     * Baseline for change detection, and for the unsaved-changes prompt as well as the Save button
     * state.
     */
    private var originalValue: String=""

    override fun parseIntent(intent: Intent): Boolean {
        originalValue = intent.getStringExtra("lastValue")
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_signature_modify
    }

    override fun configureTitleBar(setting: ToolbarConfig) {
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
        setting.title = LanguageUtil.getString(R.string.work_sign)
        setting.showTitle=true
    }

    override fun initViews() {
        editText=findViewById(R.id.signature_modify_edittext) as EditText
    }

    override fun setupViews() {
        editText.setText(originalValue)
        // Places the cursor after the last character of the existing signature.
        editText.setSelection(originalValue.length)

        editText.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }

        })

        // Caps typed input at 255 characters. The filter is installed after the initial text has
        // been set.
        editText.filters=arrayOf<android.text.InputFilter>(android.text.InputFilter.LengthFilter(255))
    }

    override fun onViewsReady() {
        // The keyboard is requested 200 ms later on the main thread instead of immediately, and
        // onPause hides it again.
        TaskExecutors.mainThread().postDelayed(object : Task() {
            override fun run() {
                AppCommonUtils.showSoftInput(editText.context, editText)
            }
        },200)
    }

    private fun updateSaveButtonState() {
        // saveButton stays null until onCreateOptionsMenu runs, so edits before that change
        // nothing here.
        if (saveButton != null) {
            saveButton!!.isEnabled=(originalValue != editText.text.toString())
        }
    }

    override fun onPause() {
        super.onPause()
        AppCommonUtils.hideSoftInput(this,editText)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_album, menu)
        val menuItem = menu.findItem(R.id.album_send)
        val  button = menuItem.actionView.findViewById(R.id.toolbar_text_button) as ColorGradButton
        // Starts disabled because the text still equals originalValue when the menu is created.
        button.isEnabled=false
        button.text=LanguageUtil.getString(R.string.save)
        button.setOnClickListener {
            saveSignature()
        }
        saveButton=button
        return super.onCreateOptionsMenu(menu)
    }

    private fun saveSignature() {
        if (loadingDialog==null)
            loadingDialog = LoadingDialog(this)
        loadingDialog!!.setCancelable(false)
        loadingDialog!!.show(LanguageUtil.getString(R.string.loading))
        val userModel=AppContext.instance.getModelManager().userModel
        // The callback hands the result code and the localized "this operation" text to
        // handleSaveResult.
        userModel.setSignature(editText.text.toString(),ResultCallback<Int>{
            integer ->
            val  s= LanguageUtil.getString(R.string.this_operation)
            handleSaveResult(integer,s)
        })
    }

    private fun handleSaveResult(integer: Int?, s: String) {
        if (loadingDialog!=null)
            loadingDialog!!.dismissIfShowing()

        // Code 0 means success: the caller gets RESULT_OK and the screen closes. 1045, 1044 and
        // 404 each have their own message; 1044 inserts s, giving the "this operation" wording.
        // Any other code, such as 500, shows a retry message that includes the number.
        when{
            integer==0 ->{
                setResult(RESULT_OK)
                finish()
            }
            integer==1045 ->{
                showToast(LanguageUtil.getString(R.string.banned_on_profile_modification))
            }
            integer==1044 ->{
                showToast(LanguageUtil.getString(R.string.fs_not_support_due_to_rtx_running,s))
            }
            integer==404 ->{
                showToast(LanguageUtil.getString(R.string.server_too_old_please_contact_admin_to_upgrade))
            }
            else ->{
                showToast(LanguageUtil.getString(R.string.fs2_failed_to_modify_try_again, title,integer!!.toString() + ""))
            }

        }

    }

    /**
     * Returns true when it has shown the save-or-discard dialog, telling the caller to consume the
     * navigation event. Returns false when nothing changed, so normal navigation goes on.
     */
    private fun promptUnsavedChanges(): Boolean {
        var promptUnsavedChanges: Boolean
        if (originalValue != editText.text.toString()) {
            AppCommonUtils.hideSoftInput(this, editText)
            showConfirmDialog(LanguageUtil.getString(R.string.save_this_edition), object : OnButtonClickListener {
                override fun onClick(buttonName: String) {
                    when (buttonName) {
                        // Saving closes the screen only if handleSaveResult receives 0. On failure
                        // the user stays on the edit screen.
                        LanguageUtil.getString(R.string.save) -> {
                            saveSignature()
                        }
                        else -> {
                            // Any other button, here "ignore saving", closes without saving.
                            this@SignatureModifyActivity.finish()
                        }
                    }
                }
            }, LanguageUtil.getString(R.string.save), LanguageUtil.getString(R.string.ignore_saving))
            promptUnsavedChanges =true
        } else {
            promptUnsavedChanges =false
        }
        return promptUnsavedChanges
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled=false
        when(item.itemId){
            // The toolbar back arrow gets the same unsaved-changes check as the hardware back key
            // in onKeyDown.
            android.R.id.home ->{
                if (promptUnsavedChanges()) {
                    handled=true
                }else{
                    handled = super.onOptionsItemSelected(item)
                }
            }
            else ->handled = super.onOptionsItemSelected(item)
        }
        return handled
    }

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // The back key is consumed only when the prompt was shown. Other keys, and back with no
        // changes, go to the default handling.
        return if (keyCode == android.view.KeyEvent.KEYCODE_BACK && promptUnsavedChanges()) true else super.onKeyDown(keyCode, event)
    }

    companion object {
    }
}
