/*
 * Browses one enterprise's department tree through an OrgTreeFragment, and in select mode lets the
 * user pick users whose ids are returned to the caller. The intent chooses the enterprise and the
 * starting department (0 for the home page). In select mode it also supplies the preselected ids,
 * fixed ids, confirm label, title and selection limit. Picks made in the tree or in the
 * SearchMoreFragment search panel appear as removable chips in a horizontal bar, and the confirm
 * button counts them. Leaving returns the selection under "SELECTED_GIDS", with RESULT_OK when
 * confirmed and RESULT_CANCELED otherwise.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.search.Match;
import im.xinda.youdu.datastructure.search.UserMatch;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.item.UiSimpleUserInfo;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.adapter.TextListAdapter;
import im.xinda.youdu.ui.fragment.OrgTreeFragment;
import im.xinda.youdu.ui.fragment.SearchMoreFragment;
import im.xinda.youdu.ui.helper.SelectHelper;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.CustomHorizontalScrollView;
import im.xinda.youdu.ui.widget.DeptPopup;
import im.xinda.youdu.ui.widget.RefreshCallback;
import im.xinda.youdu.ui.widget.YDRefreshLayout;
import im.xinda.youdu.utils.ActivityStack;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.CommonUiUtils;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;

import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DeptActivity extends BaseActivity implements SelectHelper {

    /**
     * Created in initData. setupSelectMode and every callback that forwards to it rely on it
     * existing by then.
     */
    OrgTreeFragment deptFragment;

    ImageView arrowImage;
    DeptPopup deptPopup;
    LinearLayout switchMenuLayout;
    TextListAdapter deptAdapter;
    TextView currentDeptText;

    long deptId = 0; // 0 means home page
    private int entId = 0;

    private int maxSelect = 80;
    private String confirmText;
    private String title = "";
    /**
     * Set from the "selected" extra. The select-only fields below are read from the intent only
     * when this is true, so in browse mode they keep their defaults or stay null.
     */
    private boolean selectMode = false;
    /**
     * When true, the fixed ids are appended to the selection handed back to the caller.
     */
    private boolean backFixedIds;

    /**
     * Ids chosen so far. It is replaced by the list a child screen returns under request code 1.
     */
    private ArrayList<Long> selectedIds;
    /**
     * Ids treated as fixed; getItemType checks them before the selected list.
     */
    private ArrayList<Long> fixedIds;

    private CustomHorizontalScrollView selectScrollView;
    private ColorGradButton confirmButton;
    private LinearLayout bottomLayout;

    private FrameLayout searchFrameLayout;
    private SearchMoreFragment searchMoreFragment;

    /**
     * Handler for the pull-to-refresh currently running; onExpandTree ends it when the department
     * load reports back.
     */
    private RefreshCallback refreshHandler = null;
    /**
     * Kept so the back key can collapse an expanded search instead of leaving.
     */
    private MenuItem searchMenuItem = null;

    /**
     * Current arrow angle, alternating between 0 and 180.
     */
    int arrowRotation = 0;

    /**
     * These SelectHelper entry points, used by the search panel, cast to Match, so any other
     * object type fails with a ClassCastException.
     */
    @NotNull
    @Override
    public Type getSelectType(Object o) {
        return getItemType((Match) o);
    }

    @Override
    public boolean deselectItem(Object o) {
        return tryDeselectItem((Match) o);
    }

    @Override
    public boolean selectItem(Object o) {
        return trySelectItem((Match) o);
    }

    @Override
    public boolean handleIntent(Intent intent) {
        selectMode = intent.getBooleanExtra("selected", false);
        if (selectMode) {
            selectedIds = (ArrayList<Long>) intent.getSerializableExtra("selectedIds");
            fixedIds = (ArrayList<Long>) intent.getSerializableExtra("fixedIds");
            confirmText = intent.getStringExtra("confirmText");
            // An empty or missing label falls back to the determine string; the title falls back
            // the same way to the org string.
            confirmText = StringUtils.isEmpty(confirmText) ? ResourceUtils.getString(R.string.determine) : confirmText;
            title = intent.getStringExtra("title");
            title = StringUtils.isEmpty(title) ? ResourceUtils.getString(R.string.org) : title;
            maxSelect = intent.getIntExtra("maxSelect", 80);
            backFixedIds = intent.getBooleanExtra("backFixedIds", false);
        }

        // Read in both modes. Defaults of 0 are used when the caller omits them, and deptId 0
        // starts on the home page.
        entId = intent.getIntExtra("kEntId", 0);
        deptId = intent.getLongExtra("kDeptId", 0);
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dept_layout;
    }

    @Override
    public void applyOptions(ToolbarConfig options) {
        options.showToolbar = true;
        options.title = title;
        options.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        arrowImage = findViewById(R.id.ivArrow);
        switchMenuLayout = (LinearLayout) findViewById(R.id.switchMenu);
        currentDeptText = findViewById(R.id.tvCurrentDept);
        selectScrollView = (CustomHorizontalScrollView) findViewById(R.id.user_select_scrollview);
        confirmButton = (ColorGradButton) findViewById(R.id.user_select_button);
        bottomLayout = (LinearLayout) findViewById(R.id.user_select_bottom_ll);
        searchFrameLayout = (FrameLayout) findViewById(R.id.dept_search_fl);
    }

    @Override
    public void initData() {
        toolbar.setContentInsetsAbsolute(0, 0);

        deptFragment = new OrgTreeFragment();

        Bundle bundle = new Bundle();
        // The fragment opens the same enterprise and department as the activity; its arguments are
        // set before it is added.
        bundle.putInt("kEntId", entId);
        bundle.putLong("kDeptId", deptId);

        deptFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().add(R.id.yd_refresh_content_fl, deptFragment).commit();

        YDRefreshLayout refreshLayout = (YDRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshBeginListener(handler -> {
            //进入下拉到刷新状态时回调此方法，handler用于下拉刷新结束时执行handler.onRefreshDone()
            refreshHandler = handler;
            // Passing true requests a fresh load. Completion arrives through the
            // kExpandUIDepartmentInfoSuccess notification handled by onExpandTree, which calls
            // onRefreshDone on the stored handler.
            AppContext.instance.getModelManager().getUserModel().loadDept(entId, deptId, true);
        });

        // Pull-down is allowed only once the fragment's list exists and cannot scroll further up,
        // so the gesture does not fight normal scrolling.
        refreshLayout.setCheckCanPullDownListener(() -> deptFragment != null && deptFragment.getRecyclerView() != null && PtrDefaultHandler.checkContentCanBePulledDown(null, deptFragment.getRecyclerView(), null));

        deptAdapter = new TextListAdapter(this, null);
        deptAdapter.setListener(itemPosition -> {
            deptPopup.dismiss();
            // The adapter reports the tapped position as a string, which indexes the department
            // list loaded by loadCurrentDept.
            int pos = Integer.parseInt(itemPosition);
            UiDepartmentInfo info = deptAdapter.getItems().get(pos);
            long departmentId = info.getDeptId();
            // Picking the department already shown changes nothing; otherwise the tree and the
            // header label switch to the chosen department.
            if (departmentId != deptId) {
                deptId = departmentId;
                deptFragment.selectDept(entId, departmentId);
                currentDeptText.setText(info.getName());
            }
        });

        // Must come after deptFragment is created above, because setupSelectMode passes the
        // selection to it.
        if (selectMode)
            setupSelectMode();

        loadCurrentDept();
    }

    private void setupSelectMode() {
        // The fragment gets the preselected ids, fixed ids and limit so it can mark them and apply
        // maxSelect.
        deptFragment.setSelection(selectedIds, fixedIds, maxSelect);
        bottomLayout.setVisibility(View.VISIBLE);
        selectScrollView.setOnRemoveAllListener(new CustomHorizontalScrollView.OnItemActionListener() {
            @Override
            public void onDeleteClick() {
                // Chip actions go to the tree first, then the search list is redrawn so both show
                // the same state, and the button count is refreshed.
                deptFragment.onDeleteClick();
                if (searchMoreFragment != null)
                    searchMoreFragment.notifyAdapter();
                updateConfirmButton();
            }

            @Override
            public void onItemClick(Object item) {
                deptFragment.onItemClick(item);
                if (searchMoreFragment != null)
                    searchMoreFragment.notifyAdapter();
                updateConfirmButton();
            }
        });
        updateConfirmButton();
        confirmButton.setOnClickListener(v -> {
            // updateConfirmButton also disables the button at zero; this check keeps an empty
            // selection from being confirmed.
            if (selectScrollView.getSelectCount() != 0)
                confirmSelection();
        });
        loadSelectedItems();
    }

    private void loadSelectedItems() {
        // The callback ignores its result, so each chip uses the name getUserInfo returns right
        // away.
        ResultCallback<UserInfo> callback = userInfo -> {
        };
        List<UiSimpleUserInfo> list = new ArrayList<>();
        // Rebuilds one chip per selected id in list order, then updates the scroll position and
        // the button once at the end.
        for (long id : selectedIds) {
            String displayName = MessageUtils.getDisplayName(AppContext.instance.getModelManager().getUserModel().getUser(id, callback));
            UiSimpleUserInfo item = new UiSimpleUserInfo();
            item.setUserId(id);
            item.setDisplayName(displayName);
            list.add(item);
        }
        addSelectedItems(list);
    }

    @Override
    public void loadData() {
        switchMenuLayout.setOnClickListener(v -> {
            // The department switch popup is only offered away from the home page, where the
            // dropdown arrow is visible.
            if (deptId != 0)
                openScanShortcut();
        });
    }

    @NotificationHandler(name = "BaseActivity.CLOSE_ACTIVITY")
    private void closeActivity(String className) {
        // Only the instance whose class tag equals the posted name reacts. It leaves through
        // cancelSelection, so select mode still returns the current ids.
        if (getClassTag().equals(className)) {
            cancelSelection();
        }
    }

    @NotificationHandler(name = "DeptActivity.TO_HOME")
    private void onToHome() {
        // Posted from the dept_to_home menu item. Every open instance not on the home page leaves,
        // and one on the home page stays.
        if (deptId != 0) {
            cancelSelection();
        }
    }

    private void loadCurrentDept() {
        // The home page has no department list, so the header shows the title and the arrow stays
        // hidden.
        if (deptId == 0) {
            currentDeptText.setText(title);
            arrowImage.setVisibility(View.GONE);

        } else {
            AppContext.instance.getModelManager().getUserModel().loadSiblingDepts(entId, deptId, deptUsers -> {
                // deptId is checked again inside the callback because it may have changed while
                // the load was running.
                if (deptId != 0) {
                    deptAdapter.setItems(deptUsers);
                    deptAdapter.notifyDataSetChanged();
                    for (UiDepartmentInfo info : deptUsers) {
                        // Sets the header to the entry whose id matches the current department. If
                        // none matches, the header keeps its previous text.
                        if (info.getDeptId() == deptId)
                            currentDeptText.setText(info.getName());
                    }
                }
                arrowImage.setVisibility(deptId == 0 ? View.GONE : View.VISIBLE);
            });
        }
    }

    public void selectSessionTab() {
        // Rotates the arrow half a turn from its current angle. At 0 it animates 0 to 180 and
        // stores 180; the next call animates 180 to 360 and stores 0.
        RotateAnimation rotateAnimation = new RotateAnimation(arrowRotation, arrowRotation + 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        arrowRotation = (arrowRotation + 180) % 360;
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(250);
        rotateAnimation.setFillEnabled(true);
        // Fill-after keeps the arrow at its end angle, since the animation does not change the
        // view's own rotation.
        rotateAnimation.setFillAfter(true);
        arrowImage.startAnimation(rotateAnimation);
    }

    public void openScanShortcut() {
        if (deptPopup == null) {
            // Created once. Its dismiss callback flips the arrow back, pairing with the flip done
            // when the popup is shown.
            deptPopup = new DeptPopup(this, deptAdapter, () -> selectSessionTab());
        }
        deptPopup.show(toolbar);
        selectSessionTab();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_CANCELED || resultCode == RESULT_OK) {
                    // Request 1 returns the child's selection under "SELECTED_GIDS" for both
                    // cancel and OK, and that list replaces selectedIds.
                    ArrayList<Long> gids = selectedIds = (ArrayList<Long>) data.getSerializableExtra("SELECTED_GIDS");
                    if (resultCode == RESULT_CANCELED) {
                        // On cancel the chips are cleared and rebuilt from the returned ids, and
                        // the tree gets the same selection so both agree again.
                        selectScrollView.reset();
                        loadSelectedItems();
                        deptFragment.setSelection(gids, fixedIds, maxSelect);
                    } else {
                        // On OK the child's selection is passed straight back to this screen's
                        // caller.
                        confirmSelection();
                    }
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    // Request 3 with OK closes this screen without a window animation.
                    getWindow().setWindowAnimations(R.anim.none_animation);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                cancelSelection();
                break;
            case R.id.dept_to_home:
                NotificationCenter.post("DeptActivity.TO_HOME");
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
                return true;
            }
            // Back first collapses an open search. Otherwise it leaves through cancelSelection so
            // select mode still sets its result, and the event still goes to super.
            cancelSelection();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void cancelSelection() {
        // Outside select mode no result is set, so the caller gets RESULT_CANCELED with no data.
        if (selectMode) {
            Intent intent = new Intent();
            // The returned list is selectedIds itself, with the fixed ids appended in place rather
            // than to a copy.
            if (backFixedIds)
                selectedIds.addAll(fixedIds);
            intent.putExtra("SELECTED_GIDS", selectedIds);
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

    public void confirmSelection() {
        // Unlike cancelSelection, this sets RESULT_OK in every mode.
        Intent intent = new Intent();
        if (backFixedIds)
            selectedIds.addAll(fixedIds);
        intent.putExtra("SELECTED_GIDS", selectedIds);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void addSelectedItem(UiSimpleUserInfo info) {
        selectScrollView.addItem(info.getUserId(), info.getDisplayName());
        // Scrolls to the end so the newly added chip is visible.
        selectScrollView.scrollToEnd();
        updateConfirmButton();
    }

    public void addSelectedItems(List<UiSimpleUserInfo> info) {
        for (UiSimpleUserInfo user : info) {
            selectScrollView.addItem(user.getUserId(), user.getDisplayName());
        }
        selectScrollView.scrollToEnd();
        updateConfirmButton();
    }

    public void removeSelectedId(long id) {
        selectScrollView.removeItem(id);
        updateConfirmButton();
    }

    private void updateConfirmButton() {
        // The button is enabled only with at least one pick. For example, confirmText "Done" with
        // 3 chips gives "Done(3)", and with none just "Done".
        confirmButton.setEnabled(selectScrollView.getSelectCount() > 0);
        if (selectScrollView.getSelectCount() > 0)
            confirmButton.setText(confirmText + "(" + selectScrollView.getSelectCount() + ")");
        else
            confirmButton.setText(confirmText);
    }

    private boolean isActivityAlive() {
        // Alive means not finishing and still registered in ActivityStack; session results that
        // arrive otherwise are ignored.
        return !isFinishing() && ActivityStack.getInstance().contains(DeptActivity.class);
    }

    @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
    private void onCreateMultipleSessionSuccess(int errcode, Session session) {
        if (!isActivityAlive())
            return;
        // Errcode 0 with a session opens the chat, then closes this screen through the
        // BaseActivity.CLOSE_ACTIVITY notification handled by closeActivity.
        if (errcode == 0 && session != null) {
            ActivityLauncher.openChatSession(this, session.getSessionId());
            NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", MessageUtils.getSimpleClassName(DeptActivity.class));
        } else {
            // Any other outcome keeps the screen open and shows the group-creation message for
            // that errcode.
            showHintView(AppCommonUtils.getGroupCreateErrorMessage(errcode), false);
        }
    }

    @NotificationHandler(name = "CREATE_SINGLE_SESSION_SUCCESS")
    private void onCreateSingleSessionSuccess(boolean success, Session session) {
        // Maps the single-session result onto the same path: success becomes errcode 0 and failure
        // errcode 1.
        onCreateMultipleSessionSuccess(success ? 0 : 1, session);
    }

    /**
     * The deptId parameter is the expanded department from the notification. It shadows the field,
     * which this handler does not change.
     */
    @NotificationHandler(name = "kExpandUIDepartmentInfoSuccess")
    private void onExpandTree(int deptId, UiDepartmentInfo departments, boolean isSuccess) {
        if (refreshHandler != null) {
            refreshHandler.onRefreshDone(isSuccess);
        }
        if (deptFragment != null)
            deptFragment.updateDepartment(deptId, departments);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_dept, menu);
        // The second menu item is hidden on the home page.
        if (deptId == 0)
            menu.getItem(1).setVisible(false);

        // initial search view
        searchMenuItem = menu.findItem(R.id.menu_user_search);
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // The search view starts expanded inside the action view, and the focus listener below
        // hides the keyboard when the query field loses focus.
        searchView.setIconified(false);
        CommonUiUtils.instance.styleSearchView(this, searchView);
        AutoCompleteTextView mTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        mTextView.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                AppCommonUtils.hideSoftInput(this, v);
            }
        });
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding the search shows the search panel over the tree. Collapsing only hides
                // it, keeping the fragment for the next search.
                showSearchFragment();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchFrameLayout.setVisibility(View.GONE);
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus, which hides the keyboard through the focus
                // listener; searching already runs on every text change.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onSearchQuery(newText);
                return true;
            }
        });

        searchView.clearFocus();
        return super.onCreateOptionsMenu(menu);
    }

    private void onSearchQuery(String query) {
        if (selectMode) {
            // In select mode the search results use this activity as their SelectHelper, so picks
            // there go through trySelectItem and the tree's selection.
            searchMoreFragment.setSelectHelper(true, this);
        }
        searchMoreFragment.search(query);
    }

    private void showSearchFragment() {
        if (searchMoreFragment == null) {
            // Reuses a fragment already registered under the tag, as after the activity is
            // recreated, before creating a new one.
            Fragment f = getSupportFragmentManager().findFragmentByTag("DeptActivity-SearchMoreFragment");
            if (f != null && f instanceof SearchMoreFragment) {
                searchMoreFragment = (SearchMoreFragment) f;
            }
            if (searchMoreFragment == null) {
                searchMoreFragment = new SearchMoreFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.dept_search_fl, searchMoreFragment, "DeptActivity-SearchMoreFragment").commit();
                // Arguments are set right after commit is called, but commit runs later, so they
                // are in place when the fragment attaches.
                Bundle bundle = new Bundle();
                bundle.putString("searchType", "1.result_contacts");
                searchMoreFragment.setArguments(bundle);
            }
        }
        searchFrameLayout.setVisibility(View.VISIBLE);
    }

    public boolean trySelectItem(Match match) {
        // Non-user matches report true without changing anything.
        if (!(match instanceof UserMatch))
            return true;
        UserInfo user = ((UserMatch) match).getUser();
        UiSimpleUserInfo userInfo = new UiSimpleUserInfo();
        userInfo.setUserId(user.getGid());
        userInfo.setDisplayName(MessageUtils.getDisplayName(user));
        // The result comes from the tree fragment, which holds the selection and the limit passed
        // in setupSelectMode.
        return deptFragment.selectUser(userInfo);
    }

    public boolean tryDeselectItem(Match match) {
        if (!(match instanceof UserMatch))
            return true;
        long gid = ((UserMatch) match).getUserId();
        return deptFragment.deselectUser(gid);
    }

    @NotNull
    public Type getItemType(Match match) {
        if (!(match instanceof UserMatch))
            return Type.No;
        long gid = ((UserMatch) match).getUserId();
        // Fixed wins over selected, so an id in both lists reports Fix and an id in neither
        // reports No.
        return fixedIds.contains(gid) ? Type.Fix : selectedIds.contains(gid) ? Type.Selected : Type.No;
    }
}
