/*
 * An Android screen that lets the user pick contacts and then either starts a chat with them or
 * hands the picked gids back to the caller, depending on the integer "type" extra read in
 * handleIntent. Picks come from three places: the hot-user list in the recycler view, the search
 * fragment through the SelectHelper methods, and the organization and favorite-department pickers
 * started for a result. Each path goes through addSelection or removeSelection, which keep
 * selectedGids, the chip strip in selectScrollView and the confirm button label in step. fixGids
 * holds members that are always included and can't be toggled. Session creation is asynchronous:
 * createSession asks the session model, and two notification handlers finish the screen once a
 * session id comes back.
 */
package im.xinda.youdu.ui.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import im.xinda.youdu.app.AppContext
import im.xinda.youdu.datastructure.search.Match
import im.xinda.youdu.datastructure.search.UserMatch
import im.xinda.youdu.datastructure.tables.Session
import im.xinda.youdu.datastructure.tables.UserInfo
import im.xinda.youdu.fjnx.R
import im.xinda.youdu.item.UiSimpleUserInfo
import im.xinda.youdu.lib.notification.NotificationHandler
import im.xinda.youdu.model.LoginServerSetting
import im.xinda.youdu.model.SettingsModel
import im.xinda.youdu.model.MessageUtils
import im.xinda.youdu.ui.navigation.ActivityLauncher
import im.xinda.youdu.ui.adapter.ContactsAdapter
import im.xinda.youdu.ui.adapter.OnStringSelectListener
import im.xinda.youdu.ui.adapter.SelectableUserAdapter
import im.xinda.youdu.ui.adapter.base.GroupHelper
import im.xinda.youdu.ui.adapter.base.ItemList
import im.xinda.youdu.ui.decoration.DividerItemDecoration
import im.xinda.youdu.ui.fragment.SearchMoreFragment
import im.xinda.youdu.ui.helper.SelectHelper
import im.xinda.youdu.ui.widget.ColorGradButton
import im.xinda.youdu.ui.widget.CustomHorizontalScrollView
import im.xinda.youdu.utils.AppCommonUtils
import im.xinda.youdu.utils.CommonUiUtils
import im.xinda.youdu.utils.ResourceUtils
import im.xinda.youdu.utils.ResultCallback
import java.util.ArrayList

class SessionCreatorActivity : BaseActivity(), View.OnClickListener, SelectHelper<Match> {

  /**
   * Mode from the "type" extra: 2 hides the session-group entry, 0 and 3 create a session on
   * confirm, and 1 and 2 return SELECTED_GIDS instead; 1 also forwards a picked session group
   * unchanged.
   */
  private var type: Int = 0
  private var title: String? = null
  /**
   * Upper bound on fixed plus selected members, read from AppCommonUtils and passed on to both
   * picker activities.
   */
  private var maxCount: Int = 0

  override fun handleIntent(intent: Intent): Boolean {
    this.type = intent.getIntExtra("type", 0)
    this.title = intent.getStringExtra("title")

    // The local fixGids shadows the field; the field always starts with the gid from
    // SettingsModel, which therefore counts toward maxCount, and then takes the caller's FIX_GIDS
    // when that extra is present.
    @Suppress("UNCHECKED_CAST")
    val fixGids = this.intent.getSerializableExtra("FIX_GIDS") as ArrayList<Long>?

    this.fixGids.add(SettingsModel.getGid())
    if (fixGids != null) {
      this.fixGids.addAll(fixGids)
    }

    maxCount = AppCommonUtils.getMaxMemberCount()
    return false
  }

  override fun getLayoutId(): Int = R.layout.activity_session_creator
  override fun applySettings(setting: ToolbarConfig) {
    setting.hasToolbar = true
    setting.title = title ?: ResourceUtils.getString(R.string.start_conversation)
    setting.navigationIcon = NavigationIcon.CLOSE
  }

