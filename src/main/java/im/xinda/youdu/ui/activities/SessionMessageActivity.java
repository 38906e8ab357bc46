/*
 * Lists the message hits for one keyword within one session, and a tap opens the chat at that
 * message. The adapter is built in parseIntent around the search model's cached results, or around
 * an empty list when there are none. initData runs a fresh search only when nothing was cached.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.MessageIndex;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.adapter.SessionAdapter;
import im.xinda.youdu.ui.lib.library.PullToRefreshBase;
import im.xinda.youdu.ui.lib.library.PullToRefreshListView;
import im.xinda.youdu.ui.navigation.ActivityLauncher;

import java.util.ArrayList;
import java.util.List;

public class SessionMessageActivity extends BaseActivity{

    private PullToRefreshListView listView;
    private String key;
    private String sessionId;
    SessionAdapter messageAdapter;
    private List<MessageIndex> cachedMessages;

    @Override
    public boolean parseIntent(Intent intent) {
        key = intent.getStringExtra("key");
        sessionId = intent.getStringExtra("sessionId");
        // If either extra is empty, parsing ends early with true before the adapter is created.
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(sessionId)) return true;
        cachedMessages = AppContext.instance.getModelManager().getSearchModel().getCachedMessages(key,sessionId);
        messageAdapter = new SessionAdapter(this,cachedMessages == null ? new ArrayList<MessageIndex>() : cachedMessages);
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.search;
    }

    @Override
    public void configureToolbar(ToolbarConfig config) {
        config.showToolbar = true;
        config.title = MessageUtils.getSessionNameById(sessionId);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViews() {
        listView = (PullToRefreshListView) findViewById(R.id.listView);
    }

    @Override
    public void setupViews() {
        // Pull-to-refresh is switched off; the widget only hosts the list.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.getLoadingLayoutProxy().setLoadingDrawable(null);
        listView.getRefreshableView().setAdapter(messageAdapter);
        // The click position is offset by one from the adapter index, so position i opens row i -
        // 1 at its message id.
        listView.getRefreshableView().setOnItemClickListener((adapterView, view, i, l) -> ActivityLauncher.openChatMessage(SessionMessageActivity.this,messageAdapter.getSession(i - 1).getSessionId(), messageAdapter.getSession(i - 1).getMsgId()));
    }


    @Override
    public void initData() {
        // A full search from offset 0 up to Integer.MAX_VALUE runs only on a cache miss; a null
        // result is shown as an empty list.
        if (cachedMessages == null) {
            AppContext.instance.getModelManager().getSearchModel().searchSessionMessages(sessionId, key, 0, Integer.MAX_VALUE, sessions -> {
                messageAdapter.setSessions(sessions == null ? new ArrayList<>() : sessions);
                messageAdapter.notifyDataSetChanged();
            });
        }
        // The cached list is used only once; later initData calls search again.
        cachedMessages = null;
    }


}
