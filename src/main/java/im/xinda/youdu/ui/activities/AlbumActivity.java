/*
 * Shows the device's images, and videos when asked, in a grid with an album list, and returns the
 * chosen paths to the caller. Intent extras set pick mode, the selection cap and the confirm text.
 * Once the storage permission is granted, an asynchronous load fills currentImages and albumMap,
 * and only then are the adapters and most listeners attached. selectedPaths is the shared
 * selection, kept in step with the preview button, the toolbar send button and the original-size
 * toggle. Full-screen browsing happens in a gallery selector that returns its list through request
 * code 1, and static fields carry the scroll window and album state that the image loader reads.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.loader.MediaLoader;
import im.xinda.youdu.ui.adapter.AlbumAdapter2;
import im.xinda.youdu.ui.adapter.AlbumAdapter3;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.loader.ImageProvider;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.navigation.PermissionUtils;
import im.xinda.youdu.ui.utils.IntentBuilder;
import im.xinda.youdu.ui.utils.ViewAnimations;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.utils.Image;
import im.xinda.youdu.utils.MediaList;
import im.xinda.youdu.utils.ResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlbumActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The ordered selection of file paths. It is replaced outright by the list the gallery
     * selector returns, and the image listener's isSelected reads it.
     */
    public List<String> selectedPaths;
    private MediaList currentImages;
    private int maxSelect;
    private GridView gridView;
    private ListView listView;
    private AlbumAdapter2 gridAdapter;
    private AlbumAdapter3 albumAdapter;
    private Map<String, MediaList> albumMap;

    private Button previewButton;
    private Button tipButton;
    private RelativeLayout wrapLayout;
    private RelativeLayout bottomBar;
    private boolean listShowing;
    private boolean pickMode;
    private Context context = this;

    private RelativeLayout originalLayout;
    private ImageButton originalButton;
    private TextView originalText;
    /**
     * Static, so it is shared across instances; handleIntent clears it at start, and resetOrgIB
     * forces it to false whenever the selection is empty.
     */
    public static boolean sendOriginal;
    /**
     * Set in pick mode, where a single tapped image is returned: the gallery then hides its
     * original-size option too.
     */
    public static boolean hideOriginalOption;

    private ColorGradButton sendButton;

    public static String selectedAlbumName;
    /**
     * firstVisibleIndex and visibleCount describe the grid's scroll window; onScroll updates them
     * and canLoad uses them to limit image loading.
     */
    public static int firstVisibleIndex;
    public static int visibleCount;
    /**
     * The position of the album currently shown. It is static, so a new instance of this activity
     * starts with whatever value it last held.
     */
    public static int selectedAlbumIndex;
    private String confirmText;
    /**
     * True when the gallery selector was opened from the preview button. onActivityResult then
     * skips scrolling the grid, because the returned index refers to the preview list rather than
     * the grid.
     */
    private boolean repeatSelect;
    private boolean showVideo;
    private boolean destroyed;

    private PermissionUtils.PermissionCallback permissionCallback = new PermissionUtils.PermissionCallback() {
        @Override
        public BaseActivity getActivity() {
            return AlbumActivity.this;
        }

        @Override
        public void onRequestResult(int flag, boolean authorized) {
            // Flag 1 is the storage request made in initData, and its result (or the permission
            // already held) starts loadImage.
            switch (flag) {
                case 1:
                    loadImage();
                    break;
            }
        }
    };

    @Override
    public boolean handleIntent(Intent intent) {
        // Reads the launch options: mode selects single-pick, size is the selection cap, and a
        // missing confirmText falls back to the send label. sendOriginal is cleared because it is
        // static and would otherwise keep an earlier value.
        Bundle bundle = intent.getExtras();
        pickMode = bundle.getBoolean("mode");
        maxSelect = bundle.getInt("size");
        confirmText = bundle.getString("confirmText");
        showVideo = bundle.getBoolean("showVideo");
        sendOriginal = false;
        hideOriginalOption = pickMode;
        if (confirmText == null) {
            confirmText = "发送";
        }
        return false;
    }

    @Override
    public void loadData() {
        // selectedPaths must exist before updatePreview and resetOrgIB, which both read it. With
        // the empty list, the preview button starts disabled and the original toggle starts off.
        selectedPaths = new ArrayList<>();
        updatePreview();
        resetOrgIB();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_album;
    }

    @Override
    public void configureToolbar(ToolbarConfig actionBarSettings) {
        actionBarSettings.showToolbar = true;
        actionBarSettings.title = "图片";
        actionBarSettings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        gridView = (GridView) findViewById(R.id.album_gridview);
        listView = (ListView) findViewById(R.id.album_listview);
        previewButton = (Button) findViewById(R.id.album_preview);
        tipButton = (Button) findViewById(R.id.album_tip);
        wrapLayout = (RelativeLayout) findViewById(R.id.album_wrap);
        bottomBar = (RelativeLayout) findViewById(R.id.album_bottom_bar);
        originalLayout = (RelativeLayout) findViewById(R.id.rlOrig);
        originalButton = (ImageButton) findViewById(R.id.isOriginal);
        originalText =  (TextView) findViewById(R.id.tvOrig);
        originalLayout.setOnClickListener(this);
        originalButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Flag 1 ties this request to onRequestResult; the scroll window starts at index 0
        // with 15 visible items.
        PermissionUtils.requestPermissionsInternal(permissionCallback, PermissionUtils.STORAGE_PERMISSIONS, 1, true);
        firstVisibleIndex = 0;
        visibleCount = 15;

        // Pick mode returns a single tapped image, so the preview and original-size controls are
        // hidden.
        if (pickMode) {
            previewButton.setVisibility(View.GONE);
            originalLayout.setVisibility(View.GONE);
        }
    }

    /**
     * When the asynchronous load finishes, its list becomes currentImages, albumMap is taken from
     * the same loader, and the grid and album list are built. The title is assigned right after
     * the load starts and is shown on tipButton once the load is done.
     */
    public void loadImage() {
        final MediaLoader albumLoader = new MediaLoader(this);
        albumLoader.setShowVideos(showVideo);
        albumLoader.loadAsync(new ResultCallback<MediaList>() {
            @Override
            public void onResult(MediaList mi) {
                if (destroyed) {
                    return;
                }
                currentImages = mi;
                albumMap = albumLoader.getAlbums();
                initGridViewAndListView();
                tipButton.setText(selectedAlbumName);
            }
        });
        selectedAlbumName = showVideo ? "图片和视频" : "所有图片";
        selectedAlbumIndex = 0;
    }

    public void initGridViewAndListView() {
        // The provider is set under the ALBUM flag and released again in onDestroy.
        ImageLoader.getInstance().setProvider(ImageLoader.Flag.ALBUM, new ImageProvider() {
            @Override
            public Drawable getDrawable(int id) {
                // Id 1 gets a black placeholder; any other id gets none.
                if (id == 1) {
                    return getResources().getDrawable(R.color.black);
                } else {
                    return null;
                }
            }

            @Override
            public boolean isCached(String curPath) {
                // Album cover paths always load, and so does a path missing from currentImages.
                // Other paths load only within six items either side of the visible window; with
                // firstVisibleIndex 20 and visibleCount 15, indices 14 through 40 load.
                if (albumAdapter.containsPath(curPath)) {
                    return true;
                }
                int index = indexOfPath(curPath);
                if (index == -1) {
                    return true;
                }
                return index >= firstVisibleIndex - 6 && index < firstVisibleIndex + visibleCount + 6;
            }

            // A linear search, so each canLoad call may scan the whole current album.
            private int indexOfPath(String path) {
                for (int i = 0; i < currentImages.size(); i++) {
                    if (currentImages.get(i).path.equals(path)) {
                        return i;
                    }
                }
                return -1;
            }

            @Override
            public boolean isPending(String path) {
                for (int i = 0; i < selectedPaths.size(); i++) {
                    String curPath = selectedPaths.get(i);
                    if (curPath.equals(path)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public String resolveUri(String name, int flags) {
                return null;
            }
        });
        gridAdapter = new AlbumAdapter2(context, currentImages, pickMode);
        gridView.setAdapter(gridAdapter);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visible, int totalItemCount) {
                // A report with no visible items is ignored, so the window keeps its last value.
                // visibleCount never drops below 15; 12 visible items still count as 15.
                if (visible != 0) {
                    firstVisibleIndex = firstVisibleItem;
                    visibleCount = Math.max(15, visible);
                }
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg, int which, long id) {
                String p = currentImages.get(which).path;
                // Pick mode returns the tapped path at once. Otherwise the gallery selector opens
                // at the tapped position with a copy of the selection, so its changes reach this
                // activity only through onActivityResult.
                if (pickMode) {
                    List<String> list = new ArrayList<>();
                    list.add(p);
                    selectedPaths = list;
                    setResult(RESULT_OK, IntentBuilder.buildPathIntent(list, sendOriginal));
                    finish();
                } else {
                    ArrayList<String> temp = new ArrayList<>(selectedPaths);
                    repeatSelect = false;
                    ActivityLauncher.openGallery(context, currentImages, maxSelect, maxSelect, which, temp, confirmText, 1);
                }
            }
        });

        albumAdapter = new AlbumAdapter3(context, albumMap);
        listView.setAdapter(albumAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // Choosing a different album restarts the scroll window at 0, looks the album up
                // by its displayed name and reattaches the grid adapter; choosing the same album
                // only closes the list.
                if (which != selectedAlbumIndex) {
                    firstVisibleIndex = 0;
                    selectedAlbumIndex = which;
                    selectedAlbumName = albumAdapter.getAlbumName(selectedAlbumIndex);
                    currentImages = albumMap.get(selectedAlbumName);
                    gridAdapter.setMediaList(currentImages);
                    gridView.setAdapter(gridAdapter);
                    tipButton.setText(selectedAlbumName);
                }
                closeListView();
            }
        });
        wrapLayout.setOnClickListener(this);
        tipButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
    }

    public void showListView() {
        listShowing = true;
        listView.setVisibility(View.VISIBLE);
        wrapLayout.setVisibility(View.VISIBLE);
        // The bottom bar is opaque while the list is open and slightly translucent (alpha 230)
        // once it is closed.
        bottomBar.setBackgroundColor(Color.rgb(255, 255, 255));
        ViewAnimations.fadeIn(wrapLayout, 300L);
        ViewAnimations.slideInFromBottom(listView, 300L);
    }

    public void closeListView() {
        listShowing = false;
        bottomBar.setBackgroundColor(Color.argb(230, 255, 255, 255));
        listView.setAdapter(albumAdapter);
        ViewAnimations.fadeOutAndHide(wrapLayout, 300L);
        ViewAnimations.slideOutToBottom(listView, 300L);
    }

    public void toggleListView() {
        if (listShowing) {
            closeListView();
        } else {
            showListView();
        }
    }

    /**
     * Removes the first entry equal to path and refreshes the preview and the toolbar; if the path
     * is not selected, it returns false and changes nothing. updateToolbar uses sendButton, so
     * this cannot run before the menu has been created.
     */
    public boolean deselectPath(String path) {
        for (int i = 0; i < selectedPaths.size(); i++) {
            String p = selectedPaths.get(i);
            if (p.equals(path)) {
                selectedPaths.remove(i);
                if (selectedPaths.size() == 0 && previewButton.getVisibility() == View.VISIBLE) {
                    previewButton.setTextColor(Color.GRAY);
                    previewButton.setEnabled(false);
                }
                updatePreview();
                updateToolbar();
                return true;
            }
        }
        return false;
    }

    /**
     * Refuses once maxSelect paths are held and shows a hint naming the cap; with maxSelect 9, the
     * tenth add returns false and leaves the list unchanged.
     */
    public boolean selectPath(String path) {
        if (selectedPaths.size() < maxSelect) {
            selectedPaths.add(path);
            updatePreview();
            updateToolbar();
            return true;
        } else {
            showHint("最多选择" + maxSelect + "张图片", false);
            return false;
        }
    }

    /**
     * The label shows progress against the cap: 2 of 9 selected gives confirmText followed by
     * (2/9). With nothing selected, the send button is disabled and shows the bare confirmText.
     * Both branches redraw the original toggle.
     */
    public void updateToolbar() {
        final String title;
        if (selectedPaths.size() > 0) {
            title = confirmText + "(" + selectedPaths.size() + "/" + maxSelect + ")";
            sendButton.setEnabled(true);
            resetOrgIB();
        } else {
            sendButton.setEnabled(false);
            resetOrgIB();
            title = confirmText;
        }
        sendButton.setText(title);
    }

    /**
     * The preview button is enabled and black with a count, such as 预览(3) for three selections,
     * and disabled and grey with the bare label when nothing is selected.
     */
    public void updatePreview() {
        int color;
        boolean enableButton;
        String text;
        if (selectedPaths.size() > 0) {
            color = Color.BLACK;
            enableButton = true;
        } else {
            color = Color.GRAY;
            enableButton = false;
        }
        if (selectedPaths.size() > 0) {
            text = "预览(" + selectedPaths.size() + ")";
        } else {
            text = "预览";
        }
        previewButton.setEnabled(enableButton);
        previewButton.setTextColor(color);
        previewButton.setText(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.album_wrap:
                if (listShowing) closeListView();
                break;
            case R.id.album_tip:
                toggleListView();
                break;
            case R.id.album_preview:
                // The preview opens the selector over the selection alone, copied into a new
                // MediaList and starting at its first item.
                MediaList mi = new MediaList();
                for (int i = 0; i < selectedPaths.size(); i++) {
                    mi.add(new Image(selectedPaths.get(i)));
                }
                ArrayList<String> temp = new ArrayList<>(selectedPaths);
                repeatSelect = true;
                ActivityLauncher.openGallery(context, mi, mi.size(), mi.size(), 0, temp, confirmText, 1);
                break;
            // The row and its button both flip the static flag; resetOrgIB then redraws it and
            // clears it again if nothing is selected.
            case R.id.rlOrig:
            case R.id.isOriginal:
                sendOriginal = !sendOriginal;
                resetOrgIB();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    final ArrayList<String> list = result.getStringArrayListExtra("list");
                    boolean toSend = result.getBooleanExtra("send", false);
                    final int index = result.getIntExtra("index", 0);
                    selectedPaths = list;
                    if (toSend) {
                        setResult(RESULT_OK, IntentBuilder.buildPathIntent(selectedPaths, sendOriginal));
                        finish();
                    } else {
                        updatePreview();
                        updateToolbar();
                        if (!repeatSelect) {
                            gridView.post(new Runnable() {
                                @Override
                                public void run() {
                                    gridView.smoothScrollToPosition(index);
                                }
                            });
                        }
                        gridAdapter.notifyDataSetChanged();
                    }
                    // Cleared after every successful return, so the next grid tap starts from the
                    // default.
                    repeatSelect = false;
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in initGridViewAndListView.
        destroyed = true;
        ImageLoader.getInstance().releaseFlag(ImageLoader.Flag.ALBUM);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press while the album list is open closes the list instead of leaving;
        // repeat events from a held key pass through.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (listShowing) {
                closeListView();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_album, menu);
        // sendButton exists only from here on, and the toolbar helpers that use it depend on the
        // menu having been created. It starts disabled with the plain confirm text, and a click
        // returns the current selection together with the original flag.
        View actionView = menu.findItem(R.id.album_send).getActionView();
        sendButton = (ColorGradButton) actionView.findViewById(R.id.toolbar_text_button);
        sendButton.setEnabled(false);
        sendButton.setText(confirmText);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, IntentBuilder.buildPathIntent(selectedPaths, sendOriginal));
                finish();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * With no selection, the flag is forced off and the label is plain. Otherwise the icon follows
     * the flag, and the label shows the total file size of all selected paths, summed again from
     * the files on every call.
     */
    public void resetOrgIB() {
        if (selectedPaths.isEmpty()) {
            sendOriginal = false;
            originalButton.setImageResource(R.drawable.a18340_005);
            originalText.setText("原图");
        }else {
            if (sendOriginal) {
                originalButton.setImageResource(R.drawable.a18340_003);
            } else {
                originalButton.setImageResource(R.drawable.a18340_005);
            }
            long totalSizeInByte = 0l;
            for (String path : selectedPaths) {
                totalSizeInByte += FileUtils.getFileLength(path);
            }
            originalText.setText(String.format("原图(%s)", FileUtils.formatFileSize(totalSizeInByte)));
        }
    }
}