  private lateinit var recyclerView: RecyclerView
  private lateinit var selectButton: ColorGradButton
  private lateinit var selectScrollView: CustomHorizontalScrollView
  private lateinit var headerView: View

  private lateinit var searchFl: FrameLayout

  private var selectedGids = ArrayList<Long>()
  private var fixGids = ArrayList<Long>()

  private lateinit var userAdapter: SelectableUserAdapter
  private var listAdapter: ContactsAdapter? = null

  override fun initViews() {
    recyclerView = findViewById(R.id.session_creator_recyclerView)
    selectButton = findViewById(R.id.session_creator_button)
    selectScrollView = findViewById(R.id.session_creator_scrollview)
    searchFl = findViewById(R.id.session_creator_search_fl)

    headerView = LayoutInflater.from(this).inflate(R.layout.create_session_header, null)
    headerView.findViewById<View>(R.id.organization_ll).setOnClickListener(this)
    headerView.findViewById<View>(R.id.favorite_department_ll).setOnClickListener(this)

    // For type 2 the all-session-groups row and its divider are hidden and get no click listener,
    // so request code 3 is never started in that mode.
    if (type == 2) {
      headerView.findViewById<View>(R.id.all_session_group_ll).visibility = View.GONE
      headerView.findViewById<View>(R.id.dividerGroup).visibility = View.GONE
    } else {
      headerView.findViewById<View>(R.id.all_session_group_ll).setOnClickListener(this)
    }
  }

  override fun initData() {
    userAdapter = SelectableUserAdapter(this, null).apply {
      isHighlighted = true
      enableCheck(fixGids, this@SessionCreatorActivity.selectedGids)
      listener = object : OnStringSelectListener {
        override fun onSelected(key: String) {
          val gid = java.lang.Long.parseLong(key)
          // state 1 deselects the user, state 2 is left untouched
          val state = userAdapter.getCheckState(gid)
          if (state != 2) {
            if (state == 1) {
              removeSelection(gid)
            } else {
              // Any other state adds the user, but only if the adapter still holds an item for
              // that gid; a missing item ends the callback with nothing changed.
              val item = userAdapter.findItem(gid)
                ?: return
              addSelection(item)
            }
            // The outer ContactsAdapter is refreshed because it is the adapter attached to the
            // recycler view, and userAdapter's rows are shown through it.
            listAdapter?.notifyDataSetChanged()
            updateSelectButton()
          }
        }
      }
    }
    // One group only: its header is the organization/favorite/session-group row view and its body
    // is userAdapter, with no top or bottom spacing.
    val groupList = listOf(ItemList()
        .setGroupHelper(object : GroupHelper() {
          override val headerView: View?
            get() {
            return this@SessionCreatorActivity.headerView
          }

          @Suppress("UNCHECKED_CAST")
          override val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>?
            get() {
            return userAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
          }
        })
        .setTopHeight(0)
        .setBottomHeight(0))

    listAdapter = ContactsAdapter(this, groupList)

    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.addItemDecoration(DividerItemDecoration(this))
    recyclerView.adapter = listAdapter
    selectButton.setOnClickListener(this)

    // Chip strip callbacks: tapping a chip or clearing all updates selectedGids and the open
    // search results, then the button label.
    selectScrollView.setOnRemoveAllListener(object : CustomHorizontalScrollView.OnItemActionListener {
      override fun onItemClick(gid: Any?) {
        removeSelectedItem(gid)
        // searchMoreFragment stays null until search is first expanded, hence the safe call.
        searchMoreFragment?.notifyAdapter()
        updateSelectButton()
      }

      override fun onDeleteClick() {
        clearSelection()
        searchMoreFragment?.notifyAdapter()
        updateSelectButton()
      }
    })
  }

  override fun playEnterAnimation() {
    AppContext.instance.getModelManager().hotListModel.release()
    // Slides in from the bottom; finish plays the matching slide-out unless resultDelivered is
    // set.
    overridePendingTransition(R.anim.in_from_bottom, R.anim.none_animation)
  }

