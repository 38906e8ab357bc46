/*
 * Shows the items of the static media list in a swipeable full-screen pager, starting at the index
 * passed in. In select mode it also lets the user tick items up to a limit and then returns the
 * chosen paths. readIntent reads the limits and the selected-path list from the intent. initViews
 * registers a PREVIEW image provider, builds the pager adapter and adds page listeners that keep
 * currentIndex matched to the visible page. Every selection change goes through toggleSelect or
 * deselect, which change selectedPaths and then refresh the send button, checkbox, title and size
 * text. The caller must set mediaList before launch, and onDestroy clears it.
 */
package im.xinda.youdu.ui.activities;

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

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.CommonConfig;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.loader.ImageProvider;
import im.xinda.youdu.ui.loader.ImageTarget;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.utils.IntentBuilder;
import im.xinda.youdu.ui.widget.AdjustSelfImageView;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.DispatchViewPager;
import im.xinda.youdu.utils.MediaList;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

public class GalleryActivity extends BaseActivity {

    /**
     * Kept so lambdas and the anonymous adapter can pass the activity where a Context is needed.
     */
    private Context context = this;
    private DispatchViewPager viewPager;
    private PagerAdapter pagerAdapter;
    /**
     * How many paths this screen may hold in selectedPaths; 9 when the intent has no "size" extra.
     */
    private int maxSelectCount;
    /**
     * Total shown in the send counter; the gap showSize - maxSelectCount is added to the count as
     * items picked before.
     */
    private int showSize;
    /**
     * Page now on screen; the checkbox, the PREVIEW provider, the title and the size text all read
     * it.
     */
    private int currentIndex;

    /**
     * Created only in onCreateOptionsMenu in select mode, so updateSendButton relies on the menu
     * having been built.
     */
    private ColorGradButton sendButton;
    private String confirmText;
    /**
     * Comes from the "list" extra, is changed in place, and is handed back in the result intent on
     * exit.
     */
    private ArrayList<String> selectedPaths;

    /**
     * When false the bottom bar is hidden, no send menu is built and the checkbox icon is never
     * updated.
     */
    private boolean selectMode = true;
    private TextView sizeText;
    private RelativeLayout bottomBar;
    private LinearLayout originalLayout;
    private ImageView originalIcon;
    private ImageButton selectButton;
    /**
     * Static, so it is shared with the code that fills it before launch; onDestroy sets it to
     * null, so each launch must set it again.
     */
    public static MediaList mediaList;
    /**
     * Last page given a PREVIEW load, so onPageScrolled loads a settled page only once.
     */
    private int lastLoadedIndex;

    @Override
    public boolean readIntent(Intent intent) {
        // Defaults: limit 9, start index 0, counter total 9, select mode on; "list" has no default
        // and the selection code reads it directly.
        maxSelectCount = intent.getIntExtra("size", 9);
        currentIndex = intent.getIntExtra("index", 0);
        showSize = intent.getIntExtra("showSize", 9);
        selectMode = intent.getBooleanExtra("isSelectMode", true);
        selectedPaths = intent.getStringArrayListExtra("list");
        confirmText = intent.getStringExtra("confirmText");
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_gallery;
    }

    @Override
    public void configureToolbar(ToolbarConfig config) {
        config.showTitle = false;
        config.navigationIcon = NavigationIcon.BACK;
        config.title = "";
    }

    @Override
    public void bindViews() {
        sizeText = (TextView) findViewById(R.id.gallery_original_size);
        originalIcon = (ImageView) findViewById(R.id.gallery_original_button);
        originalLayout = (LinearLayout) findViewById(R.id.gallery_original_ll);
        selectButton = (ImageButton) findViewById(R.id.gallery_select);
        viewPager = (DispatchViewPager) findViewById(R.id.vpager);

        // Tapping the checkbox removes the current path if it is selected; otherwise toggleSelect
        // tries to add it and may refuse because of the limit or the video size.
        selectButton.setOnClickListener(v -> {
            boolean selected = isSelected(mediaList.get(currentIndex).path);
            if (selected) {
                deselect(currentIndex);
            } else {
                toggleSelect(currentIndex);
            }
            // The title refresh also recomputes the size text, since the selected total may have
            // changed.
            updateTitle();
            updateSelectIcon();
        });

        bottomBar = (RelativeLayout) findViewById(R.id.gallery_bottom_bar);
    }

