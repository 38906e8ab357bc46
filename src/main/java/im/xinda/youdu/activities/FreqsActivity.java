/*
 * Shows the account's frequent contacts and keeps the list current through the collection model
 * and posted notifications. bindDataAndSetListeners creates the adapter and calls fetchUsers, and
 * onFetchUsers later hands the list to setUsers, which sorts it, feeds the adapter and switches
 * between the list and the empty view. Adding goes through the org selector under request code
 * 4097, and onActivityResult passes the picked ids to addFreqUsers, whose success notification
 * triggers another fetch. Removal starts from a long-press dialog; onRemoveUserResult then
 * rebuilds the list without that gid. freqUsers is the shared state, and it is replaced as a whole
 * rather than edited in place.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.adapter.FreqUsersAdapter;
import im.xinda.youdu.adapter.OrgDeptAdapter;
import im.xinda.youdu.dialog.ListDialog;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.item.FreqUserItem;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.utils.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FreqsActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    View emptyView;
    ImageView emptyIcon;
    private TextView emptyTip;
    /**
     * Starts as an empty list so addContact can build its exclusion list before the first fetch;
     * after that it holds whatever setUsers last received, possibly null.
     */
    private List<FreqUserItem> freqUsers;
    private int selectedPosition;
    FreqUsersAdapter adapter;

    public FreqsActivity() {
        super();
        freqUsers = new ArrayList<FreqUserItem>();
        selectedPosition = 0;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.freqs;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
            settings.notificationEnabled = true;
            settings.title = "常用联系人";
            settings.navigationIcon = NavigationIcon.BACK;
    }
    @Override
    public void findViewIds() {
        listView          = (ListView)findViewById(R.id.listView);
        emptyView           = findViewById(R.id.emptyView);
        // Stays hidden until markSessionRead has an adapter count to decide on.
        emptyView.setVisibility(View.GONE);
        emptyIcon = (ImageView) emptyView.findViewById(R.id.listview_empty_ic);
        emptyTip = (TextView) emptyView.findViewById(R.id.listview_empty_tip);
        emptyTip.setText("点击此处\n添加常用联系人");
        emptyIcon.setImageResource(R.drawable.a1000_020);
        // Tapping the empty-state icon opens the same selector as the menu action.
        emptyIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                addContact();
            }
        });
    }

    /**
     * Shows exactly one of the list and the empty view, based on the adapter count; setUsers calls
     * it after every update.
     */
    private void markSessionRead() {
        if (adapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater  = getMenuInflater();
        inflater.inflate(R.menu.add_contact, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionAddContact:
                addContact();
                break;
        }

        // The super call also runs for the handled add item, so the base class still sees every
        // selection.
        return super.onOptionsItemSelected(item);
    }

    public void addContact(){
        // the current members and the account itself are excluded from the selector
        ArrayList<Long> excludeGIds = new ArrayList<Long>(freqUsers == null ? 0 : freqUsers.size());
        if (freqUsers != null) {
            for (FreqUserItem anAnFreqUser : freqUsers) {
                excludeGIds.add(anAnFreqUser.getUserInfo().getGid());
            }
        }
        // The account's own gid is appended last; with members 10 and 20 and account 5 the
        // exclusion list is [10, 20, 5].
        excludeGIds.add(ModelManager.getModelMgr().getYdAccountInfo().getGid());

        // Request code 4097 is the one onActivityResult checks; the preselection passed is always
        // empty.
        Navigator.gotoOrgSelector(FreqsActivity.this, new ArrayList<Long>(), excludeGIds, 4097, "选择联系人", Integer.MAX_VALUE);

    }


    @Override
    public void bindDataAndSetListeners() {
        // The adapter must exist before any list arrives, since setUsers and the notification
        // handlers call it without checks.
        adapter = new FreqUsersAdapter(this, null, false);
        listView.setAdapter(adapter);

        // Nothing is shown yet; the fetched users arrive later through onFetchUsers.
        ModelManager.getModelMgr().getCollectionModel().fetchUsers();


        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> adapterView, View view, int i, long l) {
                // Only UserItem entries offer removal; other entries show no dialog, but the long
                // click is still consumed.
                selectedPosition = i;
                Object obj = adapter.getItem(selectedPosition);
                if (obj instanceof OrgDeptAdapter.UserItem) {
                    OrgDeptAdapter.UserItem old = (OrgDeptAdapter.UserItem)obj;
                    String name = OrgUtils.getOrgDisplayName(old.getUserInfo().getUserInfo());
                    List<String> items = new ArrayList<String>();
                    items.add("移除常联系人\"" + name + "\"");
                    final ListDialog dialog = new ListDialog(FreqsActivity.this, items);
                    dialog.setOnItemClickListener(new ListDialog.ItemClickListener() {
                        @Override
                        public void onItemClick(String result) {
                            // The "/out_side" result leaves the dialog open; any other result
                            // dismisses it, and only the single removal entry triggers a request.
                            if (!result.equals("/out_side")) {
                                dialog.dismiss();
                                if (items.get(0).equals(result)) {
                                    OrgDeptAdapter.UserItem userItem = ((OrgDeptAdapter.UserItem)adapter.getItem(selectedPosition));
                                    long gid = userItem.getUserInfo().getUserInfo().getGid();
                                    // Removal is asynchronous; the visible list only changes when
                                    // onRemoveUserResult reports success.
                                    ModelManager.getModelMgr().getCollectionModel().removeUsers(gid);
                                }
                            }
                        }
                    });

                    dialog.show();
                }
                return true;
            }
        });
    }

    @Override
    public void setPart() {

    }


    @NotificationHandler(name = "NOTIFICATION_SET_ORGNAME_PREFERENCE")
    void onOrgNamePreference(int i){
        // Re-applies the current list so names are rebuilt and re-sorted under the new preference.
        setUsers(freqUsers);
    }

    @NotificationHandler(name = "REMOVE_FREQ_USERS_RESULT")
    void onRemoveUserResult(long gid,boolean success){
         if (success){
             // Removes from a copy because removing from freqUsers while iterating over it would
             // throw ConcurrentModificationException; for [A(1), B(2), C(3)] and gid 2 the result
             // is [A, C].
             List<FreqUserItem> list = new ArrayList<FreqUserItem>();
             list.addAll(freqUsers);
            for (FreqUserItem userItem: freqUsers){
                if (userItem.getUserInfo().getGid() == gid){
                    list.remove(userItem);
                }
            }
             setUsers(list);
         }
    }

    @NotificationHandler(name = "ADD_FREQ_USER_RESULT")
    void onAddFreqUser(long gid,boolean success){
        if (success){

            // Refetches the whole list instead of inserting the new user locally.
            ModelManager.getModelMgr().getCollectionModel().fetchUsers();
        }
    }
    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private void onNewUserAvatarDownloaded(String gid){
        for (int i = 0; i < freqUsers.size(); i++) {
            FreqUserItem freqUserItem = freqUsers.get(i);
            // The gid arrives as a String, so each user's gid is compared as text; the first match
            // redraws once and stops.
            if (gid.equals(freqUserItem.getUserInfo().getGid()+"")){
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
    @NotificationHandler(name = "kLoginSuccNotification")
    void onRelogin(Long agrs){
            // The list is refetched after login, and the current rows are redrawn in the meantime;
            // the null check covers a login that arrives before the adapter exists.
            ModelManager.getModelMgr().getCollectionModel().fetchUsers();
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    @NotificationHandler(name = "FREQ_DATA_READY")
    public void onfreqDataReady() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @NotificationHandler(name = "FETCH_FREQ_USERS")
    private void onFetchUsers(final List<FreqUserItem> users) {
        // Shows the users at once and again when state signing finishes, so per-user state is
        // redrawn once it is available.
        ModelManager.getModelMgr().getStateModel().signUserListStateForActivity(getTag(), toGidList(users), new ResultCallback<Boolean>() {
            @Override
            public void onFinished(Boolean aBoolean) {
                setUsers(users);
            }
        });
        setUsers(users);
    }

    private List<Long> toGidList(List<FreqUserItem> users) {
        List<Long> gidList = new ArrayList<Long>();
        // A null list yields an empty gid list instead of failing.
        if (users != null) {
            for (FreqUserItem item : users) {
                gidList.add(item.getUserInfo().getGid());
            }
        }
        return gidList;
    }

    private void setUsers(List<FreqUserItem> users) {
        // Keeps the caller's list rather than a copy, and sorts it in place by FreqUserItem's
        // natural order, so the caller's list ends up sorted too; null is passed through to the
        // adapter unsorted.
        freqUsers = users;
        if (freqUsers != null) {
            Collections.sort(freqUsers);
        }
        adapter.setItems(freqUsers);
        adapter.buildWithUsers(freqUsers);
        markSessionRead();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ll_freq_sessions:
                Navigator.gotoFreqSession(FreqsActivity.this, 4101);
                break;
            case R.id.ll_freq_dept:
                Navigator.gotoFreqDepts(FreqsActivity.this);

                break;
            case R.id.ll_freq_users:
                // Toggles hidden rows in the adapter and redraws at once.
                adapter.toggleHidden();
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @NotificationHandler(name = "ADD_FREQ_USERS_RESULT")
    void onAddFreqUsers(boolean success) {
        if (success) {
            ModelManager.getModelMgr().getCollectionModel().fetchUsers();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the contact selector started by addContact is handled; a cancelled result or
        // missing data changes nothing.
        if (requestCode == 4097 && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            ArrayList<Long> idList = (ArrayList<Long>) data.getSerializableExtra("SELECTED_IDS");
            if (idList.contains(ModelManager.getModelMgr().getYdAccountInfo().getGid())) {
                idList.remove(ModelManager.getModelMgr().getYdAccountInfo().getGid());
            }

            {
                // All picked ids go in one addFreqUsers call; ADD_FREQ_USERS_RESULT then refetches
                // the list on success.
                ModelManager.getModelMgr().getCollectionModel().addFreqUsers(idList);
            }
        }
    }
}