  private fun showSelectedItems(selectedItems: List<UiSimpleUserInfo>) {
    for (userInfo in selectedItems) {
      selectScrollView.addItem(userInfo.gid, userInfo.displayName)
    }
    selectScrollView.scrollToEnd()
    updateSelectButton()
  }

  /**
   * Rebuilds the chips for every gid in selectedGids. The callback is EmptyUserInfoCallback, so
   * each name comes only from the value getUser returns right away.
   */
  private fun loadSelectedItems() {
    val selectedItems = ArrayList<UiSimpleUserInfo>()
    for (gid in selectedGids) {
      val name = MessageUtils.getDisplayName(AppContext.instance.getModelManager().orgModel.getUser(gid, EmptyUserInfoCallback))
      val item = UiSimpleUserInfo().apply {
        this.gid = gid
        displayName = name
      }
      selectedItems.add(item)
    }

    showSelectedItems(selectedItems)
  }

  @NotificationHandler(name = "kHOTLISTNOTIFICATION")
  private fun onHotUserList(userList: List<UiSimpleUserInfo>) {
    // The hot user list delivered by the notification replaces the adapter's rows.
    userAdapter.setItems(userList)
    listAdapter?.notifyDataSetChanged()
  }

  private object EmptyUserInfoCallback : ResultCallback<UserInfo> {
    override fun onResult(info: UserInfo) {}
  }

