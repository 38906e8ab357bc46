/*
 * Runs the search screen: text typed in the toolbar search box goes to the shared search model,
 * and results come back one category at a time through the "kSearchAllCompleted" notification.
 * `parseIntent` picks the mode, which the other methods read through `searchType` and `pageSize`.
 * Each accepted reply is stored in `cacheHashResults` under its category key. `buildResultList`
 * then flattens the cache into one list of header rows, matches and "more" rows, recording where
 * each section starts. The scroll listener reads those start positions so the floating header
 * shows the section under the top of the list.
 */
package im.xinda.youdu.ui.activities

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.search.EmptyMatch
import im.xinda.youdu.datastructure.search.IndexedTextMatch
import im.xinda.youdu.datastructure.search.Match
import im.xinda.youdu.datastructure.search.TextMatch
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.lib.utils.StringUtils
import im.xinda.youdu.ui.adapter.SearchResultAdapter
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.widget.SearchHeaderView
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.CommonUiUtils
import im.xinda.youdu.utils.ResourceUtils
import java.util.ArrayList
import java.util.HashMap
import kotlin.Pair

/**
 * The screen has two modes. A null `searchType` searches every category and shows at most 3 rows
 * per section. A category key opens a search over that one category, with up to 2000 rows.
 */
internal class SearchActivity : BaseActivity(), View.OnClickListener {

    // full search access

    private lateinit var sessionRl: RelativeLayout
    private lateinit var appRl: RelativeLayout
    private lateinit var departmentRl: RelativeLayout
    private lateinit var messageRl: RelativeLayout
    private lateinit var collectionRl: RelativeLayout

    /**
     * Nullable because the search view is created only in `onCreateOptionsMenu`, so `onStart` may
     * run before it exists.
     */
    private var searchView: SearchView? = null
    var adapter: SearchResultAdapter? = null
    /**
     * A category key such as "2.result_session", or null for the combined search; it is read from
     * the intent in `parseIntent`.
     */
    private var searchType: String? = null

    lateinit var recyclerView: RecyclerView
    lateinit var floatHeaderView: SearchHeaderView
    lateinit var emptyView: View

    private lateinit var searchTextView: AutoCompleteTextView
    private lateinit var emptyViewTipTV: TextView
    private lateinit var emptyViewIconsLl: LinearLayout
    private lateinit var userRl: RelativeLayout

    /**
     * The text last sent to the search model; `onResultBack` drops replies whose key differs, so
     * results for older keystrokes are discarded.
     */
    var keyword: String = ""
    /**
     * Per-category result lists for the current keyword, keyed by strings like "3.result_dept".
     * Keeping them separate lets categories arrive in any order, and each new reply rebuilds the
     * whole list.
     */
    private val cacheHashResults: HashMap<String, List<Match>> = HashMap()

    //sort all result to normal shown list
    private val results:MutableList<Match> = ArrayList()

    // used for float title
    val sectionPositions = ArrayList<Pair<Int, String>>(6)
    /**
     * Index into `sectionPositions` now shown in the floating header; -1 matches no section, so
     * the next `updateFloatHeader` call always redraws.
     */
    private var currentSection = -1
    /**
     * The maximum rows per section before a "more" row is appended; `parseIntent` sets it.
     */
    private var pageSize = 3

    /**
     * Reads the prefilled keyword and the optional category from the intent extras "key" and
     * "searchType".
     */
    override fun parseIntent(intent: Intent?): Boolean {
        keyword = intent?.getStringExtra("key") ?: ""
        searchType = intent?.getStringExtra("searchType")
        // The combined search shows 3 rows per section. A category search effectively lists
        // everything up to 2000.
        pageSize = if (searchType == null) 3 else 2000
        return false
    }

    override fun getLayoutId(): Int = R.layout.activity_search

    override fun configureActionBar(setting: BaseActivity.ToolbarConfig) {
        setting.homeEnabled = true
        setting.title = ResourceUtils.getString(R.string.search)
        setting.navigationIcon = if (searchType == null) BaseActivity.NavigationIcon.CLOSE else BaseActivity.NavigationIcon.BACK
    }

