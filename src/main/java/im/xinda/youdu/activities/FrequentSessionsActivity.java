/*
 * Lists group sessions in a mode taken from the CREATESESSIONMODE intent extra, which defaults to
 * 4101 when the extra is absent. bindDataAndSetListeners sets the title and empty-view text for
 * that mode and starts the matching collection-model fetch. Every fetch reports through
 * fetchCallback to onFetchSession, which fills the adapter, records the shown ids and toggles the
 * empty view. Only mode 4101 offers adding; the session selector returns under request code 4097,
 * onActivityResult passes the chosen ids to addSessions, and the add and remove result
 * notifications refetch frequent sessions. Clicking a row either returns its sessionId or opens
 * the chat, and the screen always finishes.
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

import im.xinda.youdu.adapter.SessionSelectAdapter;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.item.SessionInfo;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.utils.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 常用群组(mode 4101)、全部群组(mode 5、1、4099)与RTX群(mode 4102)列表
 * mode为4099或1时点击返回所选sessionId, 否则打开会话
 */

public class FrequentSessionsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    SessionSelectAdapter sessionAdapter;
    View emptyView;
    /**
     * Holds 5 only until handleIntent overwrites it.
     */
    int mode = 5;
    /**
     * The ids of the sessions currently shown, rebuilt on every fetch and handed to the session
     * selector.
     */
    ArrayList<String> selectedSessionIds = new ArrayList<String>();
    /**
     * One shared callback, so all fetch paths end in onFetchSession.
     */
    ResultCallback<List<SessionInfo>> fetchCallback = new ResultCallback<List<SessionInfo>>() {

        @Override
        public void onFinished(List<SessionInfo> list) {
            onFetchSession(list);
        }
    };

    public FrequentSessionsActivity() {
        super();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared first so that modes other than 4101 end up with no add action.
        menu.clear();
                if (mode == 4101) {
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.add_session, menu);
                }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionAddSession:
                Navigator.gotoSessionSelector(this, 4097, selectedSessionIds, Integer.MAX_VALUE);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleIntent(Intent intent) {
        // A missing extra gives 4101, the frequent-groups mode, rather than the field's initial 5.
        mode = intent.getIntExtra("CREATESESSIONMODE", 4101);
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.freq_sessions;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.notificationEnabled = true;
    }

    @Override
    public void findViewIds() {
        listView = (ListView)findViewById(R.id.listView);

    }

    @Override
    public void bindDataAndSetListeners() {
        // Forces onCreateOptionsMenu to run again so the menu matches the current mode.
        supportInvalidateOptionsMenu();

        // A mode not matched here gets no title from this code and, further down, no fetch, so its
        // list stays empty.
        if (mode==4101){
            setToolbar("常用群组", NavigationIcon.BACK);
        }else if(mode==5||mode == 1){
            setToolbar("全部群组", NavigationIcon.BACK);
        }else if (mode==4099){
            setToolbar(getString(R.string.invite), NavigationIcon.BACK);
        }else if (mode==4102){
            setToolbar("RTX群", NavigationIcon.BACK);
        }
        sessionAdapter = new SessionSelectAdapter(this);
        {
                // Only mode 4101 makes the empty icon open the selector; the other modes show
                // fixed text.
                emptyView = findViewById(R.id.emptyView);
            emptyView.setVisibility(View.GONE);
            TextView textView = (TextView)emptyView.findViewById(R.id.listview_empty_tip);
            final ImageView iconView = (ImageView)emptyView.findViewById(R.id.listview_empty_ic);
            if (mode==4102){
                textView.setText("暂无RTX群");
                iconView.setImageResource(R.drawable.a1000_016);
            }else if(mode==4101){
                    textView.setText("点击此处\n添加常用群组");
                    iconView.setImageResource(R.drawable.a1000_020);
                    iconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Navigator.gotoSessionSelector(FrequentSessionsActivity.this, 4097, selectedSessionIds, Integer.MAX_VALUE);
                        }
                    });
            }else {
                textView.setText("讨论群组列表为空");
                iconView.setImageResource(R.drawable.a1000_016);
            }
            // Stays hidden until a fetch result reaches markSessionRead.
            emptyView.setVisibility(View.GONE);
        }


        listView.setAdapter(sessionAdapter);
        listView.setOnItemClickListener(this);

        if (mode==4101){
            ModelManager.getModelMgr().getCollectionModel().fetchFrequentSessions(false, fetchCallback);
        }else if(mode==5 || mode == 1 ||mode==4099){
            ModelManager.getModelMgr().getCollectionModel().fetchAllMultiSessions(false, fetchCallback);
        }else if (mode==4102) {
            ModelManager.getModelMgr().getCollectionModel().fetchRTXSession(fetchCallback);
        }

    }

    @Override
    public void setPart() {

    }

    @NotificationHandler(name = "FETCH_FREQ_SESSIONS")
    void onFetchSession(List<SessionInfo> list) {
        sessionAdapter.setSessionInfoList(list);
        // Cleared and refilled so it matches the shown list exactly; the list must not be null,
        // because it is iterated.
        selectedSessionIds.clear();
        for (SessionInfo sessionInfo:list){
            selectedSessionIds.add(sessionInfo.getSessionId());
        }
        markSessionRead();
    }

    private void markSessionRead() {
        if (sessionAdapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Modes 4099 and 1 return the picked sessionId to the caller, for example the id of row 2
        // when row 2 is tapped; other modes open the chat and return OK with no data.
        if (mode==4099||mode == 1){
            SessionInfo selectedInfo = sessionAdapter.getItem(i);
            // Window animations are turned off in both branches before the screen finishes.
            getWindow().setWindowAnimations(R.anim.none);
            Intent data = new Intent();
            data.putExtra("sessionId", selectedInfo.getSessionId());
            setResult(RESULT_OK, data);
        }
        else {
            Navigator.gotoChat(this, sessionAdapter.getItem(i).getSessionId());
            getWindow().setWindowAnimations(R.anim.none);
            setResult(RESULT_OK, null);
        }

        // The screen closes after any click, whether it returned a sessionId or opened the chat.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4097 && resultCode == RESULT_OK) {
            ArrayList<String> idList = (ArrayList<String>)data.getSerializableExtra("sessionIds");
            // The chosen ids go in one addSessions call; the visible list is refreshed only by the
            // result notifications.
            ModelManager.getModelMgr().getCollectionModel().addSessions(idList);
        }
    }

    /**
     * onAddSessions shares this notification name and forwards here with success set to true, so
     * either path refetches the frequent sessions.
     */
    @NotificationHandler(name = "ADD_FREQ_SESSION_RESULT")
    void onAddFreqSession(String sid, boolean success) {
        if (success) {
            ModelManager.getModelMgr().getCollectionModel().fetchFrequentSessions(false, fetchCallback);
        }
    }

    @NotificationHandler(name = "ADD_FREQ_SESSION_RESULT")
    void onAddSessions(boolean success) {
        onAddFreqSession(null, true);
    }

    @NotificationHandler(name = "REMOVE_FREQ_SESSION_RESULT")
    void onRemFreqSession(String sid, boolean success) {
        // Refetches so the removed session drops out of the list.
        if (success) {
            ModelManager.getModelMgr().getCollectionModel().fetchFrequentSessions(false, fetchCallback);
        }
    }

}
