/*
 * Lets the user browse the file system from the path passed in the intent and pick files to send,
 * one pager page per directory level. Entering a folder pushes a new ListView onto listViews, its
 * path onto pathStack and the scroll offset of the previous level onto scrollPositions; goBack
 * pops them together. The chosen files live in static state on SDCardActivity, so this screen only
 * reads and changes that state and refreshes the toolbar count, the select button colour and the
 * list rows after each change. Leaving calls send, which finishes with RESULT_OK only from the
 * confirm button.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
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

import im.xinda.youdu.adapter.FileListAdapter;
import im.xinda.youdu.adapter.ItemClickListener;
import im.xinda.youdu.adapter.SelectedFileAdapter;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.utils.AnimUtils;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.widget.ColorGradButton;
import im.xinda.youdu.widget.NonSwipeableViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SDCardFileActivity extends BaseActivity implements View.OnClickListener {
    private PagerAdapter pagerAdapter;
    private NonSwipeableViewPager pager;
    /**
     * Top of stack is the directory shown now; its index matches the page index in listViews.
     */
    private List<String> pathStack;
    /**
     * Saved (first visible position, top pixel offset) of each level left by going deeper, used to
     * restore the scroll on return.
     */
    private List<Pair<Integer, Integer>> scrollPositions;
    private List<ListView> listViews;
    private TextView pathText;
    private String path;
    private Button selectButton;
    private ListView selectedListView;
    private View emptyView;
    private ColorGradButton confirmButton;
    /**
     * True while the overlay list of chosen files is on screen; the back key closes it before
     * popping directories.
     */
    private boolean selectedViewShown;
    private SelectedFileAdapter selectedAdapter;

    @Override
    public boolean handleIntent(Intent intent) {
        path = intent.getStringExtra("path");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_sdcard;
    }

    @Override
    public void initSetting(ActionBarSettings setting) {
        setting.notificationEnabled = true;
        // Relies on handleIntent having set path before this runs; the title is picked by matching
        // the path against the root "/" and the external storage root, with a generic title for
        // anything else.
        if (this.path.equals("/")) setting.title = "手机内存";
        else if (this.path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
            setting.title = "SD卡";
        else setting.title = "文件选择";
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        pager = (NonSwipeableViewPager) findViewById(R.id.sdcard_viewpager);
        pathText = (TextView) this.findViewById(R.id.sdcard_textview);
        selectedListView = (ListView) this.findViewById(R.id.file_read_listview);
        selectButton = (Button) this.findViewById(R.id.file_read_button);
        selectButton.setOnClickListener(this);
        confirmButton = (ColorGradButton) this.findViewById(R.id.toolbar_text_button);
        // Stays disabled until at least one file is chosen; updateToolbar switches it on and off
        // from the selection count.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(true);
            }
        });
        // Must come after confirmButton and selectButton are found, since both refresh methods
        // write to them.
        this.updateToolbar();
        this.updateTextview();
        // Inflated here but only attached to the window in setPart; updatePath switches its
        // visibility.
        emptyView = getLayoutInflater().inflate(R.layout.emptyview_nocontent, null, false);
    }

    public boolean isSelected(String path) {
        // Selection is kept by path in SDCardActivity's shared state, so a file chosen on any
        // level stays marked on every level.
        return SDCardActivity.contain(path);
    }


    @Override
    public void bindDataAndSetListeners() {
        pathStack = new ArrayList<>();
        listViews = new ArrayList<>();
        scrollPositions = new ArrayList<>();
        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return listViews.size();
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // Each page object is the ListView itself, so a view matches only its own page.
                return arg0 == arg1;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The position is checked because goBack may already have dropped this ListView
                // from listViews when the pager asks to destroy it.
                if (position < listViews.size())
                    pager.removeView(listViews.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = listViews.get(position);
                // The container is the pager, so the page view is added to it directly.
                pager.addView(view);
                return view;
            }
        };
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(1);
        // Opens the starting directory as the first page; pathStack and listViews must exist
        // before this call.
        goForwardPath(path);
    }

    @Override
    public void setPart() {
        ImageView imageView = (ImageView) emptyView.findViewById(R.id.listview_empty_ic);
        TextView textview = (TextView) emptyView.findViewById(R.id.listview_empty_tip);
        textview.setText("没有文件");
        addContentView(emptyView, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        emptyView.setVisibility(View.GONE);
    }


    public void goForwardPath(String path) {
        if (listViews.size() > 0) {
            // Saves where the current top list is scrolled so goBack can put it back;
            // getChildAt(0) gives the pixel offset of the first visible row.
            int index = listViews.get(listViews.size() - 1).getFirstVisiblePosition();
            int top = listViews.get(listViews.size() - 1).getChildAt(0).getTop();
            scrollPositions.add(new Pair<Integer, Integer>(index, top));
        }
        ListView listView = new ListView(this);
        listView.setLayoutParams(new ViewPager.LayoutParams());
        listView.setDivider(getResources().getDrawable(R.color.spilt_line));
        listView.setDividerHeight(1);

        // Each level gets its own adapter over one directory; the click handler below captures it
        // to redraw its rows after a selection change.
        final FileListAdapter adapter = new FileListAdapter(this, path);
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(String path) {
                File file = new File(path);
                // Folders open a new level; plain files toggle in or out of the selection, and a
                // new file is added only while the max count is not yet reached, otherwise a hint
                // with the limit is shown.
                if (file.isDirectory()) {
                    goForwardPath(file.getPath());
                } else {
                    if (isSelected(file.getPath())) {
                        SDCardActivity.remove(file.getPath());
                    } else {
                        if (!SDCardActivity.isEqualMaxSize()) {
                            SDCardActivity.addFile(file.getPath());
                        } else {
                            showHint("最多选择" + SDCardActivity.getMaxSize() + "个文件", false);
                        }
                    }
                    // Count, button colour and the row check marks all rebuild from the shared
                    // selection, so all three are refreshed after each toggle.
                    updateToolbar();
                    updateTextview();
                    adapter.notifyDataSetChanged();
                }
            }
        });
        listView.setAdapter(adapter);
        listViews.add(listView);
        pathStack.add(path);
        // Notifying and then setting the adapter again makes the pager rebuild its pages from the
        // new listViews before jumping to the last one.
        pagerAdapter.notifyDataSetChanged();
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(listViews.size() - 1, false);
        updatePath();
    }

    public void updatePath() {
        // Shows the path of the top level and shows the empty view only when that level's adapter
        // has no entries.
        String path = pathStack.get(pathStack.size() - 1);
        pathText.setText(path);
        ListAdapter adapter = listViews.get(pathStack.size() - 1).getAdapter();
        if (adapter.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    public boolean goBack() {//没有退完返回true否则返回false
        // With one level left there is nothing to pop, so the caller lets the back key go on.
        if (listViews.size() <= 1) return false;
        // The pager moves to the previous page first, so the page about to be removed is no longer
        // current.
        pager.setCurrentItem(listViews.size() - 2, false);
        listViews.remove(listViews.size() - 1);
        pathStack.remove(pathStack.size() - 1);
        // Keeps scrollPositions at most as long as pathStack; the last entry left is the one
        // applied to the new top list.
        while (scrollPositions.size() > pathStack.size())
            scrollPositions.remove(scrollPositions.size() - 1);
        pagerAdapter.notifyDataSetChanged();
        Pair<Integer, Integer> position = scrollPositions.remove(scrollPositions.size() - 1);
        listViews.get(listViews.size() - 1).
                setSelectionFromTop(
                        position.first,
                        position.second
                );
        updatePath();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open overlay of chosen files takes the back key first, then directory levels;
            // only when neither applies does the screen close.
            if (selectedViewShown) {
                closeSelectedView();
                return true;
            }
            if (goBack()) {
                return true;
            }
            // On a back key that neither closes the overlay nor pops a level, the screen finishes with
            // a cancelled result.
            send(false);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void send(boolean status) {
        // Only the confirm button passes true; the home button and the back key report a cancel.
        setResult(status ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                send(false);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateToolbar() {
        String text = "发送";
        // With 2 of 5 files chosen the label becomes 发送(2/5) and the button is focused and
        // enabled; with none it shows the plain label and is disabled.
        if (SDCardActivity.getSeletedSize() > 0) {
            text = "发送" + "(" + SDCardActivity.getSeletedSize() + "/" + SDCardActivity.getMaxSize() + ")";
            confirmButton.setFocus(true);
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setFocus(false);
            confirmButton.setEnabled(false);
        }
        confirmButton.setText(text);
    }


    public void showSelectedView() {
        if (!selectedViewShown) {
            selectedViewShown = true;
            String text = "返回所有文件";
            selectButton.setText(text);
            // Raw list mixing the app's own file objects already in selectedFiles with paths from
            // selectedPaths, which are wrapped and marked as native files below.
            List list = new ArrayList<>();
            for (int i = 0; i < SDCardActivity.selectedFiles.size(); i++) {
                list.add(SDCardActivity.selectedFiles.get(i));
            }
            for (int i = 0; i < SDCardActivity.selectedPaths.size(); i++) {
                im.xinda.youdu.utils.File file = new im.xinda.youdu.utils.File(new File(SDCardActivity.selectedPaths.get(i)), true);
                file.nativeFile = true;
                list.add(file);
            }
            selectedAdapter = new SelectedFileAdapter(this, list);
            // Clicks in the overlay change the selection, so the send count and the overlay rows
            // are refreshed.
            selectedAdapter.setOnItemClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(String path) {
                    updateToolbar();
                    selectedAdapter.notifyDataSetChanged();
                }
            });
            selectedListView.setAdapter(selectedAdapter);
            selectedListView.setVisibility(View.VISIBLE);
            // The list slides in from the bottom over 300 ms.
            AnimUtils.setBottomIn(selectedListView, 300L);
        }
    }

    public void closeSelectedView() {
        if (selectedViewShown) {
            selectedViewShown = false;
            String text = "查看选择文件";
            selectButton.setText(text);
            // The selection may have changed in the overlay, so the toolbar count and button
            // colour are refreshed before it slides out.
            updateToolbar();
            updateTextview();
            for (ListView listView : listViews)
                ((FileListAdapter) listView.getAdapter()).notifyDataSetChanged();
            selectedListView.setAdapter(selectedAdapter);
            AnimUtils.setBottomOut(selectedListView, 300L);
        }
    }

    public void toggleSelectedView() {
        if (selectedViewShown) {
            closeSelectedView();
        } else {
            // The overlay opens only when something is selected; with nothing selected a tap does
            // nothing.
            if (SDCardActivity.getSeletedSize() > 0) {
                showSelectedView();
            }
        }
    }

    public void updateTextview() {
        if (SDCardActivity.getSeletedSize() > 0) {
            // Blue marks that a selection exists and the overlay can be opened; grey means nothing
            // is chosen.
            selectButton.setTextColor(getResources().getColor(R.color.logo_blue));
        } else {
            selectButton.setTextColor(Color.GRAY);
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