    override fun bindViews() {
        recyclerView = findViewById(R.id.search_recycler_view)
        floatHeaderView = findViewById(R.id.search_header_view)
        emptyView = findViewById(R.id.search_empty_view)

        emptyViewTipTV = emptyView.findViewById(R.id.emptyTip)
        emptyViewIconsLl = emptyView.findViewById(R.id.llIcons)

        userRl = emptyView.findViewById(R.id.search_full_user_rl)

        sessionRl = emptyView.findViewById(R.id.search_full_session_rl)
        appRl = emptyView.findViewById(R.id.search_full_app_rl)
        departmentRl = emptyView.findViewById(R.id.search_full_department_rl)
        messageRl = emptyView.findViewById(R.id.search_full_chat_record_rl)
        collectionRl = emptyView.findViewById(R.id.search_full_collection_rl)
    }

    override fun initRecyclerAndListeners() {

        // ADJUST_NOTHING stops the window from resizing when the keyboard opens, so list positions
        // and the floating header do not jump.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        recyclerView.layoutManager = LinearLayoutManager(this@SearchActivity)
        recyclerView.addItemDecoration(DividerItemDecoration(this@SearchActivity, 0))
        recyclerView.setHasFixedSize(true)
        adapter = SearchResultAdapter(this@SearchActivity, null)
        recyclerView.adapter = adapter
        // Any touch on the list hides the soft keyboard.
        recyclerView.setOnTouchListener { _, _ -> AppCommonUtils.hideSoftInput(this@SearchActivity, recyclerView) }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Cached from the floating header whenever the scroll state changes, so it stays 0
            // until the first scroll gesture starts.
            private var headerHeight: Int = 0
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                headerHeight = floatHeaderView.height
            }

            // Finds the current section by walking `sectionPositions` backwards to the last
            // section starting at or before the first visible row. If the next section's header is
            // already visible and overlaps the floating header, the floating header is pushed up
            // by the overlap. For example, with `headerHeight` 40 and the next header's top at 25,
            // y becomes -15.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                val manager = recyclerView.layoutManager as LinearLayoutManager
                val visibleTop = manager.findFirstVisibleItemPosition()
                val visibleLast = manager.findLastVisibleItemPosition()

