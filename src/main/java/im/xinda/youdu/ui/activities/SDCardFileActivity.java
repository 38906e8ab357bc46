/*
 * Browses a directory tree by stacking one ListView page per opened directory in a pager that does
 * not swipe. It keeps three parallel lists: pageViews and pathStack hold one entry per open level,
 * and scrollPositions holds the saved scroll of each level below the top. Tapping a folder pushes
 * a new page. Tapping a file toggles its path in SDCardActivity's static selection, refusing to
 * add once the limit is reached. Back first hides the selected-items list, then pops one
 * directory, and at the root finishes with RESULT_CANCELED. The send button finishes with
 * RESULT_OK, which makes the picker behind it return the selection.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.ui.adapter.FileListAdapter2;
import im.xinda.youdu.ui.adapter.FileSelectorAdapter;
import im.xinda.youdu.ui.utils.ViewAnimations;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.NonSlideViewPager;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SDCardFileActivity extends BaseActivity implements View.OnClickListener {

    private NonSlideViewPager viewPager;
    /**
     * Grows and shrinks together with pathStack; the last entry is the visible page.
     */
    private List<ListView> pageViews;
    private List<String> pathStack;
    /**
     * Each pair is the first visible row and its top offset in pixels, saved when a deeper page is
     * pushed.
     */
    private List<Pair<Integer, Integer>> scrollPositions;
    private ColorGradButton sendButton;
    private String rootPath;
    private TextView pathTextView;
    private PagerAdapter pagerAdapter;
    private View emptyView;
    private ListView fileListView;
    private Button actionButton;
    private FileSelectorAdapter selectedAdapter;
    private boolean showingSelected;

    @Override
    public boolean handleIntent(Intent intent) {
        // Set from the "path" extra; it is both the first directory shown and the basis for the
        // toolbar title.
        rootPath = intent.getStringExtra("path");
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_sdcard;
    }

    @Override
    public void applyOptions(ToolbarConfig config) {
        config.showToolbar = true;

        // "/" and the external storage directory match the two paths SDCardActivity passes; any
        // other root gets the generic title.
        if (rootPath.equals("/")) {
            config.title = ResourceUtils.getString(R.string.internal_storage);
        } else if (rootPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            config.title = ResourceUtils.getString(R.string.sd_card);
        } else {
            config.title = ResourceUtils.getString(R.string.file_selection);
        }
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        viewPager = (NonSlideViewPager) findViewById(R.id.sdcard_viewpager);
        pathTextView = (TextView) findViewById(R.id.sdcard_textview);
        fileListView = (ListView) findViewById(R.id.file_read_listview);
        actionButton = (Button) findViewById(R.id.file_read_button);
        actionButton.setOnClickListener(this);
        sendButton = (ColorGradButton) findViewById(R.id.toolbar_text_button);
        sendButton.setEnabled(false);
        sendButton.setOnClickListener((v) -> {
            finishWithResult(true);
        });
        updateSendButton();
        updateBrowseButtonColor();
        // Inflated without a parent; loadData attaches it over the content.
        emptyView = this.getLayoutInflater().inflate(R.layout.emptyview_nocontent, null, false);
    }

    /**
     * Selection state lives only in SDCardActivity's static path list.
     */
    public boolean isFileSelected(String path) {
        return SDCardActivity.containsPath(path);
    }

    @Override
    public void initData() {
        pathStack = new ArrayList<>();
        pageViews = new ArrayList<>();
        scrollPositions = new ArrayList<>();

        // The adapter is backed by pageViews and adds or removes the ListViews on the pager
        // itself.
        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return SDCardFileActivity.this.pageViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is the ListView itself, as returned by instantiateItem.
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                          Object object) {
                // After a pop, the pager can ask to destroy a position that is already past the
                // end of the list, so the removal is skipped then.
                if (position < SDCardFileActivity.this.pageViews.size()) {
                    SDCardFileActivity.this.viewPager
                            .removeView(SDCardFileActivity.this.pageViews.get(position));
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View v = SDCardFileActivity.this.pageViews.get(position);
                SDCardFileActivity.this.viewPager.addView(v);
                return v;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(1);
        openDirectory(rootPath);
    }

    @Override
    public void loadData() {
        ImageView imgView = (ImageView) emptyView.findViewById(R.id.listview_empty_ic);
        TextView textView = (TextView) emptyView.findViewById(R.id.listview_empty_tip);
        textView.setText(ResourceUtils.getString(R.string.no_file));
        // Added full-size over the content and hidden; selectSessionTab shows it when the top
        // directory lists nothing.
        this.addContentView(emptyView, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        emptyView.setVisibility(View.GONE);
    }

    public void openDirectory(String path) {
        // remember where the current page was scrolled to
        if (pageViews.size() > 0) {
            scrollPositions.add(new Pair<Integer, Integer>(pageViews.get(pageViews.size() - 1)
                    .getFirstVisiblePosition(), pageViews.get(pageViews.size() - 1).getChildAt(0).getTop()));
        }
        ListView pageView = new ListView(this);
        pageView.setLayoutParams(new ViewPager.LayoutParams());
        pageView.setDivider(getResources().getDrawable(R.color.spilt_line));
        pageView.setDividerHeight(1);
        final FileListAdapter2 pathAdapter = new FileListAdapter2(this, path);
        pathAdapter.setListener((pathItem) -> {
            // The listener receives the tapped entry's path; directories push a page instead of
            // toggling selection.
            File fileSelected = new File(pathItem);
            if (fileSelected.isDirectory()) {
                openDirectory(fileSelected.getPath());
            } else {
                if (isFileSelected(fileSelected.getPath())) {
                    SDCardActivity.removePath(fileSelected.getPath());
                } else {
                    // When the selection is full, a hint naming the limit (for example 9) is shown
                    // instead of adding.
                    if (!SDCardActivity.isSelectionFull()) {
                        SDCardActivity.addPath(fileSelected.getPath());
                    } else {
                        showHintView(ResourceUtils.getString(R.string.fs_select_picture_amount_hint, "" + SDCardActivity.getMaxSelectedSize()), false);
                    }
                }
                updateSendButton();
                updateBrowseButtonColor();
                // Redraws the page so the entry's check state matches the shared list.
                pathAdapter.notifyDataSetChanged();
            }
        });
        pageView.setAdapter(pathAdapter);
        pageViews.add(pageView);
        pathStack.add(path);
        // The adapter is notified and set again, then the pager jumps without animation to the new
        // last page.
        pagerAdapter.notifyDataSetChanged();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(pageViews.size() - 1, false);

        selectSessionTab();
    }

    /**
     * Shows the top path in the header and the empty view when that page's adapter has no rows.
     */
    public void selectSessionTab() {
        String path = pathStack.get(pathStack.size() - 1);
        pathTextView.setText(path);
        ListAdapter adapter = pageViews.get(pathStack.size() - 1).getAdapter();
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Pops one directory and returns false at the root. The pager moves to the previous page
     * before the last one is removed, so it never points past the end. For example, with 3 pages
     * there are 2 saved positions. After the pop, 2 pages remain, the loop removes nothing, and
     * the last saved pair, recorded when page 3 was opened, restores page 2's scroll and leaves 1
     * entry.
     */
    public boolean openScanShortcut() {
        if (pageViews.size() > 1) {
            viewPager.setCurrentItem(pageViews.size() - 2, false);
            pageViews.remove(pageViews.size() - 1);
            pathStack.remove(pathStack.size() - 1);
            // Trims any extra entries so that scrollPositions is at most as long as pathStack
            // before the restore.
            while (scrollPositions.size() > pathStack.size()) {
                scrollPositions.remove(scrollPositions.size() - 1);
            }
            pagerAdapter.notifyDataSetChanged();
            // Taking this entry out keeps scrollPositions one shorter than pathStack.
            Pair<Integer, Integer> position = scrollPositions.remove(scrollPositions.size() - 1);
            pageViews
                    .get(pageViews.size() - 1)
                    .setSelectionFromTop(
                            position.first,
                            position.second
                    );
            selectSessionTab();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in order: the selected list, then one directory level, then leaving with
        // RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (showingSelected) {
                showAllFiles();
                return true;
            } else {
                if (openScanShortcut()) {
                    return true;
                }
            }
            finishWithResult(false);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void finishWithResult(boolean sendFile) {
        // RESULT_OK makes SDCardActivity finish and return the selection; RESULT_CANCELED only
        // refreshes its buttons.
        setResult(sendFile ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar back arrow cancels without popping directories.
            case android.R.id.home:
                finishWithResult(false);
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    public void updateSendButton() {
        String text = ResourceUtils.getString(R.string.send);
        if (SDCardActivity.getSelectedCount() > 0) {
            // For example, 2 selected with a limit of 9 gives the send text followed by "(2/9)".
            text += "(" + SDCardActivity.getSelectedCount() + "/" + SDCardActivity.getMaxSelectedSize() + ")";
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }
        sendButton.setText(text);
    }


    /**
     * Does the same as SDCardActivity's selected list. It shows File objects first, then paths
     * wrapped as files marked nativeFile, in a fresh copy each time.
     */
    public void showSelectedList() {
        if (!showingSelected) {
            showingSelected = true;
            actionButton.setText(ResourceUtils.getString(R.string.back_to_all_files));
            List<im.xinda.youdu.utils.File> selected = new ArrayList<>();
            for (int i = 0; i < SDCardActivity.selectedFiles.size(); i++) {
                selected.add(SDCardActivity.selectedFiles.get(i));
            }
            for (int i = 0; i < SDCardActivity.selectedPaths.size(); i++) {
                im.xinda.youdu.utils.File file = new im.xinda.youdu.utils.File(new File(SDCardActivity.selectedPaths.get(i)), true);
                file.nativeFile = true;
                selected.add(file);
            }
            selectedAdapter = new FileSelectorAdapter(this, selected);
            selectedAdapter.setListener((item) -> {
                updateSendButton();
                selectedAdapter.notifyDataSetChanged();
            });
            fileListView.setAdapter(selectedAdapter);
            fileListView.setVisibility(View.VISIBLE);
            ViewAnimations.slideInFromBottom(fileListView, 300);
        }
    }

    public void showAllFiles() {
        if (showingSelected) {
            showingSelected = false;
            actionButton.setText(ResourceUtils.getString(R.string.view_selected_files));
            updateSendButton();
            updateBrowseButtonColor();
            // Every stacked page is redrawn, since items may have been deselected from the list.
            for (ListView pageView : pageViews) {
                ((FileListAdapter2) pageView.getAdapter()).notifyDataSetChanged();
            }
            fileListView.setAdapter(selectedAdapter);
            ViewAnimations.slideOutToBottom(fileListView, 300);
        }
    }

    public void toggleSelectedView() {
        if (showingSelected) {
            showAllFiles();
        } else {
            // The selected list opens only when something is selected.
            if (SDCardActivity.getSelectedCount() > 0) {
                showSelectedList();
            }
        }
    }

    public void updateBrowseButtonColor() {
        if (SDCardActivity.getSelectedCount() > 0) {
            actionButton.setTextColor(ContextCompat.getColor(this, R.color.logo_blue));
        } else {
            actionButton.setTextColor(Color.GRAY);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.file_read_button:
                toggleSelectedView();
                break;
        }
    }
}
