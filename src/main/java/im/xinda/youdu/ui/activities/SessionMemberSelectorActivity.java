/*
 * Lets the user pick members of one session and returns the choice through setResult. In mode 0
 * one member is picked, optionally with an all-members header row; in mode 1 several are picked
 * and a toolbar confirm button returns them. parseIntent reads the options and any preselected
 * ids. setupViews loads the session's users on a background executor and hands the sorted list to
 * setupListView on the main thread, while the options menu adds a search view that narrows the
 * list by name. members, filteredMembers and adapter are shared by list setup, filtering and the
 * confirm button, and closeActivity pairs its exit animation with the entry animation set in
 * initData.
 */
package im.xinda.youdu.ui.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.SessionOrderItem;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.ui.adapter.PeopleAdapter;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.CommonUiUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SessionMemberSelectorActivity extends BaseActivity {

    private Context context = this;
    private ListView listView;
    private String title;
    private boolean showAll;
    private String menuName;
    private String sessionId;
    private Session session;
    /**
     * members holds every loaded member; filteredMembers is refilled by each search and then given
     * to the adapter in place of members.
     */
    private List<SessionOrderItem> members, filteredMembers;
    private PeopleAdapter adapter;
    /**
     * Integer.MAX_VALUE means the caller passed no limit; only a limited picker reads the
     * preselected ids.
     */
    private int maxSize;
    private boolean selfIncluded = false;
    private int mode;//1 enables multi-selection with a confirm button
    /**
     * Ids passed in as already chosen: the adapter gets them as disabled ids, and they count
     * toward the confirm button total. Null when no maxSize extra was given.
     */
    private ArrayList<Long> selectedIds;
    private ColorGradButton confirmButton;
    private AutoCompleteTextView searchInput;
    private LinearLayout headerView;

    private MenuItem searchMenuItem;
    /**
     * Tracks whether the search action view is open, so the back key can collapse it before
     * closing the screen.
     */
    private boolean searchExpanded;

    @Override
    public boolean parseIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        mode = intent.getIntExtra("mode", 0);
        title = intent.getStringExtra("title");
        showAll = intent.getBooleanExtra("showAll", false);
        menuName = intent.getStringExtra("menuName");
        maxSize = intent.getIntExtra("maxSize", Integer.MAX_VALUE);
        // When a limit is passed, the caller must also pass a non-null "select" list, because
        // contains is called on it directly.
        if (maxSize != Integer.MAX_VALUE) {
            selectedIds = (ArrayList<Long>) intent.getSerializableExtra("select");
            // The current user stays in the list only when already among the preselected ids;
            // otherwise setupViews skips them.
            if (selectedIds.contains(SettingsModel.getGid()))
                selfIncluded = true;
        }
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_chat_people;
    }

    @Override
    public void configureToolbar(ToolbarConfig config) {
        config.showToolbar = true;
        config.title = title;
        config.navigationIcon = NavigationIcon.CLOSE;
    }

    @Override
    public void findViews() {
        listView = (ListView) findViewById(R.id.chat_people_listview);
    }

    @Override
    public void setupViews() {
        // The session is looked up on the calling thread; the member list itself is built on the
        // global executor.
        session = AppContext.instance.getModelManager().getSessionModel().getSession(sessionId);
        members = new ArrayList<>();
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() {
                List<Long> memberIds = session.getMemberIds();
                long meGid = AppContext.instance.getModelManager().getAccountModel().getGid();
                List<UserInfo> userModels = AppContext.instance.getModelManager().getUserModel().getUsers(memberIds);
                boolean simpleMode = AppContext.instance.getModelManager().getSettingModel().isPositionHidden();
                // userModels and memberIds are read at the same index i, so the owner check relies
                // on getUsers returning users in memberIds order.
                for (int i = 0; i < userModels.size(); i++) {
                    // Deleted users are always dropped, and the current user is dropped unless
                    // selfIncluded is set.
                    if ((userModels.get(i).getGid() == meGid && !selfIncluded) ||
                            userModels.get(i).isDeleted())
                        continue;
                    SessionOrderItem member = MessageUtils.buildUserItem(userModels.get(i));
                    // Simple mode blanks the subtitle for every member.
                    if (simpleMode)
                        member.setSubtitle("");
                    // The sort key is derived from the display name and is set on every item
                    // before Collections.sort runs below.
                    member.setSortName(AppCommonUtils.toPinyinUppercase(member.getName()));
                    // An owner is marked only in org groups: the member whose id equals the
                    // session initiator.
                    if (memberIds.get(i).longValue() == session.getInitiator() && session.isOrgGroup()) {
                        member.setOwner(true);
                    } else {
                        member.setOwner(false);
                    }
                    members.add(member);
                }
                // View work is posted back to the main thread, so setupListView never runs on the
                // executor.
                TaskExecutors.mainThread().post(new Task() {
                    @Override
                    public void run() {
                        // Sorted by SessionOrderItem's own ordering before the adapter ever sees the list.
                        Collections.sort(members);
                        setupListView();
                    }
                });
            }
        });
    }

    private void setupListView() {
        // The all-members header row appears only in single-pick mode with showAll set.
        if (mode == 0 && showAll) {
            headerView = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.listview_session_member_head, null);
            headerView.findViewById(R.id.people_ll).setOnClickListener(view -> {
                Intent intent = new Intent();
                // Tapping the header returns gid 1 together with the all-members label instead of
                // a real member.
                intent.putExtra("gid", 1L);
                intent.putExtra("name", ResourceUtils.getString(R.string.all_members));
                ((Activity) context).setResult(RESULT_OK, intent);
                closeActivity();
            });
            listView.addHeaderView(headerView);
        }
        adapter = new PeopleAdapter(this, members);
        // selectedIds is null here when no limit was passed.
        adapter.setDisabledIds(selectedIds);
        adapter.setSelectMode(mode);
        adapter.setMaxSelect(maxSize);
        if (mode == 1) {
            // In multi-pick mode, every selection change refreshes the count on the confirm
            // button.
            adapter.setListener(selected -> updateConfirmButton());
        }
        listView.setAdapter(adapter);
        listView.setDividerHeight(1);
        // Touching the list hides the keyboard; returning false lets the list still scroll and
        // handle clicks.
        listView.setOnTouchListener((v, event) -> {
            AppCommonUtils.hideSoftInput(context, listView);
            return false;
        });
        // The menu may already have been built before loading finished, so the button count is
        // refreshed once here.
        if (mode == 1)
            updateConfirmButton();
        if (searchInput != null && searchInput.getText().length() > 0)
            filterMembers(searchInput.getText().toString().toLowerCase());
    }

    /**
     * Does nothing until the menu has created the button. Enables it once anything is picked here
     * and shows new picks plus preselected ids: for example, 2 picked and 3 preselected gives
     * menuName followed by "(5)". With a total of zero, only menuName is shown.
     */
    public void updateConfirmButton() {
        if (confirmButton != null) {
            int selected = adapter.getSelectedIds().size();
            confirmButton.setEnabled(selected > 0);
            int total = selected + (selectedIds != null ? selectedIds.size() : 0);
            confirmButton.setText(menuName + (total > 0 ? "(" + total + ")" : ""));
        }
    }

    @Override
    public void initData() {
        filteredMembers = new ArrayList<SessionOrderItem>();
        overridePendingTransition(R.anim.in_from_bottom, R.anim.none_animation);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Multi-pick mode inflates the menu that also carries the confirm button item.
        getMenuInflater().inflate(mode == 1 ? R.menu.menu_search_and_button : R.menu.menu_search, menu);
        searchMenuItem = menu.findItem(R.id.actionSearch);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        CommonUiUtils.instance.styleSearchView(this, searchView);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchExpanded = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchExpanded = false;
                return true;
            }
        });
        searchInput = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // This callback only takes focus off the search view; filtering happens in onQueryTextChange.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // The text is lowercased here so that filterMembers can compare it against
                // lowercased names.
                filterMembers(text.toLowerCase());
                return true;
            }
        });
        if (mode == 1) {
            View button = menu.findItem(R.id.menu_button).getActionView();
            confirmButton = (ColorGradButton) button.findViewById(R.id.toolbar_text_button);
            // The button starts disabled and without a count until updateConfirmButton sees a
            // selection.
            confirmButton.setEnabled(false);
            confirmButton.setText(menuName);
            confirmButton.setOnClickListener(view -> {
                Intent intent = new Intent();
                // Only ids picked on this screen are returned; the preselected ids are not added.
                intent.putExtra("select", new ArrayList<>(adapter.getSelectedIds()));
                ((Activity) context).setResult(RESULT_OK, intent);
                closeActivity();
            });
        }
        return true;
    }

    /**
     * Keeps members whose name contains text, ignoring case. An empty text matches everyone, so
     * clearing the search restores the full list. The header is shown only for an empty query.
     * After the first call, the adapter shows filteredMembers rather than members.
     */
    private void filterMembers(String text) {
        if (adapter == null)
            return;
        filteredMembers.clear();
        for (SessionOrderItem people : members) {
            if (people.getName().toLowerCase().contains(text))
                filteredMembers.add(people);
        }
        if (headerView != null) {
            if (text.length() == 0) {
                if (listView.getHeaderViewsCount() == 0)
                    listView.addHeaderView(headerView);
            } else {
                listView.removeHeaderView(headerView);
            }
        }
        adapter.setPeople(filteredMembers);
        adapter.notifyDataSetChanged();
    }

    @TargetApi(14)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With the search open and empty, back collapses the search; with text typed or the
            // search closed, back closes the screen.
            if (searchExpanded && searchMenuItem != null && searchInput.getText().length() == 0) {
                AppCommonUtils.hideSoftInput(context, searchInput);
                searchMenuItem.collapseActionView();
            } else {
                closeActivity();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @NotificationHandler(name = "BaseActivity.CLOSE_ACTIVITY")
    private void onClose(String simpleName) {
        // Closes only when the posted name equals this screen's class tag, as posted by
        // SessionSearchActivity for the chat screens.
        if (simpleName.equals(getClassTag())) {
            closeActivity();
        }
    }


    @NotificationHandler(name = "kExitSession")
    private void onExitSession (String sessionId){
        // Closes when the session whose members are listed is exited.
        if (this.sessionId.equals(sessionId)){
            closeActivity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                closeActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The exit slides down, matching the slide-in from the bottom started in initData.
     */
    public void closeActivity() {
        finish();
        overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom);
    }
}
