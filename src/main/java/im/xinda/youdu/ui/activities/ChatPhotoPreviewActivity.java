/*
 * Shows a session's images in a four-column grid grouped under type headers, and lets the user
 * select images to save to the album or share to another app. The image list arrives through the
 * static previewImages field rather than the intent, and onDestroy clears it once the screen
 * finishes. The selection lives in selectedPaths, by local path. The adapter updates it through the SelectionListener callbacks, and the image
 * loader listener reads it to draw the selected state. markSessionRead refreshes the bottom
 * buttons and the title after each change. Tapping an image posts its position back through a
 * notification and closes the screen.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.ui.adapter.AlbumAdapter;
import im.xinda.youdu.ui.adapter.SelectionListener;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.loader.ImageProvider;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.utils.ViewAnimations;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ChatPhotoPreviewActivity extends BaseActivity implements SelectionListener {

    /**
     * Input shared through a static field and filled by the caller before starting. A null value
     * is replaced by an empty list, and onDestroy resets it to null.
     */
    public static List<ChatImageInfo> previewImages;
    private Context context = this;

    private boolean selectMode;


    private TextView saveButton;
    private LinearLayout bottomBar;
    private TextView shareButton;
    private RecyclerView recyclerView;
    private AlbumAdapter photoAdapter;

    private int position;

    /**
     * Paths the user has selected; it is created in setPart.
     */
    private HashSet<String> selectedPaths;

    /**
     * Converts the index into previewImages into the index in the adapter list, which adds a header
     * before each run of one type.
     */
    @Override
    public boolean handleIntent(Intent intent) {
        if (previewImages == null) {
            previewImages = new ArrayList<>();
        }
        position = intent.getIntExtra("position", 0);
        // For example, with types A,A,B,B and position 3, the count goes from 4 to 5 at the A-to-B
        // change. Index 5 is the last B in [hA,A,A,hB,B,B].
        int headPosition = position + 1;
        for (int i = 1; i <= position; i++) {
            if (previewImages.get(i).getPosition() != previewImages.get(i - 1).getPosition()) {
                headPosition++;
            }
        }
        position = headPosition;
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_chat_photo_preview;
    }

    @Override
    public void configureToolbar(ToolbarConfig settings) {
        settings.showToolbar = true;
        settings.title = "会话图片";
        settings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        saveButton = (TextView) findViewById(R.id.album_preview_save);
        bottomBar = (LinearLayout) findViewById(R.id.album_preview_save_Ll);
        recyclerView = (RecyclerView) findViewById(R.id.chat_photo_preview_recycler_view);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After saving, the screen returns to preview mode, which also clears the
                // selection.
                AppContext.instance.getModelManager().getAttachmentModel().saveImagesToGallery(selectedFileIds(), result -> {
                    showHint("保存成功", true);
                    setPreview();
                    markSessionRead();
                });

            }
        });

        shareButton = (TextView) findViewById(R.id.album_preview_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected pictures, decrypted into the share folder, are handed to an external app.
                AppContext.instance.getModelManager().getAttachmentModel().filterMissingIds(new HashSet<>(selectedFileIds()),
                        list -> ActivityLauncher.shareImages(context, list));
                setPreview();
                markSessionRead();

            }
        });
    }

    @Override
    public void initData() {
        List<ChatImageInfo> items = new ArrayList<>();
        for (ChatImageInfo photoItem : previewImages) {
            // Inserts an empty item carrying only the group whenever the group changes, so
            // A,A,B becomes hA,A,A,hB,B.
            if (items.size() == 0 || items.get(items.size() - 1).getPosition() != photoItem.getPosition()) {
                ChatImageInfo item = new ChatImageInfo();
                item.setPosition(photoItem.getPosition());
                items.add(item);
            }
            // A picture fetched after its chat row was read has no path there yet: a selection
            // (save, share) takes the local file of its attachment.
            if (StringUtils.isEmpty(photoItem.getImageInfo().getPath())) {
                photoItem.getImageInfo().setPath(AppContext.instance.getModelManager().getAttachmentModel().findAttachment(photoItem.getImageInfo().getFileId()).getFilePath());
            }
            items.add(photoItem);
        }
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers (view type not 0) span the full four columns and photos take one. Before
                // the adapter exists, every position gets 1.
                return photoAdapter != null && photoAdapter.getItemViewType(position) != 0 ? 4 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        photoAdapter = new AlbumAdapter(this, items);
        photoAdapter.setListener(this);
        recyclerView.setAdapter(photoAdapter);
        // Uses the header-adjusted position from handleIntent.
        recyclerView.smoothScrollToPosition(position);
    }

    @Override
    public void loadConfig() {
        // The provider reads selectedPaths, so it needs the set created just below before any
        // image is checked.
        ImageLoader.getInstance().setProvider(ImageLoader.Flag.CHAT_PREVIEW_MORE, new ImageProvider() {
            @Override
            public Drawable getDrawable(int defaultType) {
                return null;
            }

            @Override
            public boolean isCached(String path) {
                return true;
            }

            @Override
            public boolean isPending(String path) {
                return selectedPaths.contains(path);
            }

            @Override
            public String resolveUri(String path, int defaultType) {
                // A cell's file id: the picture's local file, its preview fetched when not yet on the phone.
                return AppContext.instance.getModelManager().getAttachmentModel().getFileInfo(path).first;
            }
        });
        selectedPaths = new HashSet<>();
    }

    /**
     * Finds the tapped message's index in previewImages, which has no headers, and reports it to
     * the chat screen.
     */
    public void openImage(long msgId) {
        for (int i = 0; i < previewImages.size(); i++) {
            if (previewImages.get(i).getFileSize() == msgId) {
                position = i;
                break;
            }
        }
        NotificationCenter.post("CHAT_PREVIEW_LOCATION", position);
        finish();
    }

    /**
     * The file ids of the selected pictures, each once, which the selection holds by local path.
     */
    private List<String> selectedFileIds() {
        List<String> ids = new ArrayList<>();
        for (ChatImageInfo info : previewImages) {
            if (selectedPaths.contains(info.getImageInfo().getPath()) && !ids.contains(info.getImageInfo().getFileId())) {
                ids.add(info.getImageInfo().getFileId());
            }
        }
        return ids;
    }

    /**
     * Duplicates are ignored, and the call always reports success.
     */
    public boolean selectImage(String path) {
        if (!selectedPaths.contains(path)) {
            selectedPaths.add(path);
        }
        markSessionRead();
        return true;
    }

    public boolean deselectImage(String path) {
        selectedPaths.remove(path);
        markSessionRead();
        return true;
    }

    /**
     * Enables and colours the save and share buttons only while at least one image is selected,
     * and shows the count in the title.
     */
    private void markSessionRead() {
        if (selectedPaths.size() > 0) {
            saveButton.setEnabled(true);
            shareButton.setEnabled(true);
            int color = getResources().getColor(R.color.logo_blue);
            saveButton.setTextColor(color);
            shareButton.setTextColor(color);
            getSupportActionBar().setTitle("已选择" + selectedPaths.size() + "张图片");
        } else {
            saveButton.setEnabled(false);
            shareButton.setEnabled(false);
            int color = getResources().getColor(R.color.chat_hint);
            saveButton.setTextColor(color);
            shareButton.setTextColor(color);
            getSupportActionBar().setTitle("选择图片");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_preview, menu);
        // The single menu item toggles between select and cancel; onOptionsItemSelected decides by
        // matching this title.
        menu.getItem(0).setTitle(selectMode ? "取消" : "选择");
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Entering select mode slides the bottom bar in and redraws the menu so its title becomes
     * cancel.
     */
    public void setSelectedMode() {
        selectMode = true;
        getSupportActionBar().setTitle("选择图片");
        photoAdapter.setSelectionMode(true);
        bottomBar.setVisibility(View.VISIBLE);
        markSessionRead();
        ViewAnimations.slideInFromBottom(bottomBar, 200);
        invalidateOptionsMenu();
    }

    /**
     * Leaving select mode empties the selection before the adapter redraws without checkmarks.
     */
    public void setPreview() {
        selectMode = false;
        selectedPaths.clear();
        getSupportActionBar().setTitle("会话图片");
        photoAdapter.setSelectionMode(false);
        ViewAnimations.slideOutToBottom(bottomBar, 200);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.perview_selected:
                if (item.getTitle().equals("选择")) {
                    setSelectedMode();
                } else {
                    setPreview();
                }
                break;
        }
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        ImageLoader.getInstance().releaseFlag(ImageLoader.Flag.CHAT_PREVIEW_MORE);
        // Deletes the share subdirectory of the account's decryption directory, removing files
        // prepared for sharing.
        FileUtils.deleteRecursive(new File(FileUtils.getPath(FileUtils.PathType.Decryption) + "/share"));
        // Clears the static list so the next launch starts empty unless the caller fills it again;
        // a rotation keeps it for the screen that replaces this one.
        if (isFinishing()) {
            previewImages = null;
        }
    }

    // SelectionListener, as AlbumAdapter calls it: isSelected adds a path, isSelectable removes
    // one, isChecked asks, onSelectionSet adds a group, and clearSelection starts select mode
    // afresh (a long press).
    @Override
    public boolean isSelected(String path) {
        return selectImage(path);
    }

    @Override
    public boolean isSelectable(String path) {
        return deselectImage(path);
    }

    @Override
    public boolean isChecked(String path) {
        return selectedPaths.contains(path);
    }

    @Override
    public boolean onSelectionSet(HashSet<String> paths) {
        for (String path : paths) {
            selectImage(path);
        }
        return true;
    }

    @Override
    public void clearSelection() {
        selectedPaths.clear();
        setSelectedMode();
    }

}
