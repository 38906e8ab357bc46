/*
 * Searches the messages of one session as the user types and opens the chosen hit. Only the
 * query's first character is sent to the search model, and the results land in allResults.
 * applyFilter then narrows them by the full query into filteredResults, the list the adapter was
 * built on, and sets a highlight range on each hit. Picking a hit posts close notifications to the
 * chat screens, opens the message and finishes. The keyboard opens shortly after start and closes
 * on pause or when the list is touched.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.MessageIndex;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.adapter.SessionAdapter;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.CommonUiUtils;

import java.util.ArrayList;
import java.util.List;

public class SessionSearchActivity extends BaseActivity implements View.OnTouchListener {
    private ListView listView;
    private SessionAdapter adapter;
    private AutoCompleteTextView searchInput;
    private String sessionId;
    /**
     * allResults holds the hits last fetched for a first character. filteredResults is the
     * adapter's own list, so it is cleared and refilled in place rather than replaced.
     */
    private List<MessageIndex> allResults, filteredResults;
    private RelativeLayout searchContainer;
    private RelativeLayout noResultView;
    private ImageView clearButton;
    private Context context = this;
    /**
     * The first character used by the last completed fetch; stays empty until a fetch returns
     * non-null results.
     */
    private String lastKeyword = "";


    private Handler handler = new Handler();

    @Override
    public boolean parseIntent(Intent intent) {
        sessionId = intent.getStringExtra("sessionId");
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_session_search;
    }

    @Override
    public void configureToolbar(ToolbarConfig config) {
        config.title  = "";
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViews() {
        listView = (ListView) findViewById(R.id.listview);
        searchContainer = (RelativeLayout) findViewById(R.id.search_rl);
        noResultView = (RelativeLayout) findViewById(R.id.result_no_rl);
    }

    @Override
    public void setupViews() {
        // The keyboard neither resizes nor pans this layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        listView.setOnTouchListener(this);
    }

    @Override
    public void initData() {
        allResults = new ArrayList<>();
        filteredResults = new ArrayList<>();
        adapter = new SessionAdapter(context, filteredResults);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            // Asks both chat screens to close; each one checks the posted class tag against its
            // own.
            NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", MessageUtils.getSimpleClassName(ChatActivity2.class));
            NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", MessageUtils.getSimpleClassName(ChatDetailActivity.class));
            // The chosen message opens once the chat screens have closed.
            MessageIndex chosen = filteredResults.get(i);
            TaskExecutors.mainThread().post(new Task() {
                @Override
                public void run() {
                    ActivityLauncher.openChatMessage(context, chosen.getSessionId(), chosen.getMsgId());
                }
            });
            finish();
        });
        listView.setAdapter(adapter);
    }

    private void refreshResults() {
        applyFilter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps hits whose indexOfKeyword finds the full query and stores the matched span on each:
     * query "abc" found at 4 stores (4, 7). An empty query leaves the list empty and leaves the
     * no-result view alone. The range is written on the shared objects in allResults.
     */
    private void applyFilter() {
        filteredResults.clear();
        String keyword = searchInput.getText().toString();
        if (!keyword.equals("")) {
            for (int i = 0; i < allResults.size(); ++i) {
                int pivot = allResults.get(i).indexOfKeyIgnoreCase(keyword);
                if (pivot != -1) {
                    filteredResults.add(allResults.get(i));
                    allResults.get(i).setRange(new Pair<>(pivot, pivot + keyword.length()));
                }
            }
            // The no-result view shows only for a non-empty query with zero hits.
            noResultView.setVisibility(filteredResults.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The keyboard is requested 150 ms after start on searchInput, which onCreateOptionsMenu
        // sets.
        handler.postDelayed(() -> AppCommonUtils.showSoftInput(context, searchInput), 150);
    }


    @Override
    public void onPause() {
        super.onPause();
        AppCommonUtils.hideSoftInput(this, searchInput);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void hideKeyboard() {
        if (searchInput != null)
            AppCommonUtils.hideSoftInput(context, searchInput);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.listview:
                hideKeyboard();
                break;
            default:
                break;
        }
        // Returning false lets the list keep handling the touch after the keyboard is hidden.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.actionSearch).getActionView();
        // The search view opens already expanded instead of as an icon.
        searchView.setIconified(false);
        CommonUiUtils.instance.styleSearchView(this, searchView);
        searchInput = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        clearButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        // The clear button stays hidden until onQueryChanged sees text.
        clearButton.setVisibility(View.GONE);
        searchInput.setOnFocusChangeListener((view, b) -> { });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                onQueryChanged(text);
                return true;
            }
        });
        clearButton.setOnClickListener(view -> {
            // Clears the field only when it holds text.
            if (searchInput.getText().length() != 0) {
                searchInput.setText("");
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sends only the first character to the search model and filters by the full text locally. If
     * the last fetch used one character that still appears in the new text, the cached allResults
     * are filtered again without fetching. For example, after fetching "a", typing "ab" filters
     * locally for "ab".
     */
    private void onQueryChanged(String text) {
        clearButton.setVisibility(text.length() != 0 ? View.VISIBLE : View.GONE);
        // An empty query clears the list, brings back the search container and hides the no-result
        // view.
        if (text.length() <= 0) {
            refreshResults();
            searchContainer.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
        } else {
            searchContainer.setVisibility(View.GONE);
            String keyword = text.substring(0, 1);
            if (lastKeyword.length() == 1 && text.contains(lastKeyword)) {
                refreshResults();
            } else {
                AppContext.instance.getModelManager().getSearchModel().searchSessionMessages(sessionId, keyword, 0, Integer.MAX_VALUE, allResults -> {
                    // Null results are ignored and lastKeyword stays unchanged, so the next change
                    // fetches again.
                    if (allResults != null) {
                        // Swapping allResults and redrawing happen on the main thread.
                        TaskExecutors.mainThread().post(new Task() {
                            @Override
                            public void run() {
                                // Results for a first character that is no longer typed are dropped.
                                if (!searchInput.getText().toString().startsWith(keyword)) {
                                    return;
                                }
                                SessionSearchActivity.this.allResults = allResults;
                                lastKeyword = keyword;
                                refreshResults();
                            }
                        });
                    }
                });
            }
        }
    }
}