  override fun onClick(v: View) {
    // Each picker gets its own request code (1 organization, 2 favorite departments, 3 session
    // groups), which onActivityResult uses to tell results apart.
    when (v.id) {
      R.id.organization_ll -> {
        ActivityLauncher.openOrganizationSelector(this, selectedGids, fixGids, this.title ?: "", maxCount, 1)
      }

      R.id.favorite_department_ll -> {
        ActivityLauncher.openFavoriteDepartmentSelector(this, selectedGids, fixGids, maxCount, 2)
      }

      R.id.all_session_group_ll -> {
        ActivityLauncher.openAllSessionGroups(this, 3)
      }

      // Types 0 and 3 build a session here; every other type returns the selection to the caller.
      R.id.session_creator_button -> {
        if (canCreateSession()) {
          createSession()
        } else {
          confirmSelection()
        }
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // A null data intent ends handling for every request code, so a picker that closes without
    // data leaves the current selection as it is.
    if (data == null) return

    // A picked session group: type 1 forwards the picker's intent as its own result, and other
    // types finish through finishWithSession with the "sessionId" extra.
    if (resultCode == RESULT_OK && requestCode == 3) {
      if (type == 1) {
        setResult(RESULT_OK, data)
        resultDelivered = true
        finish()
      } else {
        finishWithSession(data.getStringExtra("sessionId"))
      }
    }

    // For the two pickers, selectedGids is replaced by the returned list whatever the resultCode.
    // The adapter is handed the new list because the field no longer points at the one given in
    // enableCheck. Only RESULT_OK also presses confirm, so confirming in the picker confirms here
    // too.
    if (requestCode == 1 || requestCode == 2) {
      @Suppress("UNCHECKED_CAST")
      selectedGids = data.getSerializableExtra("SELECTED_GIDS") as ArrayList<Long>

      userAdapter.setSelectedGids(selectedGids)
      listAdapter?.notifyDataSetChanged()

      // Chips are cleared before reloading so the rebuilt strip holds no duplicates.
      selectScrollView.reset()
      loadSelectedItems()

      if (resultCode == RESULT_OK) {
        selectButton.performClick()
      }
    }
  }

  private fun canCreateSession(): Boolean {
    return type == 0 || type == 3
  }

  private fun updateSelectButton() {
    // Label follows the chip count: 3 chips give the enabled "determine" text followed by "(3)",
    // and 0 chips give the plain text with the button disabled.
    if (selectScrollView.selectCount > 0) {
      selectButton.isEnabled = true
      selectButton.text = "${ResourceUtils.getString(R.string.determine)}(${selectScrollView.selectCount})"
    } else {
      selectButton.isEnabled = false
      selectButton.text = ResourceUtils.getString(R.string.determine)
    }
  }

  /**
   * Set only on the type 1 result paths and when a chat is opened; finish skips the slide-out
   * animation when it is true.
   */
  private var resultDelivered: Boolean = false

  /**
   * Returns selectedGids only; fixGids are not part of the result.
   */
  private fun confirmSelection() {
    val data = Intent()
    data.putExtra("SELECTED_GIDS", selectedGids)
    setResult(RESULT_OK, data)

    if (type == 1) {
      resultDelivered = true
    }
    finish()
  }

  private fun createSession() {
    // Recipients are fixGids then selectedGids, minus one entry equal to
    // LoginServerSetting.getGid(). For example, fixGids [5, 7], selected [9] and login gid 5 give
    // [7, 9]. The outcome arrives through the CREATE_SINGLE/MULTIPLE notification handlers.
    val recipients = ArrayList<Long>(fixGids.size + selectedGids.size)
    recipients.addAll(fixGids)
    recipients.addAll(selectedGids)
    recipients.remove(LoginServerSetting.getGid())

    AppContext.instance.getModelManager().sessionModel.createSession(recipients)
  }

  /**
   * Called with the chip's gid as Any and parsed through toString, so "42" and 42L both give 42.
   */
  fun removeSelectedItem(gid: Any?) {
    val id = java.lang.Long.parseLong(gid.toString())
    selectedGids.remove(id)
    listAdapter?.notifyDataSetChanged()
  }

  fun clearSelection() {
    selectedGids.clear()
    listAdapter?.notifyDataSetChanged()
  }

  private fun addSelection(userInfo: UiSimpleUserInfo): Boolean {
    // Remaining room counts fixed members too. With maxCount 100, 1 fixed and 99 selected, remains
    // is 0, so a toast shows "0" and nothing is added; Math.max keeps the shown number from going
    // negative.
    val remains = maxCount - selectedGids.size - fixGids.size
    if (remains <= 0) {
      showToast(ResourceUtils.getString(R.string.fs_selection_limit, "" + Math.max(0, remains)), false)
      return false
    }

    selectedGids.add(userInfo.gid)
    selectScrollView.addItem(userInfo.gid, userInfo.displayName)

    selectScrollView.scrollToEnd()
    updateSelectButton()
    return true
  }

  /**
   * Always returns true; selectedGids stays unchanged when the gid isn't in it.
   */
  private fun removeSelection(gid: Long): Boolean {
    selectedGids.remove(gid)
    selectScrollView.removeItem(gid)
    updateSelectButton()
    return true
  }

  private fun finishWithSession(sessionId: String) {
    // Type 3 returns the session id to the caller with the default exit animation; other types
    // open the chat and suppress the slide-out.
    if (type == 3) {
      val data = Intent()
      data.putExtra("sessionId", sessionId)
      setResult(RESULT_OK, data)
      finish()
    } else {
      ActivityLauncher.openSession(this, sessionId)
      resultDelivered = true
      finish()
    }
  }

  override fun onPrepareOptionsMenu(menu: Menu): Boolean {
    // Guard so the search item is inflated and wired only once; later calls return early.
    if (menu.findItem(R.id.actionSearch) != null) return super.onPrepareOptionsMenu(menu)
    menuInflater.inflate(R.menu.menu_search_button, menu)
    val menuItem = menu.findItem(R.id.actionSearch)

    val searchView = menuItem.actionView as SearchView
    searchView.isIconified = false
    CommonUiUtils.instance.styleSearchView(this, searchView)

    // hide the keyboard once the search field loses focus
    (searchView.findViewById<View>(R.id.search_src_text) as AutoCompleteTextView)
        .onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
      if (!hasFocus) {
        AppCommonUtils.hideSoftInput(this, v)
      }
    }

    // Expanding shows the fragment container; collapsing only hides it, so the fragment and its
    // results are kept.
    menuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
      override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        showSearchFragment()
        return true
      }

      override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        searchFl.visibility = View.GONE
        return true
      }
    })

    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
      override fun onQueryTextSubmit(query: String): Boolean {
        // 取消 searchView 遗留的光标
        searchView.clearFocus()
        return true
      }

      override fun onQueryTextChange(newText: String): Boolean {
        search(newText)
        return true
      }
    })

    // 取消 searchView 遗留的光标
    searchView.clearFocus()

    return super.onCreateOptionsMenu(menu)
  }

  private var searchMoreFragment: SearchMoreFragment? = null

  /**
   * The non-null assertions rely on showSearchFragment having run from the expand listener before
   * any query text changes.
   */
  private fun search(searchText: String) {
    searchMoreFragment!!.setSelectHelper(true, this)
    searchMoreFragment!!.search(searchText)
  }

  private fun showSearchFragment() {
    if (searchMoreFragment == null) {
      // Reuses a fragment already attached under the tag, such as one the fragment manager
      // restored after the activity was recreated, before creating a new one.
      val fragment = supportFragmentManager.findFragmentByTag("SessionCreator-SearchMoreFragment")
      if (fragment is SearchMoreFragment) {
        searchMoreFragment = fragment
      }

      if (searchMoreFragment == null) {
        searchMoreFragment = SearchMoreFragment()
        supportFragmentManager.beginTransaction().add(R.id.session_creator_search_fl,
            searchMoreFragment!!, "SessionCreator-SearchMoreFragment").commit()

        val bundle = Bundle()
        bundle.putString("searchType", "1.result_contacts")
        searchMoreFragment!!.arguments = bundle
      }
    }
    searchFl.visibility = View.VISIBLE
  }

  /**
   * Only UserMatch affects selection; other Match kinds report true and change nothing. For users
   * the result is addSelection's, so it is false once the limit is reached.
   */
  override fun addKeySelection(key: Match): Boolean {
    when (key) {
      is UserMatch -> {
        val user = key.user
        val userInfo = UiSimpleUserInfo().apply {
          gid = user.gid
          displayName = MessageUtils.getDisplayName(user)
        }
        return addSelection(userInfo)
      }
      else -> return true
    }
  }

  override fun deselectKey(key: Match): Boolean {
    when (key) {
      is UserMatch -> {
        val gid = key.gid
        return removeSelection(gid)
      }

      else -> return true
    }
  }

  /**
   * Fix wins over Selected: a gid in both lists reports Fix.
   */
  override fun getKeyType(key: Match): SelectHelper.Type {
    when (key) {
      is UserMatch -> {
        val gid = key.gid
        return when {
          fixGids.contains(gid) -> SelectHelper.Type.Fix
          selectedGids.contains(gid) -> SelectHelper.Type.Selected
          else -> SelectHelper.Type.No
        }
      }

      else ->  return SelectHelper.Type.No
    }
  }

  @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
  fun onCreateMultipleSessionSuccess(code: Int, sessionInfo: Session?) {
    // Ignores results that arrive after the screen has already begun finishing.
    if (isFinishing) return
    // Code 0 with a session finishes the screen; any other code is turned into a group-creation
    // error message.
    if (code == 0 && sessionInfo != null) {
      finishWithSession(sessionInfo.sessionId)
    } else {
      showToast(AppCommonUtils.getGroupCreateErrorMessage(code), false)
    }
  }

  @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
  fun onCreateSingleSessionSuccess(success: Boolean, sessionInfo: Session?) {
    if (isFinishing) return
    if (success && sessionInfo != null) {
      finishWithSession(sessionInfo.sessionId)
    } else {
      showToast(ResourceUtils.getString(R.string.failed_to_start_up_conversation), false)
    }
  }

  override fun finish() {
    super.finish()
    // The slide-out to the bottom plays only when no result or chat was delivered.
    if (!resultDelivered) {
      overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom)
    }
  }

  companion object
}
