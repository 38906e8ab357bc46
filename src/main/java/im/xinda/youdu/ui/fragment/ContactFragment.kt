/*
 * Hosts three paged lists (org tree, group list, contacts) inside a pull-to-refresh layout, with a
 * row of three tab labels and an underline that slides under them. Pulling down stores the refresh
 * callback and starts the department, org and sync reloads; the kExpandUIDepartmentInfoSuccess
 * handler later ends that refresh through the stored callback and passes the result to the org
 * tree page. Tab clicks move the pager, and the pager's callbacks update currentTab, the tab
 * colors and the underline position. The fragment registers with NotificationCenter when its view
 * is built and unregisters when the view is destroyed, and its handlers open chats or show hints
 * from session and frequent-department results.
 */
package im.xinda.youdu.ui.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import im.xinda.youdu.datastructure.tables.Session
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.UiDepartmentInfo
import im.xinda.youdu.lib.notification.NotificationCenter
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.activities.MainActivity
import im.xinda.youdu.ui.adapter.TabFragmentAdapter
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.widget.OnCheckCanPullDownListener
import im.xinda.youdu.ui.widget.OnRefreshBeginListener
import im.xinda.youdu.ui.widget.RefreshCallback
import im.xinda.youdu.ui.widget.YDRefreshLayout
import im.xinda.youdu.utils.ActivityStack
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.ResourceUtils

class ContactFragment : Fragment() {
    /**
     * Stays null until the first pull-down, so a department result that arrives before any pull
     * ends no refresh.
     */
    var refreshCallback: RefreshCallback? = null

    lateinit var pagerAdapter: TabFragmentAdapter
        private set
    lateinit var viewPager: ViewPager
        private set
    lateinit var tabLine: View
        private set
    private lateinit var tabButtons: MutableList<TextView>
    /**
     * Width of one tab in pixels, and so also the underline's width and the step for its left
     * margin.
     */
    var tabWidth: Float = 0.toFloat()
    /**
     * Changed only in onPageSelected; canPullDown uses it to choose which child's list to check.
     */
    var currentTab: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Paired with unregister in onDestroyView, so the handlers below run only while this view
        // exists.
        NotificationCenter.register(this)

        val rootView = inflater.inflate(R.layout.layout_single_ydrefresh, null)

        val refreshLayout = rootView.findViewById<YDRefreshLayout>(R.id.refresh_layout)
        val contentView = inflater.inflate(R.layout.fragment_contact, null)
        // The inflated content is placed inside the refresh layout, and rootView rather than
        // contentView is what gets returned.
        refreshLayout.setContentLayout(contentView)
        refreshLayout.setOnRefreshBeginListener(object : OnRefreshBeginListener {
            override fun onRefreshBegin(refreshCallback: RefreshCallback) {
                // Kept so onExpandTree can finish this refresh once the department data comes
                // back.
                this@ContactFragment.refreshCallback = refreshCallback
                AppContext.instance.getModelManager().orgModel.loadDept(0, 0, true)
                AppContext.instance.getModelManager().orgModel.refreshOrg()
                AppContext.instance.getModelManager().appModel.startSync()
            }
        })
        refreshLayout.setCheckCanPullDownListener(object : OnCheckCanPullDownListener {
            override fun canPullDown(): Boolean {
                var currentView: RecyclerView? = null
                // Only these three child types supply a list; for any other fragment, or none,
                // currentView stays null and pulling down is refused.
                val currentChild = pagerAdapter.findFragment(viewPager, currentTab)
                if (currentChild is OrgTreeFragment) {
                    currentView = currentChild.recyclerView
                } else if (currentChild is GroupListFragment) {
                    currentView = currentChild.recyclerView
                } else if (currentChild is ContactsFragment) {
                    currentView = currentChild.recyclerView
                }
                return if (currentView == null) {
                    false
                } else `in`.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(null, currentView, null)

            }
        })

        viewPager = contentView.findViewById(R.id.contact_fragment_pager)
        tabLine = contentView.findViewById(R.id.tab_line_view)

        tabButtons = ArrayList(0)
        tabButtons.add(contentView.findViewById(R.id.org_button))
        tabButtons.add(contentView.findViewById(R.id.ent_group_button))
        tabButtons.add(contentView.findViewById(R.id.favorite_button))

