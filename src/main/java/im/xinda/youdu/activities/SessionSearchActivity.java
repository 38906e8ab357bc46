/*
 * Searches the messages of one session and lists the hits as the user types into a search view in
 * the options menu. Each change of the query goes to search(), which fetches the messages matching
 * only the first typed character from the search model and caches them in searchResults.
 * filterResults() then narrows that cache to the full keyword in filteredResults, which is the
 * list the adapter shows. Tapping a hit closes the chat screens, opens the chat at that message
 * and finishes this activity.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import im.xinda.youdu.adapter.SearchResultAdapter2;
import im.xinda.youdu.datastructure.tables.SearchMessage;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.task.Executors;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class SessionSearchActivity extends BaseActivity implements View.OnTouchListener {

    private String sessionId;
    private SearchResultAdapter2 resultAdapter;
    /**
     * searchResults holds the last fetched set for one character; filteredResults is the same list
     * object the adapter was built with, so it is cleared and refilled in place, never reassigned.
     */
    private List<SearchMessage> searchResults, filteredResults;
    private ListView resultListView;
    private RelativeLayout searchLayout, noResultLayout;
    private AutoCompleteTextView searchInput;
    private ImageView clearButton;

    private Context context = this;
    /**
     * The single character whose query results are in searchResults; it stays empty until the
     * first query returns.
     */
    private String lastKeyword = "";

    @Override
    public boolean handleIntent(Intent intent) {
        // The session whose messages are searched; it is passed unchanged to every searchMessage
        // call.
        sessionId = intent.getStringExtra("sessionId");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_session_search;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.showToolbar = false;
        settings.title = "";
        settings.navigationIcon = BaseActivity.NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        resultListView = (ListView) findViewById(R.id.listview);
        searchLayout = (RelativeLayout) findViewById(R.id.search_rl);
        noResultLayout = (RelativeLayout) findViewById(R.id.result_no_rl);
    }

    @Override
    public void bindDataAndSetListeners() {
        // The window is neither resized nor panned when the keyboard appears, so the list layout
        // does not move under it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        resultListView.setOnTouchListener(this);
    }

    @Override
    public void setPart() {
        searchResults = new ArrayList<>();
        filteredResults = new ArrayList<>();
        // The adapter keeps a reference to filteredResults, which is why the later code mutates
        // that list rather than replacing it.
        resultAdapter = new SearchResultAdapter2(context, filteredResults);
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Posting these two close notifications before navigating leaves one chat screen
                // open, the one gotoChat starts.
                NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", new Object[]{OrgUtils.getTagByActivityClass(ChatActivity.class)});
                NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", new Object[]{OrgUtils.getTagByActivityClass(ChatSetActivity.class)});
                // Index i maps straight into filteredResults because the list has no header views.
                Navigator.gotoChat(context, filteredResults.get(i).getSessionId(), filteredResults.get(i).getMsgId());
                finish();
            }
        });
        resultListView.setAdapter(resultAdapter);
    }

    private void refreshResults() {
        filterResults();
        resultAdapter.notifyDataSetChanged();
    }

    private void filterResults() {
        // Clearing first means an empty keyword leaves the shown list empty. The no-result view is
        // also left untouched in that case, and search() sets it itself.
        filteredResults.clear();
        final String keyword = searchInput.getText().toString();
        if (!keyword.equals("")) {
            for (int i=0; i<searchResults.size(); i++) {
                // Only -1 is treated as no match; any other index marks a hit.
                int index = searchResults.get(i).indexOf(keyword);
                if (index != -1) {
                    filteredResults.add(searchResults.get(i));
                    // The span is start to start plus keyword length, for example keyword "ab"
                    // found at 3 gives (3, 5), stored on the message for the adapter to highlight.
                    searchResults.get(i).setMatchPlace(new Pair<>(index, index + keyword.length()));
                }
            }
            noResultLayout.setVisibility(filteredResults.size()>0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Created with the activity on the main thread, so postDelayed runs its task on the main
     * looper.
     */
    private Handler handler = new Handler();

    @Override
    public void onStart() {
        super.onStart();
        // searchInput is assigned only in onCreateOptionsMenu; the 150 ms delay runs the call
        // after onStart has returned rather than inside it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DensityUtils.showKeyboard(context, searchInput);
            }
        }, 150);
    }

    @Override
    public void onPause() {
        super.onPause();
        DensityUtils.hideKeyboard(this, searchInput);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void hideKeyboard() {
        DensityUtils.hideKeyboard(context, searchInput);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.listview:
                hideKeyboard();
                break;
            default:
                break;
        }
        // Returning false lets the list still scroll and receive item clicks after the keyboard is
        // hidden.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.actionSearch));
        // Expands the search view at once so the text field is visible without tapping the icon.
        searchView.setIconified(false);
        OrgUtils.customMadeSearchView(this, searchView);
        searchInput = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        clearButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        // Hidden until there is text; search() toggles it on every query change.
        clearButton.setVisibility(View.GONE);
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting only drops focus; results already follow each keystroke through
                // onQueryTextChange.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                search(s);
                return true;
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchInput.getText().length() != 0) {
                    // Setting empty text fires onQueryTextChange, so search("") restores the idle
                    // layout; the length check skips a needless callback when already empty.
                    searchInput.setText("");
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private void search(String key) {
        clearButton.setVisibility(key.length() != 0 ? View.VISIBLE : View.GONE);
        // An empty key shows the idle search layout and hides the no-result view; refreshResults
        // here only empties the shown list.
        if (key.length() == 0) {
            refreshResults();
            searchLayout.setVisibility(View.VISIBLE);
            noResultLayout.setVisibility(View.GONE);
        } else {
            searchLayout.setVisibility(View.GONE);
            // Query by the first character only; longer keywords are filtered locally.
            final String firstChar = key.substring(0, 1);
            // Reuses the cached set when the new key contains the one character already fetched,
            // for example after "a" returned, typing "ab" filters locally without a new query.
            if (lastKeyword.length() == 1 && key.contains(lastKeyword)) {
                refreshResults();
                return;
            }
            ResultCallback<List<SearchMessage>> searchCallback = new ResultCallback<List<SearchMessage>>() {
                @Override
                public void onFinished(final List<SearchMessage> list) {
                    if (list != null) {
                        Executors.getMainExecutor().post(new Task() {
                            @Override
                            public void run() {
                                // This runs on the main thread because it replaces the data that
                                // the adapter is filtered from. Results for a first character that
                                // is no longer typed are dropped.
                                if (!searchInput.getText().toString().startsWith(firstChar)) {
                                    return;
                                }
                                searchResults = list;
                                lastKeyword = firstChar;
                                refreshResults();
                            }
                        });
                    }
                }
            };
            // The range 0 to Integer.MAX_VALUE asks for every match of firstChar in this session.
            ModelManager.getModelMgr().getSearchModel().searchMessage(sessionId, firstChar, 0, Integer.MAX_VALUE, searchCallback);
        }
    }
}