                for (i in sectionPositions.size - 1 downTo 0) {
                    if (visibleTop >= sectionPositions[i].first) {
                        updateFloatHeader(i)

                        if (i + 1 < sectionPositions.size && visibleLast >= sectionPositions[i + 1].first) {
                            val pair = sectionPositions[i + 1]
                            // The next section starts after `visibleTop`, because section i was
                            // the last one at or before it, and at or before `visibleLast`. Its
                            // row is therefore on screen and has a view.
                            val sectionView = manager.findViewByPosition(pair.first)!!
                            if (sectionView.top < headerHeight) {
                                floatHeaderView.y = (sectionView.top - headerHeight).toFloat()
                            } else if (floatHeaderView.y != 0f) {
                                floatHeaderView.y = 0f
                            }
                        } else if (floatHeaderView.y != 0f) {
                            floatHeaderView.y = 0f
                        }
                        break
                    }
                }
            }
        })

        userRl.setOnClickListener(this)

        sessionRl.setOnClickListener(this)
        appRl.setOnClickListener(this)
        departmentRl.setOnClickListener(this)
        messageRl.setOnClickListener(this)
        collectionRl.setOnClickListener(this)
    }

    override fun applyEnterTransition() {
        // With `showHint` true the empty view shows the category shortcuts instead of "no result";
        // if the adapter is not yet created this does nothing.
        updateEmptyView(true)
        if (searchType != null)
            // A category search slides in from the right, and the combined search rises from the
            // bottom; `exitSearch` reverses the bottom animation.
            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left)
        else
        overridePendingTransition(R.anim.in_from_bottom, R.anim.none_animation)
    }

    override fun onStart() {
        super.onStart()
        // Clearing focus on return keeps the keyboard from reopening over existing results.
        searchView?.clearFocus()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val menuItem = menu.findItem(R.id.actionSearch)
        val searchView = (menuItem.actionView as SearchView)
        // Expanded from the start so the text box is shown rather than only the search icon.
        searchView.setIconified(false)
        CommonUiUtils.styleSearchView(this, searchView)

        // `search_src_text` and `search_close_btn` are ids of the support `SearchView`'s own child
        // views.
        searchTextView = searchView.findViewById<View>(R.id.search_src_text) as AutoCompleteTextView
        val clearView = searchView.findViewById<View>(R.id.search_close_btn) as ImageView

        searchTextView.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> if (!hasFocus) AppCommonUtils.hideSoftInput(this@SearchActivity, v) }

        searchView.setOnQueryTextListener(QueryListener(searchView, clearView))

        searchTextView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            // Every edit triggers a search. Emptying the box clears the keyword and the list and
            // shows the empty view without starting a search.
            override fun afterTextChanged(editable: Editable) {
                if(editable.isEmpty()){
                    keyword = ""
                    adapter?.setItems(null)
                    adapter?.notifyDataSetChanged()
                    updateEmptyView()
                }else{
                    searchFromText(editable.toString())
                }
            }
        })

        // The clear button starts hidden; `QueryListener` shows it once the query is non-empty.
        clearView.visibility = View.GONE
        clearView.setOnClickListener {
            val editable = searchTextView.getText()
            if (editable.isNotEmpty()) {
                searchTextView.setText("")
            }
        }

        this.searchView = searchView

        // Setting the prefilled keyword fires `afterTextChanged`, which starts the first search.
        // The cursor is then placed at the end of the text.
        if (keyword.isNotEmpty()) {
            searchView.clearFocus()
            searchTextView.setText(keyword)
            Selection.setSelection(searchTextView.text as Spannable, keyword.length)
        }
        return super.onCreateOptionsMenu(menu)
    }


    /**
     * Sends the keyword to the model, using `searchAll` for the combined mode and `search` for one
     * category, always starting at offset 0.
     */
    private fun searchFromText(text: String) {
        // Repeating the same keyword, as `onActivityResult` does, keeps the cached categories, and
        // each new reply overwrites its own entry.
        if (text != keyword) {
            cacheHashResults.clear()
        }
        keyword = text
        adapter?.setKeyword(keyword)
        // one extra item tells whether a "more" entry is needed
        if (searchType == null) {
            // For example, the combined mode asks for 4 rows per category. If 4 come back,
            // `addSection` shows 3 and a "more" row.
            AppContext.instance.getModelManager().searchModel.searchAll(keyword, 0, pageSize + 1)
        } else {
            AppContext.instance.getModelManager().searchModel.search(keyword, searchType, 0, pageSize + 1)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                exitSearch()
                return true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Called once per category reply. It is accepted only if it matches the current keyword, the
     * current category (in single-category mode), offset 0 and exactly the row count requested.
     */
    @NotificationHandler(name = "kSearchAllCompleted")
    private fun onResultBack(key: String, resulType: String, results: List<Match>,from:Int,count:Int) {

        if (keyword != key){
            //invalid searhc back
            return
        }

        if (searchType != null && searchType != resulType){
            //invalid searhc back
            return
        }

        if (from != 0){
            //invalid searhc back
            return
        }

        // A reply whose count differs was requested with another page size, for example 4 against
        // 2001, so it does not belong to this screen.
        if (count != pageSize + 1){
            //invalid searhc back
            return
        }

        // A fresh contacts reply replaces any cached no-index placeholder. `buildResultList` does
        // the opposite when the placeholder is present, so whichever arrived last is shown.
        if (resulType == "1.result_contacts") {
            cacheHashResults.remove("1.result_search_no_index")
        }

        // Replaces any earlier list for this category, so duplicate replies do not add rows twice.
        cacheHashResults[resulType] = results

        buildResultList()
        adapter?.setItems(this.results)
        adapter?.notifyDataSetChanged()
        // If `currentSection` is already 0, this call does nothing even when section 0 now holds a
        // different category, which is why the index is reset below.
        updateFloatHeader(0)
        updateEmptyView()

        // force the float header to be refreshed
        currentSection = -1
        updateFloatHeader(0)
    }

    /**
     * Shows the empty view only when the adapter has no rows. Which text and icons it shows
     * depends on the keyword, the mode and `showHint`.
     */
    private fun updateEmptyView(showHint: Boolean = false) {
        if (adapter == null)
            return

        if (adapter!!.itemCount == 0) {
            emptyView.visibility = View.VISIBLE
            if (!StringUtils.isEmpty(keyword) && !showHint) {
                // The phone-number tip appears only in the combined or contacts search, when
                // `AppCommonUtils.isShortNumeric` accepts the keyword. Every other empty result
                // shows the plain "no result" text.
                emptyViewTipTV.text = ResourceUtils.getString(if (searchType != null && searchType != "1.result_contacts" || !AppCommonUtils.isShortNumeric(keyword)) R.string.search_no_result else R.string.please_enter_a_5_digit_phone_number_for_better_accuracy)
                emptyViewIconsLl.visibility = View.GONE
            } else {
                // With no keyword, or when asked for the hint, the combined mode shows the
                // category shortcut icons and a prompt. A category search shows blank text.
                emptyViewTipTV.text = if (searchType == null) ResourceUtils.getString(R.string.search_more_content) else ""
                emptyViewIconsLl.visibility = if (searchType == null) View.VISIBLE else View.GONE
            }
        } else {
            emptyView.visibility = View.GONE
        }
    }

    /**
     * Rebuilds `results` and `sectionPositions` from the cache. Each section's recorded position
     * is the index of its header row.
     */
    private fun buildResultList(){
        //reset list
        results.clear()
        sectionPositions.clear()

        // Category keys sort by their numeric prefix ("1." to "6."), so sections always appear
        // contacts, groups, departments, apps, chat records, favorites. A cached
        // "1.result_search_no_index" drops the "1.result_contacts" entry before sorting, so only
        // the no-index contacts section is shown.
        if (cacheHashResults.containsKey("1.result_search_no_index")) {
            cacheHashResults.remove("1.result_contacts")
        }
        // A plain string sort, which puts the numeric prefixes in order.
        val hash = cacheHashResults.keys.toTypedArray().sortedArray()


        for (category in hash) {
            // The no-index section gets only a contacts header and an `EmptyMatch` row; the cached
            // list for that key is not shown. It is recorded under "1.result_contacts" so
            // `getSectionInfo` can still give the floating header a title.
            if (category == "1.result_search_no_index"){
                //add no index
                sectionPositions.add(Pair(results.size, "1.result_contacts"))
                cacheHashResults.remove("1.result_contacts")
                val nameIndexMatch = IndexedTextMatch()
                nameIndexMatch.setIndex(R.drawable.a12500_007)
                nameIndexMatch.setText(ResourceUtils.getString(R.string.contact))
                results.add(nameIndexMatch)
                results.add(EmptyMatch())

                continue
            }

            val matches = cacheHashResults[category]
            // Empty categories add no section, so `sectionPositions` indexes only sections that
            // are on screen.
            if (matches == null || matches.isEmpty())
                continue

            // Categories that `getSectionInfo` does not know are skipped.
            val pair:Pair<String,Int>?= getSectionInfo(category)?:continue

            addSection(matches, pair?.first!!,pair?.second!!,category)
        }
    }

    /**
     * Maps a category key to its section title and icon. It returns null for any other key,
     * including "1.result_search_no_index".
     */
    private fun getSectionInfo(category:String):Pair<String,Int>?{
        when (category) {
            "2.result_session" -> return Pair<String, Int>(ResourceUtils.getString(R.string.groups), R.drawable.a12500_008)
            "3.result_dept" -> return Pair<String, Int>(ResourceUtils.getString(R.string.departments), R.drawable.a12500_009)
            "6.result_collection" -> return Pair<String, Int>(ResourceUtils.getString(R.string.favorit), R.drawable.a12500_010)
            "4.result_app" -> return Pair<String, Int>(ResourceUtils.getString(R.string.application), R.drawable.a12500_012)
            "5.result_chat_record" -> return Pair<String, Int>(ResourceUtils.getString(R.string.history), R.drawable.a12500_014)
            "1.result_contacts" -> return Pair<String, Int>(ResourceUtils.getString(R.string.contact), R.drawable.a12500_007)
        }

        return null
    }

    /**
     * Appends a header row followed by at most `pageSize` matches. With `pageSize` 3 and 5 matches
     * this gives a header, 3 matches and a `TextMatch` that carries the category key, for 5 rows
     * in all.
     */
    private fun addSection(matches: List<Match>,sectionName:String,drawable:Int,category: String) {
        // just need add to list last
        sectionPositions.add(Pair(results.size, category))

        val nameIndexMatch = IndexedTextMatch()
        nameIndexMatch.setText(sectionName)
        nameIndexMatch.setIndex(drawable)

        results.add(nameIndexMatch)
        if (matches.size <= pageSize) {
            results.addAll(matches)
        } else {
            results.addAll(matches.subList(0, pageSize))
            val matchmore = TextMatch()
            matchmore.setText(category)
            results.add(matchmore)
        }
    }

    /**
     * Redraws the floating header only when the section index changes. Indices outside
     * `sectionPositions`, for example when there are no sections, leave it as it was.
     */
    private fun updateFloatHeader(temp: Int) {
        var section = temp
        if (section != currentSection) {
            currentSection = section
            val size = sectionPositions.size
            if (currentSection in 0..(size - 1)) {
                val sectionInfo = getSectionInfo(sectionPositions[currentSection].second)
                // Hidden when the stored category has no title or icon.
                floatHeaderView.visibility = if (sectionInfo == null) View.GONE else View.VISIBLE
                if (sectionInfo != null) {
                    floatHeaderView.setTitle(sectionInfo.first)
                    floatHeaderView.setIcon(ContextCompat.getDrawable(recyclerView.context, sectionInfo.second))
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // A successful result for request 4098 reruns the current keyword. The keyword is
                // unchanged, so the cache is kept and refreshed one category at a time.
                4098 -> {
                    searchFromText(keyword)
                }
            }
        }
    }

    /**
     * The hardware back key takes the same exit path as the toolbar home button, so the search
     * model is cleared either way.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitSearch()
            true
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * Clears the shared search model's state when leaving. Only the combined mode sets the closing
     * slide-down; a category search keeps the default transition.
     */
    private fun exitSearch() {
        finish()
        AppContext.instance.getModelManager().searchModel.clearSearch()
        if (searchType == null)
            overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom)
    }

    /**
     * Each shortcut opens this screen in single-category mode with the matching category key.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.search_full_session_rl -> ActivityLauncher.openSearchWithType(this@SearchActivity, "2.result_session", "")
            R.id.search_full_app_rl -> ActivityLauncher.openSearchWithType(this@SearchActivity, "4.result_app", "")
            R.id.search_full_department_rl -> ActivityLauncher.openSearchWithType(this@SearchActivity, "3.result_dept", "")
            R.id.search_full_chat_record_rl -> ActivityLauncher.openSearchWithType(this@SearchActivity, "5.result_chat_record", "")
            R.id.search_full_collection_rl -> ActivityLauncher.openSearchWithType(this@SearchActivity, "6.result_collection", "")
            R.id.search_full_user_rl -> ActivityLauncher.openSearchWithType(this@SearchActivity, "1.result_contacts", "")
        }
    }

    /**
     * Submitting only drops focus, which hides the keyboard through the focus listener; searching
     * happens in the text watcher. Text changes show or hide the clear button.
     */
    private class QueryListener internal constructor(private val searchView: SearchView, private val closeButton: ImageView) : SearchView.OnQueryTextListener {

        override fun onQueryTextSubmit(s: String): Boolean {
            searchView.clearFocus()
            return true
        }

        override fun onQueryTextChange(value: String): Boolean {
            closeButton.visibility = if (value.isNotEmpty()) View.VISIBLE else View.GONE
            return true
        }
    }
}
