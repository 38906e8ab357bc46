/*
 * Shows a swipeable full-screen preview of the images, GIFs and MP4 videos held in the static
 * previewList, and lets the user tick or untick each one into selectedPaths, up to maxCount. The
 * intent supplies the limits, the start page, the mode and the paths already selected. Paging
 * updates currentIndex, which drives the title, the checkbox, the original-size row and which
 * pages the PREVIEW loader may serve. Back, and in select mode home or send, finish with result -1
 * and the selection; only send passes true. onDestroy unregisters the loader and clears
 * previewList.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.item.UploadCfg;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.loader.ImageListener;
import im.xinda.youdu.loader.ImageLoader;
import im.xinda.youdu.loader.ImageTarget;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.IntentHelper;
import im.xinda.youdu.utils.PreviewList;
import im.xinda.youdu.widget.AdjustSelfImageView;
import im.xinda.youdu.widget.ColorGradButton;
import im.xinda.youdu.widget.DispatchViewPager;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

public class GalleryActivity extends BaseActivity {
    private Context context = this;
    /**
     * Static, so the caller fills it before starting this activity. The adapter, the title and the
     * loader all read it, and onDestroy sets it to null.
     */
    public static PreviewList previewList;
    /**
     * Taken from the intent's "list" extra. addPath and removePath change it in place, and it goes
     * back in every result intent.
     */
    private ArrayList<String> selectedPaths;
    /**
     * currentIndex is the shown page. maxCount caps selectedPaths. showSize is the total shown on
     * the send button.
     */
    private int currentIndex, maxCount, showSize;
    private PagerAdapter pagerAdapter;
    private ImageButton selectButton;
    private DispatchViewPager pager;
    private RelativeLayout bottomBar;
    private ColorGradButton sendButton;
    private boolean selectMode = true;
    /**
     * Position of the page that last got a PREVIEW load, so a page that has settled is not loaded
     * again.
     */
    private int loadedIndex;
    private TextView sizeText;
    private ImageView originalButton;
    private LinearLayout originalLayout;

    @Override
    public boolean handleIntent(Intent intent) {
        // Missing extras fall back to a limit and total of 9, page 0 and select mode.
        maxCount = intent.getIntExtra("size", 9);
        currentIndex = intent.getIntExtra("index", 0);
        showSize = intent.getIntExtra("showSize", 9);
        selectMode = intent.getBooleanExtra("isSelectMode", true);
        selectedPaths = intent.getStringArrayListExtra("list");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_gallery;
    }

    @Override
    public void initSetting(BaseActivity.ActionBarSettings settings) {
        settings.defaultStyle = false;
        settings.navigationIcon = BaseActivity.NavigationIcon.BACK;
        settings.title = "";
    }

    @Override
    public void findViewIds() {
        sizeText = (TextView) findViewById(R.id.gallery_original_size);
        originalButton = (ImageView) findViewById(R.id.gallery_original_button);
        originalLayout = (LinearLayout) findViewById(R.id.gallery_original_ll);
        selectButton = (ImageButton) findViewById(R.id.gallery_select);
        pager = (DispatchViewPager) findViewById(R.id.vpager);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = previewList.get(currentIndex).path;
                if (isSelected(path))
                    removeImage(currentIndex);
                else
                    addImage(currentIndex);

                updateTip();
                updateSelectedButton();
            }
        });
        bottomBar = (RelativeLayout) findViewById(R.id.gallery_bottom_bar);
    }

    @Override
    public void bindDataAndSetListeners() {
        // Alpha 230 of 255 gives a nearly opaque black toolbar over the images.
        toolbar.setBackgroundColor(Color.argb(230, 0, 0, 0));
        // The PREVIEW flag gets its own listener, which the loader consults; onDestroy unregisters
        // it.
        ImageLoader.getInstance().register(ImageLoader.Flag.PREVIEW, new ImageListener() {
            @Override
            public String getPath(String key, int num) {
                return null;
            }

            @Override
            public boolean isSelected(String s) {
                return false;
            }

            @Override
            public Drawable defaultDrawable(int column) {
                // Column 1 gets a black placeholder and any other column gets none.
                return column == 1 ? getResources().getDrawable(R.color.black) : null;
            }

            // only the current page and its direct neighbours get a preview
            @Override
            public boolean canLoad(String path) {
                // With currentIndex 5 this accepts positions 4, 5 and 6. At index 0, -1 is skipped
                // by the bounds check, and so is size() on the last page.
                for (int i = currentIndex - 1; i <= currentIndex + 1; i++)
                    if (i >= 0 && i < previewList.size() && previewList.get(i).path.equals(path))
                        return true;
                return false;
            }
        });

        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                // Guards against previewList being null after onDestroy.
                return (previewList == null) ? 0 : previewList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                View view = (View) object;
                ((ViewPager) container).removeView(view);
            }

            @Override
            public Object instantiateItem(View container, int position) {
                // Each page is inflated fresh, added at child index 0 and removed again in
                // destroyItem.
                View layout = View.inflate(context, R.layout.gallery_item, null);
                AdjustSelfImageView imageView = (AdjustSelfImageView) layout.findViewById(R.id.img);
                ImageView videoIcon = (ImageView) layout.findViewById(R.id.video_icon);
                GifImageView gifView = (GifImageView) layout.findViewById(R.id.gifView);
                final String path = previewList.get(position).path;

                // The type is chosen only by the case-sensitive extension, so ".GIF" or ".MP4"
                // files are treated as still images.
                boolean isGif = path.endsWith(".gif");
                boolean isVideo = path.endsWith(".mp4");
                videoIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);
                imageView.setVisibility(isGif ? View.GONE : View.VISIBLE);
                gifView.setVisibility(isGif ? View.VISIBLE : View.GONE);

                if (isGif) {
                    // GIFs are shown straight from the local file and skip the image loader.
                    gifView.setImageURI(Uri.fromFile(new File(path)));
                } else {
                    // The position is stored on the view so the scroll and idle handlers can match
                    // attached children to pages.
                    imageView.setPosition(position);
                    // The start page gets its PREVIEW at once, and loadedIndex is set so
                    // onPageScrolled does not load it a second time. Other pages get the ALBUM
                    // load first.
                    if (position == currentIndex) {
                        loadedIndex = position;
                        loadPreview(imageView, path);
                    } else {
                        ImageLoader.getInstance().loadImage(imageView, path, ImageLoader.Flag.ALBUM);
                    }
                    // Videos are not touch-enabled; a click on a video page opens the video player
                    // with the same path.
                    imageView.setTouchEnable(!isVideo);
                    if (isVideo) {
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Navigator.gotoVideoPlayer(context, path);
                            }
                        });
                    }
                }

                ((ViewPager) container).addView(layout, 0);
                return layout;
            }
        };

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // An offset of about 0 means the pager is resting on page arg0. For example, after
                // a swipe from page 2 to 3, loadedIndex is 2 and arg0 is 3, so page 3 gets its
                // PREVIEW once.
                if (Math.abs(arg1) < 0.000001 && loadedIndex != arg0) {
                    loadedIndex = arg0;

                    // Only attached children are searched; the one whose stored position equals
                    // arg0 gets the load.
                    for (int i = 0; i < pager.getChildCount(); i++) {
                        View layout = pager.getChildAt(i);
                        AdjustSelfImageView imageView = (AdjustSelfImageView) layout.findViewById(R.id.img);
                        if (imageView.getPosition() == arg0) {
                            loadPreview(imageView, previewList.get(arg0).path);
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int arg0) {
                // The title, the size row and the checkbox all read currentIndex, so it must be
                // updated before the refresh calls.
                currentIndex = arg0;
                pager.setCurrentIndex(currentIndex);

                updateTip();
                updateSelectedButton();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // arg0 here is a scroll state (0, 1 or 2), not a page. Once the pager is idle, the
                // zoom of every page other than the current one is reset.
                if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
                    for (int i = 0; i < pager.getChildCount(); i++) {
                        View layout = pager.getChildAt(i);
                        AdjustSelfImageView imageView = (AdjustSelfImageView) layout.findViewById(R.id.img);
                        if (imageView.getPosition() != currentIndex)
                            imageView.init();
                    }
                }
            }
        });
        pager.setAdapter(pagerAdapter);
        pager.setPagerCount(pagerAdapter.getCount());
        // Jumps to the start page without animation.
        pager.setCurrentItem(currentIndex, false);
        // In view-only mode the bottom bar with the original-size toggle is hidden.
        if (!selectMode) {
            bottomBar.setVisibility(View.GONE);
        }

        originalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is a static on AlbumActivity, shared with that screen, and each click
                // flips it.
                AlbumActivity.sendOriginal = !AlbumActivity.sendOriginal;
                updateOriginalButton();
            }
        });
    }

    /**
     * For a video or GIF page, shows only that file's size and hides the original checkbox.
     * Otherwise it sums the sizes of all selected paths, not just the current one, and shows the
     * checkbox in the state of sendOriginal.
     */
    private void updateOriginalButton() {
        long totalSize = 0;
        boolean isVideo;
        if (previewList.get(currentIndex).path.endsWith(".mp4") || previewList.get(currentIndex).path.endsWith(".gif")) {
            totalSize = FileUtils.getFileLength(previewList.get(currentIndex).path);
            originalButton.setVisibility(View.GONE);
            isVideo = previewList.get(currentIndex).path.endsWith(".mp4");
            String prefix = isVideo ? "视频大小：" : "GIF大小：";
            sizeText.setText(prefix + FileUtils.getFileSizeText(totalSize));
        } else {
            for (String path : selectedPaths) {
                totalSize += FileUtils.getFileLength(path);
            }
            originalButton.setVisibility(View.VISIBLE);
            if (AlbumActivity.sendOriginal) {
                originalButton.setImageResource(R.drawable.a18340_003);
            } else {
                originalButton.setImageResource(R.drawable.a18340_005);
            }
            // With selected files of 1 MB and 2 MB, the label gets the 3 MB total in brackets,
            // formatted by getFileSizeText. An empty selection or a total of 0 shows the bare
            // label.
            sizeText.setText("原图" + (totalSize <= 0 ? "" : "(" + FileUtils.getFileSizeText(totalSize) + ")"));
        }
    }

    private void loadPreview(ImageTarget target, final String path) {
        ImageLoader.getInstance().loadImage(target, path, ImageLoader.Flag.PREVIEW);
    }

    @Override
    public void setPart() {
        updateTip();
        updateSelectedButton();
    }

    public void updateTip() {
        updateOriginalButton();
        // The index in the title is 1-based, so currentIndex 0 of 12 pages shows "(1/12)".
        getSupportActionBar().setTitle("(" + (currentIndex + 1) + "/" + previewList.size() + ")");
    }

    public void updateButton() {
        updateSendButton();
        updateSelectedButton();
    }

    public void updateSendButton() {
        String text = "发送";
        // For example, with showSize 9, maxCount 6 and 2 paths selected, dis is 5: the button
        // reads "(5/9)" and is enabled. A dis of 0 or less disables it.
        int dis = selectedPaths.size() + (showSize - maxCount);
        if (dis > 0) {
            text = "发送(" + dis + "/" + showSize + ")";
            sendButton.setFocus(true);
            sendButton.setEnabled(true);
        } else {
            sendButton.setFocus(false);
            sendButton.setEnabled(false);
        }
        sendButton.setText(text);
    }

    public void updateSelectedButton() {
        // There is no checkbox to update in view-only mode.
        if (!selectMode) return;
        if (isSelected(previewList.get(currentIndex).path)) {
            selectButton.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_click));
        } else {
            selectButton.setImageDrawable(getResources().getDrawable(R.drawable.checkbox));
        }
    }

    public boolean isSelected(String path) {
        boolean isSelected = false;
        for (int i = 0; i < selectedPaths.size(); i++) {
            if (selectedPaths.get(i).equals(path)) {
                isSelected = true;
                break;
            }
        }
        return isSelected;
    }

    /**
     * Returns true only when the path was added. A video is refused when its upload config
     * disables video upload or its value is below the file length; a null config skips this check.
     * A path that is already selected, or a full selection, brings up the max-count hint.
     */
    public boolean addImage(int position) {
        String path = previewList.get(position).path;
        if (path.endsWith(".mp4")) {
            UploadCfg uploadCfg = ModelManager.getModelMgr().getDataManager().getSettingDataManager().getVideoUploadCfg();
            if (uploadCfg != null && (!uploadCfg.isEnable() || uploadCfg.getValue() < FileUtils.getFileLength(path))) {
                ((BaseActivity)context).showHint("视频文件大小超过限制，无法发送", false);
                return false;
            }
        }
        if (!isSelected(path) && selectedPaths.size() < maxCount) {
            addPath(path);
            updateButton();
            return true;
        } else {
            showHint("最多选择" + maxCount + "张图片", false);
            return false;
        }
    }

    public void removeImage(int position) {
        // Removes the path and refreshes both the send button and the checkbox.
        removePath(previewList.get(position).path);
        updateButton();
    }

    public void removePath(String path) {
        // Only the first matching entry is removed.
        for (int i = 0; i < selectedPaths.size(); i++) {
            if (selectedPaths.get(i).equals(path)) {
                selectedPaths.remove(i);
                break;
            }
        }
    }

    public void addPath(String path) {
        selectedPaths.add(path);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ImageLoader.getInstance().unregister(ImageLoader.Flag.PREVIEW);
        previewList = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 makes a held key act once. -1 is Activity.RESULT_OK, and false marks
        // a plain return rather than a send.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setResult(-1, IntentHelper.galleryBackIntent(selectedPaths, currentIndex, false));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In view-only mode home falls through to the base handling, which is not given the
        // selection.
        if (!selectMode) return super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(-1, IntentHelper.galleryBackIntent(selectedPaths, currentIndex, false));
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!selectMode) return super.onCreateOptionsMenu(menu);
        // The menu, and so sendButton, exist only in select mode. sendButton is assigned only
        // here, and updateSendButton sets its first text.
        getMenuInflater().inflate(R.menu.menu_album, menu);
        MenuItem sendItem = menu.findItem(R.id.album_send);
        sendButton = (ColorGradButton) sendItem.getActionView().findViewById(R.id.toolbar_text_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GalleryActivity.this.setResult(-1, IntentHelper.galleryBackIntent(selectedPaths, currentIndex, true));
                GalleryActivity.this.finish();
            }
        });
        updateSendButton();
        return super.onCreateOptionsMenu(menu);
    }
}
