/*
 * Lets the user browse and select attachment files, split into a documents tab, an optional images
 * tab and an "other" tab that share one ViewPager. The integer `type` picks the job: 1 browses
 * with repost and delete actions, 2 picks files into the static selection kept by `SDCardActivity`
 * for sending, and 3 deletes files to free space. The adapters report taps back through the
 * `SelectionListener` methods, which change either that static selection (type 2) or the local
 * `selectedPaths`, then call `updateForSelectedChange` to refresh the bottom bar for that type.
 * `handleIntent` must run before `findViewIds`, which reads `type`, `mode` and `showImage`. The
 * adapters are built in asynchronous callbacks, so code that runs earlier checks them for null.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.adapter.AlbumGridAdapter;
import im.xinda.youdu.ui.adapter.FileListAdapter;
import im.xinda.youdu.ui.adapter.FileSelectorAdapter;
import im.xinda.youdu.ui.adapter.SelectionListener;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.loader.ImageProvider;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.utils.ViewAnimations;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.LoadingDialog;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.File;
import im.xinda.youdu.utils.FileIconHelper;
import im.xinda.youdu.utils.Image;
import im.xinda.youdu.utils.MediaList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own click listener for tabs and bottom-bar buttons, and as the `SelectionListener`
 * that every file and image adapter calls when an item is selected or removed.
 */
