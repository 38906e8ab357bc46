/*
 * Shows a toolbar search box whose submitted text is sent to the AMap input-tips service, together
 * with the city passed in the intent. The query listener clears focus and starts the request,
 * while the text-change callback shows the clear button only when there is text. The last
 * submitted keyword is kept in query, so a rebuilt options menu refills the box and puts the
 * cursor at its end. Tips that arrive are only written to the debug log; nothing on screen
 * changes.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.support.v7.widget.SearchView
import android.text.Selection
import android.text.Spannable
import android.view.Menu
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.log.LogUtils
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.CommonUiUtils
import im.xinda.youdu.utils.ResourceUtils

class MapSearchActivity : BaseActivity() {

    private var searchView: SearchView? = null
    private var city: String? = null
    private var query: String = ""

    override fun handleIntent(intent: Intent?): Boolean {
        // A missing intent or a missing city extra returns true; false is returned only once city
        // is set.
        intent?.let {
            city = it.getStringExtra("city") ?: return true
            return false
        }
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun configureActionBar(setting: BaseActivity.ToolbarConfig) {
        setting.showNavigation = true
        setting.title = ResourceUtils.getString(R.string.search)
        setting.navigationIcon = BaseActivity.NavigationIcon.BACK
    }

    override fun initViews() {
    }

    override fun initListeners() {
    }

    override fun initData() {
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val item = menu.findItem(R.id.actionSearch)
        val actionSearchView = item.actionView as SearchView
        // Opening the view expanded shows the text field at once instead of only the search icon.
        actionSearchView.setIconified(false)
        CommonUiUtils.styleSearchView(this, actionSearchView)
        val searchTextView: AutoCompleteTextView = actionSearchView.findViewById(R.id.search_src_text)
        val closeBtn = actionSearchView.findViewById<ImageView>(R.id.search_close_btn)

        // When the field loses focus, for example after a submit clears it, the soft keyboard is
        // hidden.
        searchTextView.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    AppCommonUtils.hideSoftInput(this@MapSearchActivity, view)
                }
            }
        })
        actionSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                actionSearchView.clearFocus()
                requestTips(s)
                return true
            }

            override fun onQueryTextChange(s: String): Boolean {
                closeBtn.setVisibility(if (s.isNotEmpty()) View.VISIBLE else View.GONE)
                return true
            }
        })

        // The clear button starts hidden and is shown by onQueryTextChange once text is typed.
        closeBtn.setVisibility(View.GONE)
        closeBtn.setOnClickListener(ClearTextClickListener(searchTextView))

        searchView = actionSearchView

        // query is only non-empty after a submit, so this branch refills the box when the options
        // menu is built again.
        if (query.isNotEmpty()) {
            actionSearchView.clearFocus()
            searchTextView.setText(query)
            Selection.setSelection(searchTextView.text as Spannable, query.length)
        }

        return super.onCreateOptionsMenu(menu)
    }

    private fun requestTips(keyword: String) {
        // The field is stored before the empty check, so an empty submit also clears the text
        // restored later.
        query = keyword
        if (query.isEmpty()) {
            return
        }

        val query = InputtipsQuery(keyword, city)
        // With the city limit off, city is not a hard filter and tips from other cities may be
        // returned.
        query.setCityLimit(false)
        val inputTips = Inputtips(this, query)
        inputTips.setInputtipsListener(TipsLogListener)
        // The request runs asynchronously and reports to TipsLogListener.
        inputTips.requestInputtipsAsyn()
    }

    private class ClearTextClickListener(searchTextView: AutoCompleteTextView) : View.OnClickListener {
        private val searchTextView: AutoCompleteTextView = searchTextView

        override fun onClick(v: View) {
            // Clearing the text fires onQueryTextChange, which hides the close button again.
            if (searchTextView.text.isNotEmpty()) {
                searchTextView.setText("")
            }
        }

    }

    /**
     * As a singleton object, the listener holds no reference to the activity.
     */
    private object TipsLogListener : Inputtips.InputtipsListener {
        override fun onGetInputtips(list: List<Tip>?, rCode: Int) {
            if (rCode == 1000) {// 正确返回
                list?.forEach { tip -> LogUtils.debug("it:$tip") }
            }
        }
    }
}