        for (tab in tabButtons) {
            tab.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The order of the ids matches both tabButtons and the children list below, so
                    // each tab opens the page with its index.
                    when (v!!.id) {
                        R.id.org_button -> setPage(0)
                        R.id.ent_group_button -> setPage(1)
                        R.id.favorite_button -> setPage(2)
                    }
                }
            })
        }

        val screenWidth = AppCommonUtils.getScreenWidth(context)
        // The screen width is divided as an integer before the conversion, so the remainder is
        // dropped: 1080 / 3 gives 360, and 1000 / 3 gives 333.
        tabWidth = (screenWidth / tabButtons.size).toFloat()

        var params = tabLine.getLayoutParams() as RelativeLayout.LayoutParams
        // Makes the underline as wide as one tab.
        params.width = Math.floor(tabWidth.toDouble()).toInt()
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                currentTab = position
                highlightTab(currentTab)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Moves the underline along with the pager scroll
                val params = tabLine.getLayoutParams() as RelativeLayout.LayoutParams
                // For example, with tabWidth 360 on page 1 scrolled 40% toward page 2, the margin
                // is 360 + 144 = 504.
                val leftMargin = (tabWidth * position + tabWidth * positionOffset).toInt()
                // Skips the relayout when the pixel position has not changed between scroll
                // frames.
                if (leftMargin != params.leftMargin) {
                    params.setMargins(leftMargin, 0, 0, 0)
                    tabLine.setLayoutParams(params)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        val children = ArrayList<Fragment>(0)
        children.add(OrgTreeFragment())
        children.add(GroupListFragment())
        children.add(ContactsFragment())
        // The order of the children fixes the page indices: 0 is the org tree, 1 the group list
        // and 2 the contacts; the handlers below look up page 0 as the org tree.
        pagerAdapter = TabFragmentAdapter(activity!!.getSupportFragmentManager(), children)
        viewPager.setAdapter(pagerAdapter)
        // There are only three pages, so a limit of 3 keeps every page's fragment alive and page 0
        // stays reachable while another tab is shown.
        viewPager.setOffscreenPageLimit(3)

        highlightTab(0)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        NotificationCenter.unregister(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_workplace, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // Search is handed to the hosting MainActivity.
            R.id.actionSearch -> (activity as MainActivity).openSearch()
            else -> {
            }
        }
        // The superclass result is returned even after search has been handled.
        return super.onOptionsItemSelected(item)
    }


    private fun setPage(page: Int) {
        viewPager.setCurrentItem(page)
    }

    /**
     * The selected tab turns logo blue and every other tab dark gray; the parameter hides the
     * field of the same name.
     */
    private fun highlightTab(currentTab: Int) {
        for (i in tabButtons.indices) {
            tabButtons.get(i).setTextColor(android.support.v4.content.ContextCompat.getColor(context!!, if (i == currentTab) R.color.logo_blue else R.color.text_dark_gary))
        }
    }

    @NotificationHandler(name = "NOTIFICATION_RACLIST_UPDATED")
    private fun onRcaListUpdated() {
        // When no fragment is found for page 0, no departments are reloaded.
        val frag = pagerAdapter.findFragment(viewPager, 0)
        val orgTreeFragment = frag as OrgTreeFragment?
        orgTreeFragment?.loadDepartments()
    }

    @NotificationHandler(name = "kExpandUIDepartmentInfoSuccess")
    private fun onExpandTree(direction: Int, uiDepartmentInfo: UiDepartmentInfo?, silent: Boolean) {
        // Ends any pending pull-to-refresh, passing silent through, before the tree is updated.
        refreshCallback?.onRefreshDone(silent)
        val frag = pagerAdapter.findFragment(viewPager, 0)
        val orgTreeFragment = frag as OrgTreeFragment?
        orgTreeFragment?.updateDepartment(direction, uiDepartmentInfo!!)
    }

    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    fun onCreateMultipleSessionSuccess(errorCode: Int, session: Session?) {
        // Results are ignored unless MainActivity is on the activity stack and this tab is the one
        // the user sees.
        if (!isVisibleToUser()) {
            return
        }

        // A chat opens only when errorCode is 0 and a session is present; any other case shows a
        // message built from errorCode.
        if (errorCode == 0 && session != null) {
            ActivityLauncher.openChatSession(activity, session!!.getSessionId())
        } else {
            (activity as BaseActivity).showHint(AppCommonUtils.getGroupCreateErrorMessage(errorCode), false)
        }
    }

    @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
    fun onCreateSingleSessionSuccess(success: Boolean, session: Session?) {
        if (!isVisibleToUser()) {
            return
        }

        if (success && session != null) {
            ActivityLauncher.openChatSession(activity, session!!.getSessionId())
        } else {
            (activity as BaseActivity).showHint(ResourceUtils.getString(R.string.failed_to_start_up_conversation) + "," + getResources().getString(R.string.server_connection_exception), false)
        }
    }

    private fun isVisibleToUser(): Boolean {
        // Both conditions must hold: MainActivity is in ActivityStack and userVisibleHint is true.
        return ActivityStack.getInstance().hasActivity(MainActivity::class.java) && userVisibleHint
    }

    @NotificationHandler(name = "ADD_FREQ_DEPT_RESULT")
    internal fun onAddFreqDepts(deptId: Long, result: Boolean) {
        // deptId is not used; only result decides which hint appears and the flag passed with it.
        if (!result) {
            (activity as BaseActivity).showHint(ResourceUtils.getString(R.string.failed_to_add_common_dept), false)
        } else {
            (activity as BaseActivity).showHint(ResourceUtils.getString(R.string.add_to_common_department_success), true)
        }
    }

    @NotificationHandler(name = "REMOVE_FREQ_DEPTS_RESULT")
    internal fun onRemFreqResult(deptId: Long, result: Boolean) {
        // This mirrors onAddFreqDepts with the messages for removal; deptId is again unused.
        if (!result) {
            (activity as BaseActivity).showHint(ResourceUtils.getString(R.string.failed_to_delete_common_dept), false)
        } else {
            (activity as BaseActivity).showHint(ResourceUtils.getString(R.string.remove_common_dept_success), true)
        }
    }
}
