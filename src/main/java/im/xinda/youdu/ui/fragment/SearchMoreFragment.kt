/*
 * Shows search results of one type, taken from the "searchType" argument, in a list with a divider
 * and an empty-state panel. search() stores the keyword and asks the search model for the first
 * page. Results arrive later through NotificationCenter as "kSearchAllCompleted" and are handled
 * by onResultBack. The fragment is registered only between onCreateView and onDestroyView, so
 * results that arrive outside that window are not received. updateEmptyView runs after every list
 * change to show or hide the empty panel and pick its tip text.
 */
package im.xinda.youdu.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.search.Match
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.notification.NotificationCenter
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.ui.adapter.SearchResultAdapter
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.helper.SelectHelper
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.LanguageUtil

class SearchMoreFragment : Fragment() {
    private var recyclerView: RecyclerView? = null
    private var adapter: SearchResultAdapter? = null
    private var searchType: String? = null
    /**
     * Latest query; onResultBack drops any result whose key differs from it.
     */
    private var keyword: String = ""
    private var emptyTip: TextView? = null
    private var emptyView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            searchType = arguments!!.getString("searchType")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        NotificationCenter.register(this)

        val rootView = inflater.inflate(R.layout.fragment_search_more, null)

        recyclerView = rootView.findViewById(R.id.fragment_search_more_recyclerView)
        recyclerView!!.layoutManager = LinearLayoutManager(activity)

        recyclerView!!.addItemDecoration(DividerItemDecoration(activity!!, 0))
        recyclerView!!.setHasFixedSize(true)

        recyclerView!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // The return value of hideSoftInput decides whether this touch is consumed.
                return AppCommonUtils.hideSoftInput(this@SearchMoreFragment.activity, recyclerView)
            }
        })

        adapter = SearchResultAdapter(activity!!, null)
        emptyView = rootView.findViewById(R.id.fragment_search_more_emptyview)
        emptyView!!.findViewById<View>(R.id.llIcons).visibility = View.GONE
        emptyTip = emptyView!!.findViewById(R.id.emptyTip)
        recyclerView!!.adapter = adapter
        // The keyword is still empty here, so the tip shows the prompt text when searchType is
        // null and is blank otherwise.
        updateEmptyView()

        return rootView
    }


    override fun onDestroyView() {
        super.onDestroyView()

        NotificationCenter.unregister(this)
    }

    fun setSelectHelper(isSelectionMode: Boolean, selectFileHelper: SelectHelper<Match>) {
        adapter?.setSelectionMode(isSelectionMode, selectFileHelper)
    }

    fun notifyAdapter() {
        adapter?.notifyDataSetChanged()
    }

    fun search(key: String) {
        keyword = key
        // An empty key clears the list locally and never queries the model.
        if (StringUtils.isEmpty(key)) {
            adapter?.setItems(null)
            adapter?.notifyDataSetChanged()
            updateEmptyView()
            emptyTip?.text = LanguageUtil.getString(R.string.search_more_content)
        } else {
            // Always asks for the first page, offset 0 and size 20.
            AppContext.instance.getModelManager().searchModel.search(key, searchType, 0, pageSize)
        }
    }

    @NotificationHandler(name = "kSearchAllCompleted")
    private fun onResultBack(key: String?, resulType: String?, results: List<Match>?, from: Int, count: Int) {
        // Guards against stale replies: if "ab" was typed and then "abc", the late reply for "ab"
        // is ignored.
        if (keyword == key) {
            if (results == null || results.isEmpty()) {
                // updateEmptyView below sets emptyTip again whenever the adapter ends up with no
                // items.
                emptyTip?.text = LanguageUtil.getString(if (AppCommonUtils.isShortNumeric(keyword)) R.string.please_enter_a_5_digit_phone_number_for_better_accuracy else R.string.search_no_result)
            }
            adapter?.setItems(results)
            adapter?.notifyDataSetChanged()
            updateEmptyView()
        }
    }

    /**
     * isHide skips the no-result text; every call here uses the default false.
     */
    private fun updateEmptyView(isHide: Boolean = false) {
        if (adapter != null) {
            if (adapter!!.itemCount != 0) {
                emptyView!!.visibility = View.GONE
            } else {
                emptyView!!.visibility = View.VISIBLE
                if (!StringUtils.isEmpty(keyword) && !isHide) {
                    // Shows the phone-number hint only when searchType is null or
                    // "1.result_contacts" and isShortNumeric(keyword) holds; otherwise it shows no
                    // result.
                    emptyTip!!.text = LanguageUtil.getString(if (searchType != null && searchType != "1.result_contacts" || !AppCommonUtils.isShortNumeric(keyword)) R.string.search_no_result else R.string.please_enter_a_5_digit_phone_number_for_better_accuracy)
                } else {
                    emptyTip!!.text = if (searchType == null) LanguageUtil.getString(R.string.search_more_content) else ""
                }
            }
        }
    }

    companion object {
        private val pageSize = 20
    }
}
