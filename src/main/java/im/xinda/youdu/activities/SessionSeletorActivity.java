/*
 * Lets the user pick several group sessions and returns their ids to the caller. The caller can
 * pass ids that may not be picked and a maximum count. Selection state is kept both by the adapter
 * and by the horizontal strip of picked items. Each list tap, strip removal or clear-all updates
 * both, then refreshes the confirm button from the strip's count. Confirming returns the adapter's
 * selected ids under "sessionIds" with RESULT_OK.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.adapter.SessionSelectAdapter;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.SessionInfo;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.widget.ColorGradButton;
import im.xinda.youdu.widget.CustomHorizontalScrollView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SessionSeletorActivity extends BaseActivity implements AdapterView.OnItemClickListener, CustomHorizontalScrollView.RemoveListener {
    private ListView sessionListView;
    SessionSelectAdapter sessionAdapter;
    View emptyView;
    private CustomHorizontalScrollView selectedContainer;
    ColorGradButton confirmButton;
    /**
     * May be null when the caller passes no list; onItemClick checks for that.
     */
    ArrayList<String> unSelectableIds;
    int maxSelect;

    @Override
    public boolean handleIntent(Intent intent) {
        unSelectableIds = getIntent().getStringArrayListExtra("unSelectableIds");
        // Without the extra the limit defaults to Integer.MAX_VALUE, so the count is effectively
        // unbounded.
        maxSelect = getIntent().getIntExtra("maxSelect", Integer.MAX_VALUE);
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.sessions_selector;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.showToolbar = true;
        settings.title = "";
        settings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        sessionListView = (ListView) findViewById(R.id.listView);

        confirmButton = (ColorGradButton) findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the adapter's selection into an ArrayList because the intent extra needs
                // a serializable list type.
                ArrayList<String> list = new ArrayList<String>(sessionAdapter.getSelectedSessionIds());
                Intent intent = new Intent();
                intent.putExtra("sessionIds", list);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        selectedContainer = (CustomHorizontalScrollView) findViewById(R.id.selectedContainer);
        selectedContainer.setOnRemoveAllListener(this);
    }

    private void updateConfirmButton() {
        // The count comes from the strip, for example three picked items label the button "确定(3)",
        // enabled and focused; zero disables it and drops the count.
        if (selectedContainer.getSelectCount() > 0) {
            confirmButton.setFocus(true);
            confirmButton.setEnabled(true);
            confirmButton.setText(String.format("%s(%d)", "确定", selectedContainer.getSelectCount()));
        } else {
            confirmButton.setFocus(false);
            confirmButton.setEnabled(false);
            confirmButton.setText("确定");
        }
    }

    @Override
    public void bindDataAndSetListeners() {
        setToolbar("全部群组", NavigationIcon.BACK);

        sessionAdapter = new SessionSelectAdapter(this);
        sessionAdapter.setSelectable(true);
        sessionAdapter.setMaxSelect(maxSelect);
        // A null list becomes an empty set so the adapter always receives a set.
        sessionAdapter.setUnSelectableIds(unSelectableIds == null ? new HashSet<String>() : new HashSet<String>(unSelectableIds));
        emptyView = LayoutInflater.from(this).inflate(R.layout.emptyview_nocontent, null);
        // The empty view is laid over the content at full size and starts hidden; updateEmptyView
        // shows it only when the adapter has no rows.
        addContentView(emptyView, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        emptyView.setVisibility(View.GONE);
        ImageView imageView = (ImageView) emptyView.findViewById(R.id.listview_empty_ic);
        TextView hintText = (TextView) emptyView.findViewById(R.id.listview_empty_tip);
        hintText.setText("暂无群组");
        sessionListView.setAdapter(sessionAdapter);
        sessionListView.setOnItemClickListener(this);
        // The progress bar stays up until onFetchSession runs.
        showProgressbar();
        ModelManager.getModelMgr().getCollectionModel().fetchAllMultiSessions(true, new ResultCallback<List<SessionInfo>>() {
            @Override
            public void onFinished(List<SessionInfo> list) {
                onFetchSession(list);
            }
        });
    }

    @Override
    public void setPart() {

    }

    /**
     * Runs both as the fetch callback and on the "FETCH_FREQ_SESSIONS" notification, so the list,
     * the empty view and the progress bar are refreshed on either path.
     */
    @NotificationHandler(name = "FETCH_FREQ_SESSIONS")
    void onFetchSession(List<SessionInfo> sessionInfoList) {
        sessionAdapter.setSessionInfoList(sessionInfoList);
        updateEmptyView();

        stopProgressbar();
    }

    private void updateEmptyView() {
        if (sessionAdapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SessionInfo item = sessionAdapter.getItem(position);
        // Ids in unSelectableIds are ignored entirely: neither the strip nor the adapter is
        // touched.
        if (unSelectableIds == null || !unSelectableIds.contains(item.getSessionId())) {
            // Membership is read before selectItem runs, so the strip gets the item added when it
            // was not selected and removed when it was.
            if (sessionAdapter.getSelectedSessionIds().contains(item.getSessionId())) {
                selectedContainer.deleteOldItem(item.getSessionId());
            } else
                selectedContainer.addNewItem(item.getSessionId(), item.getTitle());
            sessionAdapter.selectItem(item.getSessionId());
            updateConfirmButton();
        }
    }

    @Override
    public void onRemoveAll() {
        // The null check covers a clear-all arriving before bindDataAndSetListeners has created
        // the adapter.
        if (sessionAdapter != null)
            sessionAdapter.clear();
        updateConfirmButton();
    }

    @Override
    public void onRemove(Object tag) {
        // The strip tags each item with its session id, which is cast back and passed to the
        // adapter so both stay in step.
        sessionAdapter.selectItem((String) tag);
        updateConfirmButton();
    }
}