    @Override
    public void initViews() {
        // Black toolbar at alpha 230 of 255, so photos show faintly behind it.
        toolbar.setBackgroundColor(Color.argb(230, 0, 0, 0));
        // Tells the loader how to handle PREVIEW loads while this screen is open; onDestroy
        // unregisters it. Type 1 gets a black colour drawable and every other type gets none.
        ImageLoader.getInstance().registerProvider(ImageLoader.Flag.PREVIEW, new ImageProvider() {
            @Override
            public Drawable getDrawable(int type) {
                switch (type) {
                    case 1:
                        return getResources().getDrawable(R.color.black);
                    case 2:
                        return null;
                }
                return null;
            }

            @Override
            public boolean isCached(String path) {
                // A path counts as cached only if it belongs to the current page or a direct
                // neighbour. For example, at currentIndex 0 indexes -1 to 1 are checked, and the
                // bounds test skips -1.
                for (int i = (currentIndex - 1); i <= currentIndex + 1; i++) {
                    if (i < 0 || i >= mediaList.size()) {
                        continue;
                    }
                    if (mediaList.get(i).path.equals(path)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean isPending(String path) {
                return false;
            }

            @Override
            public String resolveUri(String s, int width) {
                return null;
            }
        });
        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                // Reports zero pages while mediaList is null, so the adapter can be built before
                // the list is set.
                return mediaList == null ? 0 : mediaList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                View mView = (View) object;
                ((ViewPager) container).removeView(mView);
            }

            @Override
            public Object instantiateItem(View container, int position) {
                // Each page is inflated fresh; its file suffix decides which of the three child
                // views is used.
                View view = View.inflate(context, R.layout.gallery_item, null);
                AdjustSelfImageView imageView = (AdjustSelfImageView) view.findViewById(R.id.img);
                ImageView videoIcon = (ImageView) view.findViewById(R.id.video_icon);
                GifImageView gifView = (GifImageView) view.findViewById(R.id.gifView);

                String path = mediaList.get(position).path;
                // The type is judged only by a case-sensitive suffix, so a ".GIF" file goes down
                // the still-image path.
                boolean isGif = path.endsWith(".gif");
                boolean isVideo = path.endsWith(".mp4");

                videoIcon.setVisibility(isVideo ? View.VISIBLE : View.GONE);

                imageView.setVisibility(isGif ? View.GONE : View.VISIBLE);
                gifView.setVisibility(isGif ? View.VISIBLE : View.GONE);

                if (isGif) {
                    File file = new File(path);
                    gifView.setImageURI(Uri.fromFile(file));
                } else {
                    // Tags the view with its page index, so the scroll listeners can find a page's
                    // view among the pager's children.
                    imageView.setPosition(position);
                    // Only the visible page gets a PREVIEW load at once. Neighbours get a lighter
                    // ALBUM load and are upgraded in onPageScrolled when they come to rest.
                    if (position == currentIndex) {
                        lastLoadedIndex = position;
                        loadPreview(imageView, path);
                    } else {
                        ImageLoader.getInstance().load(imageView, path, ImageLoader.Flag.ALBUM);
                    }

                    // Video frames can't be zoomed by touch; a tap opens the video player with the
                    // file path.
                    imageView.setTouchEnable(!isVideo);

                    if (isVideo) {
                        imageView.setOnClickListener(v -> {
                            ActivityLauncher.openVideoPath(context, path);
                        });
                    }
                }

                ((ViewPager) container).addView(view, 0);
                // The inflated view itself is the page key: isViewFromObject matches it by
                // identity and destroyItem removes it.
                return view;
            }
        };

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Updated before the title and icon refresh, because both read currentIndex and
                // the pager's copy.
                currentIndex = position;
                viewPager.setCurrentIndex(currentIndex);
                updateTitle();
                updateSelectIcon();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // An offset near zero means the pager rests exactly on a page. Example: swiping
                // from page 2 to page 3 ends with position 3, offset 0 and lastLoadedIndex 2, so
                // page 3 gets a PREVIEW load and later callbacks at rest are skipped.
                if (Math.abs(positionOffset) < 0.000001 && lastLoadedIndex != position) {
                    lastLoadedIndex = position;
                    for (int i = 0; i < viewPager.getChildCount(); i++) {
                        AdjustSelfImageView imageView = (AdjustSelfImageView) viewPager.getChildAt(i).findViewById(R.id.img);
                        if (imageView.getPosition() == position) {
                            loadPreview(imageView, mediaList.get(position).path);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {
                // The value is a scroll state (0 to 2), not a page. Once the pager is idle, the
                // zoom of every page other than the current one is reset.
                if (position == ViewPager.SCROLL_STATE_IDLE) {
                    for (int i = 0; i < viewPager.getChildCount(); i++) {
                        AdjustSelfImageView imageView = (AdjustSelfImageView) viewPager.getChildAt(i).findViewById(R.id.img);
                        if (imageView.getPosition() != currentIndex)
                            imageView.resetMatrix();
                    }
                }
            }
        });

        // The page count is passed to DispatchViewPager once here, after the adapter is set.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPagerCount(pagerAdapter.getCount());
        // false jumps straight to the start page with no scroll animation.
        viewPager.setCurrentItem(currentIndex, false);

        if (!selectMode) {
            bottomBar.setVisibility(View.GONE);
        }

        // The original-size choice is a static flag on AlbumActivity, so the album screen sees the
        // same setting.
        originalLayout.setOnClickListener(v -> {
            AlbumActivity.sendOriginal = !AlbumActivity.sendOriginal;
            updateOriginalInfo();
        });
        originalLayout.setVisibility(AlbumActivity.hideOriginalOption ? View.GONE : View.VISIBLE);

    }

    /**
     * For a still image, shows the original label with the summed size of all selected files, e.g.
     * two 1 MB files add "(2 MB)" in formatted form, and no bracket when the sum is 0. For a video
     * or GIF, it shows only that file's size and hides the toggle icon.
     */
    private void updateOriginalInfo() {
        if (!mediaList.get(currentIndex).path.endsWith(".mp4") && !mediaList.get(currentIndex).path.endsWith(".gif")) {
            originalIcon.setVisibility(View.VISIBLE);
            String selectPicsSize = "";
            long selectPics = 0;
            for (String path : selectedPaths) {
                selectPics += FileUtils.getFileLength(path);
            }

            if (AlbumActivity.sendOriginal) {
                // The icon mirrors the shared sendOriginal flag.
                originalIcon.setImageResource(R.drawable.a18340_003);
            } else {
                originalIcon.setImageResource(R.drawable.a18340_005);
            }

            if (selectPics > 0) {
                selectPicsSize = "(" + FileUtils.formatFileSize(selectPics) + ")";
            }

            sizeText.setText(ResourceUtils.getString(R.string.original_picture) + selectPicsSize);
        } else {
            long fileSize = FileUtils.getFileLength(mediaList.get(currentIndex).path);
            originalIcon.setVisibility(View.GONE);
            String sizeDescription;
            if (mediaList.get(currentIndex).path.endsWith(".mp4")) {
                sizeDescription = ResourceUtils.getString(R.string.fs_video_size, FileUtils.formatFileSize(fileSize));
            } else {
                sizeDescription = ResourceUtils.getString(R.string.fs_gif_size, FileUtils.formatFileSize(fileSize));
            }
            sizeText.setText(sizeDescription);
        }
    }


    private void loadPreview(ImageTarget target, String path) {
        ImageLoader.getInstance().load(target, path, ImageLoader.Flag.PREVIEW);
    }

    @Override
    public void onPostInit() {
        updateTitle();
        updateSelectIcon();
    }

    /**
     * Shows a 1-based position: currentIndex 0 in a list of 5 gives "(1/5)".
     */
    public void updateTitle() {
        updateOriginalInfo();
        getTitleBar().setTitle("(" + (currentIndex + 1) + "/" + mediaList.size() + ")");
    }

    public void refreshSelection() {
        updateSendButton();
        updateSelectIcon();
    }

    public void updateSendButton() {
        String title = confirmText;
        // Example: showSize 9, maxSelectCount 7 and 1 path picked here gives 1 + 2 = 3, shown as
        // "(3/9)". With no prior picks and nothing selected, the count is 0, so the button is
        // disabled and shows only confirmText.
        int selectCount = selectedPaths.size() + (showSize - maxSelectCount);
        if (selectCount > 0) {
            title += "(" + selectCount + "/" + showSize + ")";
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }
        sendButton.setText(title);
    }

    public void updateSelectIcon() {
        // In view-only mode the checkbox is left untouched.
        if (selectMode) {
            if (isSelected(mediaList.get(currentIndex).path)) {
                selectButton.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_click));
            } else {
                selectButton.setImageDrawable(getResources().getDrawable(R.drawable.checkbox));
            }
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
     * Only ever adds; removal is done by deselect. Returns false when the pick is refused.
     */
    public boolean toggleSelect(int index) {
        boolean result = true;

        String path = mediaList.get(index).path;

        //controll video file limit size
        if (path.endsWith(".mp4")) {
            // When a video upload config exists, a disabled setting or a file over the configured
            // value refuses the pick with a message; with no config, any video passes this check.
            CommonConfig commonConfig = AppContext.instance.getModelManager().getSettings().getVideoUploadConfig();
            if (commonConfig != null && (!commonConfig.isEnable() || (commonConfig.getValueByMB() < FileUtils.getFileLength(path)))) {
                ((BaseActivity) context).showMessage(ResourceUtils.getString(R.string.video_file_size_oversize), false);
                return false;
            }
        }


        // Both an already-selected path and a full list end here and show the same limit hint.
        if (!isSelected(path) && selectedPaths.size() < maxSelectCount) {
            addSelected(path);
            refreshSelection();
        } else {
            showMessage(ResourceUtils.getString(R.string.fs_select_picture_amount_hint, "" + maxSelectCount), false);
            result = false;
        }

        return result;
    }

    public void deselect(int index) {
        String path = mediaList.get(index).path;
        removeSelected(path);
        refreshSelection();
    }

    /**
     * Removes only the first equal path; the checks in toggleSelect keep duplicates from being
     * added.
     */
    public void removeSelected(String path) {
        for (int i = 0; i < selectedPaths.size(); i++) {
            if (selectedPaths.get(i).equals(path)) {
                selectedPaths.remove(i);
                break;
            }
        }
    }


    /**
     * Adds without checks; toggleSelect does the duplicate and limit tests before calling it.
     */
    public void addSelected(String path) {
        selectedPaths.add(path);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the provider and the shared list so a later gallery doesn't see this screen's
        // state.
        ImageLoader.getInstance().unregisterProvider(ImageLoader.Flag.PREVIEW);
        mediaList = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Only the first back event, not auto-repeats, ends the screen with the selection and
        // current index.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Passes false where the send button passes true, so the caller can tell leaving from
            // sending.
            setResult(RESULT_OK, IntentBuilder.buildIndexIntent(selectedPaths, currentIndex, false));
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (!selectMode) {
            result = super.onOptionsItemSelected(item);
        } else {
            switch (item.getItemId()) {
                // Home also returns the selection; super is still called after finish.
                case android.R.id.home:
                    setResult(RESULT_OK, IntentBuilder.buildIndexIntent(selectedPaths, currentIndex, false));
                    finish();
                    break;
                default:
                    break;
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        if (!selectMode) {
            result = super.onCreateOptionsMenu(menu);
        } else {
            // The send menu exists only in select mode, which is why sendButton is set only here.
            getMenuInflater().inflate(R.menu.menu_album, menu);

            MenuItem item = menu.findItem(R.id.album_send);
            View actionView = item.getActionView();
            sendButton = (ColorGradButton) actionView.findViewById(R.id.toolbar_text_button);
            sendButton.setOnClickListener(v -> {
                setResult(RESULT_OK, IntentBuilder.buildIndexIntent(selectedPaths, currentIndex, true));
                finish();
            });

            // Called here because sendButton was null until the action view was inflated.
            updateSendButton();
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

}