public class FileBrowserActivity extends BaseActivity
                                    implements View.OnClickListener,
                                    SelectionListener {
    private String title;
    /**
     * A value of 1 puts every adapter into selection mode as soon as it is built and shows the
     * bottom bar for the current type. Mode 3 is used when the extra is missing, and only mode 3
     * leaves selection mode after a deletion.
     */
    private int mode;
    private boolean showImage;

    /**
     * Caps the size of `selectedPaths` for types 1 and 3; type 2 uses the cap from
     * `SDCardActivity.getMaxSelectedSize()` instead.
     */
    private int maxSelected = 9;
    private Context context = this;
    /**
     * Width of one tab in pixels, shared by the tab indicator's width and its scroll offset in
     * `onPageScrolled`.
     */
    private float tabWidth;

    /**
     * Tab order is documents, images (only when `showImage`), then other, and it must match the
     * page order given to the pager.
     */
    private List<TextView> tabs;
    private Button readButton;
    private boolean showingSelected;
    /**
     * Selection count taken when the selected list opens; on close it is compared with the current
     * count to decide whether the tab adapters need redrawing.
     */
    int initialSelectedSize;
    private FileSelectorAdapter selectedAdapter;
    private ListView selectedListView;

    private List<ChatImageInfo> imageItems;
    private MediaList imageGroup;

    private RecyclerView gridRecycler;
    private RecyclerView fileRecycler;
    private RecyclerView otherRecycler;

    private RelativeLayout gridPage;
    RelativeLayout filePage;
    RelativeLayout otherPage;

    private ViewPager pager;
    private View tabLine;
    private ColorGradButton sendButton;
    private ColorGradButton deleteButton;

    private LinearLayout bottomLayout;
    private LinearLayout deleteLayout;
    private LinearLayout operationsLayout;
    private TextView deleteTipText;
    private View emptyViewOther;
    private View emptyViewImage;
    private View emptyViewDocs;

    private TextView repostButton;
    private TextView deleteActionButton;
    /**
     * 1, 2 or 3, as described above; any other value assigns none of the bottom-bar buttons.
     */
    private int type;

    private FileListAdapter docAdapter;
    private AlbumGridAdapter imageAdapter;
    private FileListAdapter otherAdapter;
    /**
     * True while the user is selecting through the options menu or a multi-select; `onBackPressed`
     * uses it to leave selection mode instead of closing.
     */
    private boolean selectMode;
    private List<File> otherFiles;
    private List<File> docFiles;

    private static final int REQ_SHARE = 7;
    /**
     * Local selection used by types 1 and 3; type 2 keeps its selection in `SDCardActivity` and
     * leaves this set alone.
     */
    private Set<String> selectedPaths = new HashSet<>();

    @Override
    public boolean handleIntent(Intent intent) {
        title = intent.getStringExtra("title");
        // The fallback value of 3 is used when the caller passes no mode.
        mode = intent.getIntExtra("mode", 3); // 有的时候没值,先默认mode设为3
        showImage = intent.getBooleanExtra("showImage", false);
        maxSelected = intent.getIntExtra("maxSelectedSize", 9);
        type = intent.getIntExtra("type", 1);

        // Maps -1 to `Integer.MAX_VALUE`, so the `selectedPaths.size() >= maxSelected` check in
        // `onSelected` can never be reached.
        if (maxSelected == -1) {
            maxSelected = Integer.MAX_VALUE;
        }
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.file_browser;
    }

    @Override
    public void configureToolbar(ToolbarConfig settings) {
        settings.showToolbar = true;
        settings.title = title;
        settings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        // 1.findViews
        pager = (ViewPager)findViewById(R.id.file_selector_pager);

        //操作栏
        deleteLayout = (LinearLayout)findViewById(R.id.file_delete_ll);
        bottomLayout = (LinearLayout)findViewById(R.id.file_bottom_ll);
        operationsLayout = (LinearLayout)findViewById(R.id.operations);
        tabLine = (View)findViewById(R.id.tab_line_view);

        // Each type shows at most one bottom bar and binds only its own buttons, so the other
        // types' button fields stay null.
        switch (type){
            case 1 :
                deleteLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                // In type 1 the operations bar is visible from the start only in mode 1; in other
                // modes `findToolbarViews` slides it in when selection begins.
                operationsLayout.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);

                repostButton = (TextView)findViewById(R.id.actionRepost);
                deleteActionButton = (TextView)findViewById(R.id.actionDelete);
                repostButton.setOnClickListener(this);
                deleteActionButton.setOnClickListener(this);
                break;
            case 2:
                deleteLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
                operationsLayout.setVisibility(View.GONE);

                readButton  = (Button)findViewById(R.id.file_read_button);
                readButton.setOnClickListener(this);
                sendButton = (ColorGradButton)findViewById(R.id.toolbar_text_button);
                sendButton.setOnClickListener(this);
                break;
            case 3:
                deleteLayout.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
                bottomLayout.setVisibility(View.GONE);
                operationsLayout.setVisibility(View.GONE);

                deleteTipText = (TextView)findViewById(R.id.delete_tip);
                deleteButton = (ColorGradButton)findViewById(R.id.delete_button);
                deleteButton.setOnClickListener(this);
                break;
        }

        // Pages are inflated with no parent and are attached to the pager only later, by
        // `instantiateItem`.
        gridPage = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.file_selector_gridview, null);
        gridRecycler = (RecyclerView) gridPage.findViewById(R.id.recyclerview);

        filePage = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.file_selector_listview, null);
        fileRecycler = (RecyclerView) filePage.findViewById(R.id.file_recyclerview);

        otherPage = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.file_selector_listview, null);
        otherRecycler = (RecyclerView) otherPage.findViewById(R.id.file_recyclerview);

        tabs = new ArrayList<>();
        tabs.add((TextView) findViewById(R.id.file_button));

        // The image tab is hidden rather than removed, so the `tabs` indices stay the same as the
        // pager indices whether or not images are shown.
        TextView imageButton = (TextView) findViewById(R.id.image_button);
        if(showImage){
            tabs.add(imageButton);
        }
        else{
            imageButton.setVisibility(View.GONE);
        }
        tabs.add((TextView) findViewById(R.id.other_button));

        //emptyViews
        emptyViewOther = LayoutInflater.from(this).inflate(R.layout.emptyview_nocontent, null);
        emptyViewDocs = LayoutInflater.from(this).inflate(R.layout.emptyview_nocontent, null);
        emptyViewImage = LayoutInflater.from(this).inflate(R.layout.emptyview_nocontent, null);

        // `emptyViewOther` sits on the image grid page and `emptyViewImage` on the other-files
        // page; `updateEmptyViews` toggles each one by the adapter of the page it sits on.
        gridPage.addView(emptyViewOther, new ListView.LayoutParams(
                ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT));
        filePage.addView(emptyViewDocs, new ListView.LayoutParams(
                ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT));
        otherPage.addView(emptyViewImage, new ListView.LayoutParams(
                ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT));

        emptyViewOther.setVisibility(View.GONE);
        emptyViewDocs.setVisibility(View.GONE);
        emptyViewImage.setVisibility(View.GONE);

        //选择后的文件列表
        selectedListView = (ListView) findViewById(R.id.file_read_listview);
    }

    /**
     * The menu is rebuilt on every `supportInvalidateOptionsMenu`. It appears only when documents
     * plus other files are non-zero and mode is not 1; images are not counted, so 0 documents, 0
     * other files and 5 images gives no menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // 清除
        menu.clear();

        int itemCount = 0;
        if(docAdapter != null){
            itemCount += docAdapter.getItemCount(); //文档数量
        }
        if(otherAdapter != null){
            itemCount += otherAdapter.getItemCount(); //其他类型数量
        }

        // 有内容时显示选择菜单
        if(itemCount != 0 && mode != 1){
            getMenuInflater().inflate(R.menu.menu_file_select, menu);
            MenuItem item = menu.findItem(R.id.menuSelect);
            if(selectMode){
                item.setTitle("取消");
            }
            else {
                item.setTitle("选择");
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home: // 点击返回键
                send(false);
                break;
            case R.id.menuSelect: //文件选择
            {
                // The item title, set in `onCreateOptionsMenu` from `selectMode`, decides whether
                // this tap leaves or enters selection mode.
                if (item.getTitle().equals("取消")) {
                    markSessionRead();
                } else {
                    findToolbarViews();
                }
                updateForSelectedChange();//更新按钮状态
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaves selection mode on every adapter that exists yet, slides the operations bar out and
     * rebuilds the menu so its title flips back. `selectedPaths` is not cleared here; the next
     * call to `findToolbarViews` clears it.
     */
    private void markSessionRead() {
        if(docAdapter != null){
            docAdapter.setSelectionMode(false);
        }
        if(otherAdapter != null){
            otherAdapter.setSelectionMode(false);
        }
        if(imageAdapter != null){
            imageAdapter.setSelectMode(false);
        }
        selectMode = false;
        ViewAnimations.slideOutToBottom(operationsLayout, 250);
        supportInvalidateOptionsMenu();
    }

    /**
     * Enters selection mode on every loaded adapter and clears `selectedPaths`, so each selection
     * session starts empty. The operations bar is made visible before it is animated in.
     */
    private void findToolbarViews() {
        if (docAdapter != null) {
            docAdapter.setSelectionMode(true);
        }
        if (otherAdapter != null) {
            otherAdapter.setSelectionMode(true);
        }
        if (imageAdapter != null) {
            imageAdapter.setSelectMode(true);
        }
        selectedPaths.clear();
        selectMode = true;
        operationsLayout.setVisibility(View.VISIBLE);
        ViewAnimations.slideInFromBottom(operationsLayout, 250);
        supportInvalidateOptionsMenu();
    }

    /**
     * Opens the selected-files list only when `SDCardActivity` holds at least one selection;
     * closing works at any time.
     */
    public void toggleSelectedView(){
        if(showingSelected){
            closeSelectedView();
        }
        else if(SDCardActivity.getSelectedCount() > 0){
            showSelectedView();
        }
    }

    private boolean isListShown(){
        return selectedListView.getVisibility() == View.VISIBLE;
    }

    /**
     * Builds one list from `SDCardActivity.selectedFiles`, then adds each entry of
     * `SDCardActivity.selectedPaths` wrapped as a `File` flagged `nativeFile`. The
     * `showingSelected` guard prevents a second adapter from being built while the list is open.
     */
    public void showSelectedView(){
        if(!showingSelected){
            showingSelected = true;
            readButton.setText("返回所有文件");

            this.initialSelectedSize = SDCardActivity.getSelectedCount();
            List<File> list = new ArrayList<>();
            for(int i = 0; i < SDCardActivity.selectedFiles.size(); ++i){
                list.add(SDCardActivity.selectedFiles.get(i));
            }
            for(int i = 0; i < SDCardActivity.selectedPaths.size(); ++i){
                File file = new File(new java.io.File(SDCardActivity.selectedPaths.get(i)), true);
                file.nativeFile = true;
                list.add(file);
            }
            selectedAdapter = new FileSelectorAdapter(this, list);
            // Each click in the selected list has already changed the selection, so the send
            // button is refreshed and the list redrawn.
            selectedAdapter.setListener(selectedPath -> {
                    updateForSelectedChange();
                    selectedAdapter.notifyDataSetChanged();
            });
            selectedListView.setAdapter(selectedAdapter);
            selectedListView.setVisibility(View.VISIBLE);
            ViewAnimations.slideInFromBottom(selectedListView, 300);
        }
    }

    /**
     * The tab adapters are redrawn only when the selection count changed while the list was open.
     * This call dereferences the document and other adapters directly, so it relies on the
     * attachments having loaded.
     */
    public void closeSelectedView(){
        if(showingSelected) {
            showingSelected = false;
            readButton.setText("查看选择文件");
            if (SDCardActivity.getSelectedCount() != this.initialSelectedSize) {
                docAdapter.notifyDataSetChanged();
                if (showImage) {
                    imageAdapter.notifyDataSetChanged();
                }
                otherAdapter.notifyDataSetChanged();
            }
            updateForSelectedChange();
            selectedListView.setAdapter(selectedAdapter);
            ViewAnimations.slideOutToBottom(selectedListView, 300);
        }
    }

    /**
     * Sets an image provider under the ALBUM flag; `onDestroy` releases it. Its default
     * drawable is black only when the width argument is 1, and null otherwise.
     */
    @Override
    public void initData() {
        ImageLoader.getInstance().setProvider(ImageLoader.Flag.ALBUM, new ImageProvider() {
            @Override
            public Drawable getDrawable(int width) {
                return width == 1 ?  getResources().getDrawable(R.color.black) : null;
            }
            @Override
            public boolean isCached(String path) {
                return true;
            }
            @Override
            public boolean isPending(String path) {
                return false;
            }

            @Override
            public String resolveUri(String path, int pow2SampleSize) {
                return null;
            }
        });

        //设置标签按钮
        tabWidth = AppCommonUtils.getScreenWidth(context) / tabs.size();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tabLine.getLayoutParams();
        params.width = (int)Math.floor(tabWidth);
        tabLine.setLayoutParams(params);

        for(int i=0; i<tabs.size(); i++){
            tabs.get(i).setOnClickListener(this);
        }

        final List<RelativeLayout>  pages = new ArrayList<>();

        //设置图片的gridview

        gridRecycler.setHasFixedSize(true);
        // Grid of 4 columns. Items of view type 0 (images) take one cell; any other view type
        // (section headers) takes all 4, so each header fills its own row.
        GridLayoutManager manager = new GridLayoutManager(context, 4);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (imageAdapter == null) return 1;
                int type = imageAdapter.getItemViewType(position);
                return type == 0 ? 1 : 4;
            }
        });
        gridRecycler.setLayoutManager(manager);
        gridRecycler.setItemAnimator(new DefaultItemAnimator());

        //设置doc的列表
        fileRecycler .setHasFixedSize(true);
        fileRecycler .setItemAnimator(new DefaultItemAnimator());
        fileRecycler .setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // 设置other的列表
        otherRecycler.setHasFixedSize(true);
        otherRecycler.setItemAnimator(new DefaultItemAnimator());
        otherRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // 加载数据
        loadDocAttachments();
        if(showImage){
            loadImageAttachments();
        }

        // Page order must match both `tabs` and the indices used in `onClick`.
        pages.add(filePage);
        if(showImage){
            pages.add(gridPage);
        }
        pages.add(otherPage);
        pager.setAdapter(new PagerAdapter(){

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            // Pages are built once and reused: they are removed here and added back as the same
            // view objects, never recreated.
            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager)container).removeView(pages.get(position));
            }


            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager)container).addView(pages.get(position));
                return pages.get(position);
            }
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setPosition(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tabLine.getLayoutParams();
                // The indicator follows the drag; for example, with `tabWidth` 360, position 1 and
                // offset 0.5, the left margin is 360 + 180 = 540.
                layoutParams.setMargins((int)(tabWidth * position + tabWidth * positionOffset), 0, 0, 0);
                tabLine.setLayoutParams(layoutParams);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Highlights the first tab. The empty views show at this point because the adapters are
        // still null until their callbacks run.
        setPosition(0);
        updateEmptyViews();
    }

    /**
     * Sorts every non-image attachment by the icon its suffix maps to: the Excel, PDF, PPT, text
     * and Word icons go to the documents tab, and everything else goes to the other tab. Both
     * adapters are replaced on each call.
     */
    private void loadDocAttachments() {
        //加载文档数据
        AppContext.instance.getModelManager().getAttachmentModel().listFiles(result -> {
                docFiles = new ArrayList<>();
                otherFiles = new ArrayList<>();
                for(File file : result){
                    FileIconHelper.Icon icon = FileIconHelper.iconsByExtension.get(file.getNameSuffix().toLowerCase());
                    // Images and videos have their own tab (or none), so they are left out here.
                    if (icon == FileIconHelper.Icon.image || icon == FileIconHelper.Icon.video) {
                        continue;
                    }
                    if (icon == FileIconHelper.Icon.excel || icon == FileIconHelper.Icon.pdf
                            || icon == FileIconHelper.Icon.ppt || icon == FileIconHelper.Icon.txt
                            || icon == FileIconHelper.Icon.word) {
                        docFiles.add(file);
                    } else {
                        otherFiles.add(file);
                    }
                }

                docAdapter = new FileListAdapter(context, docFiles);
                docAdapter.setSelectionCallback(FileBrowserActivity.this);
                if (mode == 1) {
                    docAdapter.setSelectionMode(true);
                }

                otherAdapter = new FileListAdapter(context, otherFiles);
                otherAdapter.setSelectionCallback(FileBrowserActivity.this);
                if (mode == 1) {
                    otherAdapter.setSelectionMode(true);
                }

                fileRecycler.setAdapter(docAdapter);
                docAdapter.notifyDataSetChanged();
                otherRecycler.setAdapter(otherAdapter);
                otherAdapter.notifyDataSetChanged();
                updateEmptyViews();
                // The menu depends on the item counts that just changed, so it is rebuilt here.
                supportInvalidateOptionsMenu();
        });
    }

    /**
     * Builds one flat `MediaList` for the grid. A section-header `Image` is inserted whenever
     * the time type differs from the previous item's, so types [0,0,1] give header, image, image,
     * header, image. Starting `lastType` at -2 gives the first item a header unless its own type
     * is -2.
     */
    private void loadImageAttachments() {
        //加载图片
        AppContext.instance.getModelManager().getAttachmentModel().loadChatImages(result -> {
                imageItems = result;
                imageGroup = new MediaList();
                imageGroup.setDirName("所有图片");
                int lastType = -2;
                for(ChatImageInfo item : result){
                    // The time group of an image is its position field.
                    if(item.getPosition() != lastType){ // 只显示分段时间标题
                        Image image = new Image("");//sectionheader
                        image.setTimeType(item.getPosition());
                        image.setSectionHeader(true);
                        lastType = image.getTimeType();
                        imageGroup.add(image);
                    }
                    Image image = new Image(item.getImageInfo().getPath());
                    image.setSectionHeader(false);
                    image.setTimeType(item.getPosition());
                    // A path ending in ".mp4" is marked as video (type 1); any other path is type
                    // 0.
                    image.type = image.path.endsWith(".mp4") ? 1 : 0; // 判断是否视频
                    imageGroup.add(image);
                }
                imageAdapter = new AlbumGridAdapter(context, imageGroup);
                imageAdapter.setListener(FileBrowserActivity.this);
                if (mode == 1) {
                    imageAdapter.setSelectMode(true);
                }
                gridRecycler.setAdapter(imageAdapter);

                updateEmptyViews();

        });
    }

    /**
     * Colours the tab at `position` with the theme blue and every other tab black; called from the
     * page listener and once at start-up.
     */
    public void setPosition(int position) {
        for (int i = 0; i < tabs.size(); i++) {
            if(i == position){
                int logo_blue = getResources().getColor(R.color.logo_blue);
                ((TextView) tabs.get(i)).setTextColor(logo_blue);
            }
            else{
                ((TextView) tabs.get(i)).setTextColor(Color.rgb(0, 0, 0));
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        ImageLoader.getInstance().releaseFlag(ImageLoader.Flag.ALBUM);
    }

    /**
     * Wraps each directory entry in the app's `File` type and sorts them by that type's natural
     * ordering.
     */
    public List<File> getFileList(String path) {
        java.io.File dir = new java.io.File(path);
        java.io.File[] fileArray = dir.listFiles();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < fileArray.length; i++) {
            files.add(new File(fileArray[i], true));
        }
        Collections.sort(files);
        return files;
    }

    @Override
    public void loadData() {
        this.updateForSelectedChange();
    }
    /**
     * Linear search over the grid list, so the index counts section headers. It returns 0 when the
     * path is absent, which cannot be told apart from a match at index 0.
     */
    public int getImagePosition(String path) {
        int position = 0;
        for(int i = 0; i < imageGroup.size(); ++i){
            if(imageGroup.get(i).path.equals(path)){
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    public void onClick(View v) {
        // The other tab is at pager index 2 when images are shown and at index 1 when they are
        // hidden.
        switch(v.getId()){
            case R.id.file_button: //文档
                pager.setCurrentItem(0);
                break;
            case R.id.image_button: //图片
                pager.setCurrentItem(1);
                break;
            case R.id.other_button: //其他
                pager.setCurrentItem(showImage ? 2 : 1);
                break;
            case R.id.file_read_button: //选择文件列表
                toggleSelectedView();
                break;
            case R.id.toolbar_text_button: // 确定发送
                send(true);
                break;
            case R.id.actionDelete: //删除
                confirmDelete();
                break;
            case R.id.actionRepost: // 转发
                shareSelectedFiles();
                break;
            case R.id.delete_button: // 删除
                deleteSelectedFiles();
        }
    }

    // 删除选择文件
    private void deleteSelectedFiles() {
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.disableCancel();
        dialog.show("正在删除");

        //异步删除文件
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() {
                long beginTimeMillis = System.currentTimeMillis();
                for (String path : selectedPaths) {
                    new java.io.File(path).delete();
                }
                // Pads the dialog to at least one second in total. A deletion taking 300 ms gives
                // a 700 ms delay; one taking 1500 ms gives 0.
                long deltaTimeMillis = Math.max(0, 1000 - (System.currentTimeMillis() - beginTimeMillis));

                //在主线程更新UI
                TaskExecutors.mainThread().postDelayed(new Task() {
                    @Override
                    public void run() {
                        dialog.dismissIfShowing();
                        setResult(RESULT_OK);
                        // Mode 3 leaves selection mode after deleting; mode 1 stays in it, with
                        // the adapters keeping their selection mode.
                        if (3 == mode) {
                            markSessionRead();
                        }
                        docAdapter.removeFiles(selectedPaths);
                        if (showImage) {
                            imageAdapter.removeFiles(selectedPaths);
                        }
                        otherAdapter.removeFiles(selectedPaths);
                        selectedPaths.clear();
                        updateForSelectedChange();
                    }
                }, deltaTimeMillis);
            }
        });
    }

    // 分享文件
    private void shareSelectedFiles() {
       if(selectedPaths.size() > 9){
           showHint("最多只允许转发9个文件", false);
       }else {
           ArrayList<String> sessionIdList = new ArrayList<>();
           ArrayList<Long> msgIdList = new ArrayList<>();
           for (String path : selectedPaths) {
               File f = docAdapter.findFile(path);
               if (f == null && showImage) {
                   f = imageAdapter.findFile(path);
               }
               if (f == null) {
                   f = otherAdapter.findFile(path);
               }

               if (f != null) {
                   sessionIdList.add(f.getSessionId());
                   msgIdList.add(f.getMsgId());
               }
           }
           ActivityLauncher.shareSessionsAndMessages(this, sessionIdList, msgIdList, REQ_SHARE);
       }
    }

    // 确认删除
    private void confirmDelete() {
        TextDialog dialog = new TextDialog(this);
        dialog.setHeading("提示");
        dialog.setText("确认删除文件？");
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setPositiveText("确定");
        dialog.setListener(text -> {
                if (text.equals("确定")) {
                    deleteSelectedFiles();
                }
        });
        dialog.setNegativeText("取消");
        dialog.show();
    }


    /**
     * `true` returns RESULT_OK to the caller. The home button calls this with `false`, so leaving
     * that way reports RESULT_CANCELED.
     */
    public void send(boolean ack) {
        setResult(ack ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * Searches `imageItems`, which has no section headers, by file id. It returns -1 when the
     * id is absent, unlike `getImagePosition`, which returns 0.
     */
    public int getPosition(String msgId) {
        int value = -1;
        for(int i = 0; i < imageItems.size(); ++i){
            if(msgId.equals(imageItems.get(i).getImageInfo().getFileId())){
                value = i;
                break;
            }
        }

        return value;
    }

    /**
     * An adapter that is still null counts as empty. The grid's empty view is shown only when
     * images are enabled.
     */
    private void updateEmptyViews() {
        if(showImage && (imageAdapter == null || imageAdapter.getItemCount() == 0)){
            emptyViewOther.setVisibility(View.VISIBLE);
        }
        else{
            emptyViewOther.setVisibility(View.GONE);
        }

        if(docAdapter == null || docAdapter.getItemCount() == 0){
            emptyViewDocs.setVisibility(View.VISIBLE);
        }
        else{
            emptyViewDocs.setVisibility(View.GONE);
        }

        if(otherAdapter == null || otherAdapter.getItemCount() == 0){
            emptyViewImage.setVisibility(View.VISIBLE);
        }
        else{
            emptyViewImage.setVisibility(View.GONE);
        }
    }

    /**
     * A successful share leaves selection mode and shows a success hint; other results and request
     * codes change nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode){
                case REQ_SHARE:
                    markSessionRead();
                    showHint("转发成功", true);
                    break;

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back first closes the type-2 selected list if it is visible, then leaves selection mode, and
     * only after both closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (2 == this.type && isListShown()) {
            closeSelectedView();
        } else if (selectMode) {
            markSessionRead();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Repost and delete are enabled and blue only while at least one path is selected; otherwise
     * they are disabled and grey.
     */
    private void updateRepostDeleteButtons() {
        boolean enabled = selectedPaths.size() > 0;
        int color = selectedPaths.size() > 0 ? R.color.logo_blue : R.color.lightgray;
        repostButton.setEnabled(enabled);
        repostButton.setTextColor(getResources().getColor(color));
        deleteActionButton.setEnabled(enabled);
        deleteActionButton.setTextColor(getResources().getColor(color));
    }

    /**
     * Shows the total byte size of the selected files as the space a delete would free, and
     * enables the delete button only when something is selected.
     */
    private void updateDeleteTip() {
        if (selectedPaths.size() > 0) {
            long freeSpace = countSelectedFileSize();
            deleteTipText.setText("可释放大小：" + FileUtils.formatFileSize(freeSpace));
            deleteButton.setEnabled(true);
        } else {
            deleteTipText.setText("可释放大小：0B");
            deleteButton.setEnabled(false);
        }
    }

    /**
     * With 3 of 9 selected, the button label gets "(3/9)" appended and is enabled; with none
     * selected it keeps the plain label and is disabled. The read button turns blue only while
     * something is selected.
     */
    private void updateSendButton(){
        String send = "发送";

        if(SDCardActivity.getSelectedCount() > 0){
            send = send + "(" + SDCardActivity.getSelectedCount() + "/" + SDCardActivity.getMaxSelectedSize() + ")";
            sendButton.setEnabled(true);
        }
        else{
            sendButton.setEnabled(false);
        }
        sendButton.setText(send);

        if(SDCardActivity.getSelectedCount() > 0){
            readButton.setTextColor(getResources().getColor(R.color.logo_blue));
        }
        else{
            readButton.setTextColor(Color.GRAY);
        }
    }

    /**
     * Sums `java.io.File.length()` over `selectedPaths`; a path that no longer exists adds 0.
     */
    public long countSelectedFileSize() {
        long size = 0;
        for (String path : selectedPaths) {
            java.io.File file = new java.io.File(path);
            size += file.length();
        }
        return size;
    }

    /**
     * Single refresh point after any selection change: it updates the bottom bar for the current
     * type, then the empty views.
     */
    public void updateForSelectedChange(){
        switch (type){
            case 1 : updateRepostDeleteButtons(); break;
            case 2 : updateSendButton(); break;
            case 3 : updateDeleteTip(); break;
        }

        updateEmptyViews();
    }

    // SelectionListener, as FileListAdapter and AlbumGridAdapter call it: isSelected adds a path,
    // isSelectable removes one, isChecked asks, onSelectionSet adds a group, and clearSelection
    // (a long press) starts selection mode.
    @Override
    public boolean isSelected(String path) {
        boolean result = true;
        if (type == 2) {
            if (SDCardActivity.isSelectionFull()) {
                this.showHint("最多选择" + SDCardActivity.getMaxSelectedSize() + "个文件", false);
                return false;
            } else {
                SDCardActivity.addPath(path);

            }
        } else {
            if (selectedPaths.size() >= maxSelected) {
                this.showHint("最多选择" + maxSelected + "个文件", false);
                return false;
            } else {
                result = selectedPaths.add(path);
            }
        }
        this.updateForSelectedChange();
        return result;
    }

    @Override
    public boolean isSelectable(String path) {
        boolean result = true;
        if (type == 2) {
            SDCardActivity.removePath(path);
        } else {
            result = selectedPaths.remove(path);
        }
        this.updateForSelectedChange();
        return result;
    }

    @Override
    public boolean isChecked(String path) {
        if ( type == 2)
            return SDCardActivity.containsPath(path);
        else
            return selectedPaths.contains(path);
    }

    @Override
    public boolean onSelectionSet(HashSet<String> other) {
        boolean res = false;
        int count = 0;
        for (String path : other) {
            if (!isChecked(path)) {
                ++count;
            }
        }

        int maxSelectedCount;
        if (type == 2) {
            maxSelectedCount = SDCardActivity.getMaxSelectedSize();
        } else {
            maxSelectedCount = maxSelected;
        }

        int selectedCount = type == 2 ? SDCardActivity.getSelectedCount() : selectedPaths.size();
        if (maxSelectedCount < count + selectedCount) {
            showHint("最多选择" + maxSelectedCount + "个文件", false);
        } else {
            for (String path : other) {
                if (type == 2) {
                    SDCardActivity.addPath(path);
                } else {
                    selectedPaths.add(path);
                }
            }
            this.updateForSelectedChange();
            res = true;
        }
        return res;
    }

    @Override
    public void clearSelection() {
        this.findToolbarViews();
    }
}
