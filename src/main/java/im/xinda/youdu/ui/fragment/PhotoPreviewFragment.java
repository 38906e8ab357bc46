/*
 * Shows a list of chat images as full-screen pages that the user swipes through. The list lives in
 * one ChatImageSource, which is shared with ImageLoader under the CHAT_PREVIEW flag. A
 * PagerAdapter builds one page per image, and the pager animates from the tapped thumbnail's
 * rectangle out to the container and back again. The list must already be set, through open, reset
 * or saved state, before onCreateView runs, because showCurrentImage indexes into it.
 * NotificationCenter delivers revocation, download-progress and download-finished posts between
 * onCreate and onDestroy. Download results are handled on TaskExecutors.global(), and each view or
 * state update is posted back to TaskExecutors.mainThread().
 */
package im.xinda.youdu.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.storage.AttachmentDownloader;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.activities.AppSessionActivity;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.ChatActivity2;
import im.xinda.youdu.ui.activities.ChatPhotoPreviewActivity;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.dialog.BaseDialog;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.loader.ImageTarget;
import im.xinda.youdu.ui.loader.ChatImageSource;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.utils.ViewAnimations;
import im.xinda.youdu.ui.widget.AdjustSelfImageView;
import im.xinda.youdu.ui.widget.DispatchViewPager;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class PhotoPreviewFragment extends Fragment {
    /**
     * Bundle keys written by onSaveInstanceState and read back by loadArguments.
     */
    private static final String ARG_IMAGE_LIST = "list";
    private static final String ARG_CLICK_INDEX = "position";
    private static final String ARG_SOURCE_RECT = "rect";
    private static final String ARG_PARENT_RECT = "parentRect";
    private RelativeLayout rootLayout;
    private View backgroundView;
    private ImageButton moreButton;
    private Button downloadButton;
    /**
     * Set by startEnterAnimation and cleared when the exit animation starts. While it is set, open
     * and startEnterAnimation return early; while it is clear, exitPreview returns early.
     */
    private boolean isOpen;
    private ChatImageSource imageList;
    /**
     * Index of the current page. It is kept in step with viewPager.setCurrentIndex and imageList's
     * current position, and it shifts down when an earlier image is removed.
     */
    private int position;
    /**
     * Rectangle the pager grows out of when opening and shrinks back to when leaving from the
     * opening page; parentRect is the full-size target.
     */
    private Rect sourceRect;
    private Rect parentRect;
    private DispatchViewPager viewPager;
    private PagerAdapter adapter;
    /**
     * Last settled page that onPageScrolled loaded a full-size image for, so a page that settles
     * again is not reloaded.
     */
    private int lastPage;
    private boolean downloadEnabled;
    private boolean moreVisible;
    /**
     * Time the current image was shown; onClick ignores taps that come within 500 ms of it.
     */
    private long lastTouchTime;
    private boolean isMenuShowing;
    private boolean animateBackEnabled;
    /**
     * Page the viewer opened on. Only this page animates back to sourceRect, and only its zoom is
     * reset on close.
     */
    private int shownPosition;
    /**
     * Hashes whose original download returned a path; canDownload hides the download button for
     * them.
     */
    private HashSet<String> finishedDownloads = new HashSet<>();
    /**
     * Hash to percent for downloads in flight. A present key disables the button and stops a
     * second download of the same hash.
     */
    private HashMap<String, Integer> downloadProgress = new HashMap<>();
    private Handler handler = new Handler();
    /**
     * Message ids of revoked images waiting until the pager is at rest between pages before they
     * are removed.
     */
    private List<Long> revokedIds = new ArrayList<>();
    /**
     * Last positionOffset reported by the pager; a value within 0.000001 of zero counts as resting
     * on a page.
     */
    private float pageOffset;
    /**
     * Set to the image view of the page at shownPosition when that page is built.
     */
    private AdjustSelfImageView currentImageView;
    private ListDialog actionMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the @NotificationHandler methods below; onDestroy unregisters them.
        NotificationCenter.register(this);
    }

    /**
     * Rebuilds the list, index and rectangles from saved state. Nothing happens on a first start,
     * when the bundle is null. On a freshly created instance viewPager is still null here, so
     * reset only sets the position and builds the adapter, and onCreateView finishes the pager
     * setup. Afterwards it commits a transaction that removes this fragment.
     */
    private void loadArguments(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        ArrayList<ChatImageInfo> list = savedInstanceState.getParcelableArrayList(ARG_IMAGE_LIST);
        int index = savedInstanceState.getInt(ARG_CLICK_INDEX);
        imageList = new ChatImageSource();
        imageList.setImages(list);
        sourceRect = savedInstanceState.getParcelable(ARG_SOURCE_RECT);
        parentRect = savedInstanceState.getParcelable(ARG_PARENT_RECT);
        this.position = index;
        setImageList(imageList);
        reset(position);
        setButtonsEnabled(true);
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }


    /**
     * The same ChatImageSource object is handed to ImageLoader, so its current position drives
     * what the loader treats as the current preview.
     */
    public void setImageList(ChatImageSource imageList) {
        this.imageList = imageList;
        ImageLoader.getInstance().setImageSource(ImageLoader.Flag.CHAT_PREVIEW, imageList);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadArguments(savedInstanceState);
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        rootLayout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_chat_photo, null);
        backgroundView = rootLayout.findViewById(R.id.chat_photo_fragment_bg);
        moreButton = (ImageButton) rootLayout.findViewById(R.id.chat_fragment_more);
        downloadButton = (Button) rootLayout.findViewById(R.id.chat_fragment_download);
        downloadButton.setOnClickListener((v -> startDownload()));
        // With an empty list the button just closes the viewer. Otherwise it passes the list
        // through the static ChatPhotoPreviewActivity.previewImages and launches that screen with
        // the current position and 9.
        moreButton.setOnClickListener((v) -> {
            if (imageList.getImages().size() == 0) {
                exitPreview();
            } else {
                ChatPhotoPreviewActivity.previewImages = imageList.getImages();
                ActivityLauncher.gotoChatPhotoPreview(getActivity(), position, 9);
            }
        });
        viewPager = (DispatchViewPager) rootLayout.findViewById(R.id.chat_viewpager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                boolean canDownload = canDownload(page);
                downloadButton.setVisibility(canDownload ? View.VISIBLE : View.GONE);
                if (canDownload) {
                    String imageHash = imageList.getImages().get(page).getImageInfo().getSha();
                    if (downloadProgress.containsKey(imageHash)) {
                        Integer percent = downloadProgress.get(imageHash);
                        downloadButton.setText(percent + "%");
                        downloadButton.setEnabled(false);
                    } else {
                        downloadButton.setText(ResourceUtils.getString(R.string.download_orig_picture));
                        downloadButton.setEnabled(true);
                    }
                }
                position = page;
                viewPager.setCurrentIndex(position);
                imageList.setCurrentPosition(position);
            }

            @Override
            public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
                pageOffset = positionOffset;
                if (Math.abs(pageOffset) < 0.000001)
                    removeRevokedImages();
                if (Math.abs(positionOffset) >= 0.000001)
                    return;
                if (lastPage == page)
                    return;
                lastPage = page;
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    AdjustSelfImageView imageView = (AdjustSelfImageView) viewPager.getChildAt(i).findViewById(R.id.fragment_photo_chat_imageview);
                    // Pages are matched by the position set in instantiateItem, because addView at
                    // index 0 means child order does not follow page order.
                    if (imageView.getPosition() == page) {
                        loadImage(imageView, imageList.getImages().get(page).getImageInfo().getSha());
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        createAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setPagerCount(adapter.getCount());
        viewPager.setCurrentItem(position, false);
        shownPosition = position;
        showCurrentImage();
        return rootLayout;
    }

    @NotificationHandler(name = "NONOTIFICATION_REVOCATION_MESSAGE")
    private void onRevocationMessage(Integer error, MessageInfo messageInfo) {
        if (error != 0)
            return;
        if (imageList == null)
            return;
        if (messageInfo == null)
            return;
        if (imageList.getImages().size() == 0)
            return;
        if (!imageList.getImages().get(0).getSessionId().equals(messageInfo.getSessionId()))
            return;
        boolean revoked = false;
        for (ChatImageInfo imageInfo : imageList.getImages()) {
            if (imageInfo.getMsgId() == messageInfo.getMsgId()) {
                revoked = true;
            }
        }
        if (!revoked)
            return;
        // The id is queued. If the pager is mid-swipe, the next settle in onPageScrolled removes
        // it instead, so the list does not change under a moving pager.
        revokedIds.add(messageInfo.getMsgId());
        if (Math.abs(pageOffset) < 0.000001)
            removeRevokedImages();
    }

    /**
     * Walks the list and drops each queued id once its image is found. If the matching image is
     * the current page, it shows a non-cancelable recalled dialog that exits on confirm, posts a
     * close for ChatPhotoPreviewActivity, and stops without rebuilding the pager. Otherwise it
     * removes the image and shifts position down when the image came earlier; for example, with
     * position 3 and index 1 removed, position becomes 2, so the same picture stays in view. It
     * then steps i back so the item that moved into slot i is checked too.
     */
    private void removeRevokedImages() {
        if (revokedIds == null || revokedIds.size() == 0)
            return;
        List<ChatImageInfo> list = imageList.getImages();
        boolean exited = false;
        for (int i = 0; i < list.size(); i++) {
            ChatImageInfo imageInfo = list.get(i);
            for (int j = 0; j < revokedIds.size(); j++) {
                if (imageInfo.getMsgId() != revokedIds.get(j)) {
                    continue;
                }
                revokedIds.remove(j);
                if (i == position) {
                    BaseDialog dialog = new TextDialog(getActivity()).setText(ResourceUtils.getString(R.string.msg_recalled)).setPositiveText(ResourceUtils.getString(R.string.determine)).setListener((key) -> {
                        if (key.equals(ResourceUtils.getString(R.string.determine))) {
                            exitPreview();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.show();
                    NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", MessageUtils.getSimpleClassName(ChatPhotoPreviewActivity.class));
                    exited = true;
                } else {
                    imageList.getImages().remove(i);
                    if (i < position)
                        --position;
                    --i;
                }
                break;
            }
            if (exited)
                break;
        }
        if (!exited) {
            // Setting the adapter again makes the pager rebuild every page. The adapter does not
            // override getItemPosition, so notifyDataSetChanged on its own would keep the stale
            // pages.
            viewPager.setAdapter(adapter);
            viewPager.setPagerCount(adapter.getCount());
            viewPager.setCurrentItem(position, false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Allows downloads only when the buttons are enabled, the image is not already the original,
     * its hash has not finished downloading, and it is not a GIF. The index must be valid for the
     * list.
     */
    private boolean canDownload(int position) {
        return downloadEnabled
                && !imageList.getImages().get(position).getImageInfo().isOriginal()
                && !finishedDownloads.contains(imageList.getImages().get(position).getImageInfo().getSha())
                && !imageList.getImages().get(position).getImageInfo().isGif();
    }

    /**
     * Loads under CHAT_PREVIEW, the full-size preview cache, as opposed to the CHAT thumbnails
     * used for pages off screen.
     */
    private void loadImage(ImageTarget imageTarget, String src) {
        ImageLoader.getInstance().loadImage(imageTarget, src, ImageLoader.Flag.CHAT_PREVIEW);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When set, exitPreview animates back to sourceRect, but only while the opening page is still
     * shown.
     */
    public void setAnimateBack(boolean animateBack) {
        animateBackEnabled = animateBack;
    }

    /**
     * Controls both the download button and the more button. The new value shows on the next
     * showCurrentImage or page selection.
     */
    public void setButtonsEnabled(boolean enabled) {
        downloadEnabled = enabled;
        setMoreVisible(enabled);
    }

    public void setMoreVisible(boolean moreVisible) {
        this.moreVisible = moreVisible;
    }


    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Opens the closed viewer with its buttons on images from index, growing out of the tapped view
     * to the full size of container (the chat screens' viewer); an open viewer stays as it is.
     */
    public void open(List<ChatImageInfo> images, int index, View from, View container) {
        if (isOpen) {
            return;
        }
        setButtonsEnabled(true);
        imageList.setImages(images);
        // getLocationOnScreen includes the status bar, so its height is subtracted to make top
        // relative to the area below it. For example, screen y 300 with a 60 px bar gives top 240.
        // imageList must already exist, because setImages is called on it.
        int[] location = new int[2];
        from.getLocationOnScreen(location);
        int top = location[1] - AppCommonUtils.getStatusBarHeight(from.getContext());
        // The rectangles are stored before reset, because reset's showCurrentImage animates
        // between them.
        startEnterAnimation(new Rect(location[0], top, location[0] + from.getWidth(), top + from.getHeight()),
                new Rect(0, 0, container.getWidth(), container.getHeight()));
        reset(index);
    }

    public boolean isMenuShowing() {
        return isMenuShowing;
    }

    /**
     * Clears the flag even when no menu was built, so isMenuShowing reads false afterwards.
     */
    public void dismissMenu() {
        if (actionMenu != null)
            actionMenu.dismiss();
        isMenuShowing = false;
    }

    /**
     * Only records the rectangles and marks the viewer open; the animation itself runs in
     * showCurrentImage. Revocations queued for an earlier list are dropped here.
     */
    public void startEnterAnimation(Rect srcRect, Rect parentRect) {
        if (isOpen)
            return;
        revokedIds.clear();
        isOpen = true;
        sourceRect = srcRect;
        this.parentRect = parentRect;
    }

    /**
     * If the preview cache has no bitmap for the shown image but the attachment file has bytes, it
     * decodes the file into CHAT_PREVIEW first, so the opening page can show the full image. It
     * then makes the views visible on a black background, fades the background in over 150 ms, and
     * animates the pager from sourceRect to parentRect over 200 ms.
     */
    public void showCurrentImage() {
        List<ChatImageInfo> list = imageList.getImages();
        String path = list.get(shownPosition).getImageInfo().getSha();
        Attachment attachment = AppContext.instance.getModelManager().getAttachmentModel().findAttachment(list.get(shownPosition).getImageInfo().getSha());
        if (ImageLoader.getInstance().getBitmap(ImageLoader.Flag.CHAT_PREVIEW, path) == null && FileUtils.getFileLength(attachment.getFilePath()) > 0) {
            Bitmap bitmap = ImageUtils.decodeBitmap(attachment.getFilePath());
            if (bitmap != null)
                ImageLoader.getInstance().putBitmap(ImageLoader.Flag.CHAT_PREVIEW, path, bitmap);
        }
        recordTouchTime();
        rootLayout.setVisibility(View.VISIBLE);
        backgroundView.setBackgroundColor(Color.argb(255, 0, 0, 0));
        backgroundView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        moreButton.setVisibility(moreVisible ? View.VISIBLE : View.GONE);
        downloadButton.setVisibility(canDownload(shownPosition) ? View.VISIBLE : View.GONE);
        ViewAnimations.fadeIn(backgroundView, 150);
        ViewAnimations.animateRectTransition(viewPager, sourceRect, parentRect, imageList.getImages().get(shownPosition).getImageInfo().getWidth(), imageList.getImages().get(shownPosition).getImageInfo().getHeight(), 200, false, null);
    }

    /**
     * Swaps the bitmap into the page tagged with this position. If that page is not currently
     * built, nothing changes.
     */
    private void setPreviewBitmap(int position, Bitmap bitmap) {
        if (viewPager != null) {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                AdjustSelfImageView imageView = (AdjustSelfImageView) viewPager.getChildAt(i).findViewById(R.id.fragment_photo_chat_imageview);
                if (imageView.getPosition() == position) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * The downloadProgress check stops a second tap from starting another download of the same
     * hash. The entry starts at 0 so the button shows 0% and stays disabled until a result or
     * progress arrives.
     */
    private void startDownload() {
        if (!downloadProgress.containsKey(imageList.getImages().get(position).getImageInfo().getSha())) {
            int index = position;
            String path = imageList.getImages().get(index).getImageInfo().getSha();
            downloadProgress.put(path, 0);
            downloadButton.setText("0%");
            downloadButton.setEnabled(false);
            AttachmentDownloader.download(path, 2, (result) -> downloadAndShow(path, result));
        }
    }

    @NotificationHandler(name = "ON_IMAGE_DOWNLOADED")
    private void onImageDownloadFinish(String sha, int status, String origPath) {
        if (status == 2) {
            downloadProgress.remove(sha);
            if (sha.equals(imageList.getImages().get(position).getImageInfo().getSha())) {
                downloadAndShow(sha, new Pair<>(origPath, status));
            }
        }
    }

    @NotificationHandler(name = "DOWNLOAD_ATTACHMENT_FINISHED")
    private void onDownloadedFinish(String sha, String name) {
        if (!downloadProgress.containsKey(sha) && imageList.getImages().get(position).getImageInfo().getSha().equals(sha)) {
            downloadAndShow(sha, new Pair<>(name, 2));
        }
    }

    /**
     * Compares against the page current at call time, which may differ from the page that started
     * the download.
     */
    private boolean isCurrentImage(String hash) {
        return imageList != null && imageList.getImages().get(position).getImageInfo().getSha().equals(hash);
    }

    /**
     * Returns the GIF flag of the first image with this hash, and false for a null or unknown
     * hash.
     */
    private boolean isGifImage(String hash) {
        for (ChatImageInfo info : imageList.getImages()) {
            if (hash != null && hash.equals(info.getImageInfo().getSha()))
                return info.getImageInfo().isGif();
        }
        return false;
    }

    /**
     * Moves result handling to the global executor, because it decodes bitmaps from files.
     */
    private void downloadAndShow(final String hash, final Pair<String/*file path*/, Integer/*status*/> result) {
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() {
                handleDownloadResult(hash, result);
            }
        });
    }

    private void handleDownloadResult(final String hash, final Pair<String/*file path*/, Integer/*status*/> result) {

        // Captures the page that was current when handling began. Posted UI updates compare it
        // with the position at run time, so a user who has swiped away is not shown another page's
        // status.
        final int index = position;
        // isGif is read from the hash's own image, not from the current page.
        boolean isGif = isGifImage(hash);
        String path = result.first;
        TaskExecutors.mainThread().post(new Task() {
            @Override
            public void run() {
                // These collections are also read by UI handlers, so they change on the main
                // thread. A null path means failure, and the hash is not marked finished.
                downloadProgress.remove(hash);
                if (path != null)
                    finishedDownloads.add(hash);
            }
        });
        if (path != null) {
            // This marker path means the server has no such file; the status is shown in place of
            // the image.
            if (path.equals("FILE_NOT_IN_SERVER")) {
                TaskExecutors.mainThread().post(new Task() {
                    @Override
                    public void run() {
                        showDownloadStatus(index, YouduApp.getAppContext().getString(R.string.pic_not_exist));
                    }
                });
            } else {
                if (getActivity() instanceof ChatActivity2) {
                    // The flag is true for a GIF, or when a thumbnail was loaded. ChatActivity2 is
                    // told about the download only when the flag is true, after its CHAT cache
                    // entry has been replaced with the new thumbnail.
                    final boolean[] flag = {isGif};
                    final Bitmap bitmap;
                    if (!isGif && (bitmap = ImageUtils.loadThumbnail(path)) != null) {
                        flag[0] = true;
                        //删除图片缓存
                        ImageLoader.getInstance().removeBitmap(ImageLoader.Flag.CHAT, hash);
                        ImageLoader.getInstance().putBitmap(ImageLoader.Flag.CHAT, hash, bitmap);
                    }
                    if (flag[0]) {
                        TaskExecutors.mainThread().post(new Task() {
                            @Override
                            public void run() {
                                if (getActivity() instanceof ChatActivity2)
                                    ((ChatActivity2) getActivity()).onImageDownloaded(hash, path, true, isGif);
                            }
                        });
                    }

                }
                // The full-size bitmap is decoded only if the hash is still the current page. It
                // replaces the CHAT_PREVIEW entry, and then the GIF view or the still view of the
                // captured page is updated.
                if (isCurrentImage(hash)) {
                    Bitmap d = ImageUtils.decodeBitmap(path);
                    if (d != null) {
                        //替换预览图片缓存
                        ImageLoader.getInstance().removeBitmap(ImageLoader.Flag.CHAT_PREVIEW, hash);
                        ImageLoader.getInstance().putBitmap(ImageLoader.Flag.CHAT_PREVIEW, hash, d);
                        TaskExecutors.mainThread().post(new Task() {
                            @Override
                            public void run() {
                                showDownloadStatus(index, ResourceUtils.getString(R.string.download_success));
                                if (isGif) {
                                    showGifFrame(index, path);
                                } else {
                                    setPreviewBitmap(index, d);
                                }
                            }
                        });
                    }
                }
            }
        } else {
            TaskExecutors.mainThread().post(new Task() {
                @Override
                public void run() {
                    // The failure text is shown only while the user is on the page that was
                    // current when handling began.
                    if (index == position)
                        downloadButton.setText(ResourceUtils.getString(R.string.failed_to_download));
                }
            });

        }

    }

    /**
     * On the target page, the status text stays for 200 ms before the button's visibility is
     * recomputed. Once the hash is in finishedDownloads, canDownload returns false and the button
     * hides. On another page, visibility is recomputed at once.
     */
    private void showDownloadStatus(int targetIndex, String status) {
        int index = position;
        if (targetIndex == index) {
            downloadButton.setText(status);
            handler.postDelayed(() -> {
                downloadButton.setVisibility(canDownload(position) ? View.VISIBLE : View.GONE);
            }, 200);
        } else {
            downloadButton.setVisibility(canDownload(position) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Finds the page through the GIF view's tag, which instantiateItem set to an Integer;
     * String.valueOf plus parseInt turns the Object tag back into an int. The still view is hidden
     * and the GIF view shown. It does nothing once the fragment is detached or the view is gone.
     */
    private void showGifFrame(int position, String path) {
        if (!isAdded() || viewPager == null)
            return;
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            AdjustSelfImageView imageView = (AdjustSelfImageView) viewPager.getChildAt(i).findViewById(R.id.fragment_photo_chat_imageview);
            GifImageView gifImageView = (GifImageView) viewPager.getChildAt(i).findViewById(R.id.gifView);
            if (Integer.parseInt(String.valueOf(gifImageView.getTag(R.id.tag_first))) == position) {
                imageView.setVisibility(View.GONE);
                gifImageView.setVisibility(View.VISIBLE);
                loadGif(gifImageView, path);
            }
        }
    }

    /**
     * The buttons and background hide at once. isOpen clears when the animation starts, so open
     * can run again, and the pager hides when the animation ends.
     */
    public void exitPreview() {
        if (!isOpen || viewPager == null)
            return;
        backgroundView.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isOpen = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                viewPager.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // Picks one of three exits. On the opening page with animateBack set, it shrinks to
        // sourceRect. Otherwise it asks a ChatActivity2 or AppSessionActivity host for the current
        // image's on-screen rectangle. With no rectangle, it shrinks and fades in place.
        if (shownPosition == position && animateBackEnabled)
            ViewAnimations.animateRectTransition(viewPager, sourceRect, parentRect, imageList.getImages().get(position).getImageInfo().getWidth(),
                    imageList.getImages().get(position).getImageInfo().getHeight(), 200, true, listener);
        else {
            Rect rect = null;
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (activity instanceof ChatActivity2) {
                    rect = ((ChatActivity2) activity).getImageRect(imageList.getImages().get(position).getMsgId(), imageList.getImages().get(position).getImageInfo().getSha());
                } else if (activity instanceof AppSessionActivity) {
                    rect = ((AppSessionActivity) activity).getImageRect(imageList.getImages().get(position).getMsgId(), imageList.getImages().get(position).getImageInfo().getSha());
                }
            }

            if (rect != null) {
                ViewAnimations.animateRectTransition(viewPager, rect, parentRect, imageList.getImages().get(position).getImageInfo().getWidth(),
                        imageList.getImages().get(position).getImageInfo().getHeight(), 200, true, listener);
            } else {
                ViewAnimations.shrinkAndFade(viewPager, 200, listener);
            }

        }
    }

    public void recordTouchTime() {
        lastTouchTime = System.currentTimeMillis();
    }


    /**
     * Out-of-range indexes are ignored, and so is any call made before the pager exists.
     */
    public void jumpTo(int position) {
        if (viewPager != null && position < adapter.getCount() && position >= 0) {
            // The picked page is the current one before it loads, so it loads once, full size.
            this.position = position;
            imageList.setCurrentPosition(position);
            viewPager.setCurrentItem(position, false);
        }
    }


    /**
     * Rebuilds the adapter for the current list. Once the view exists, it also resets the pager
     * and shownPosition and replays the enter animation. Before onCreateView only the state is
     * set, and onCreateView does the rest.
     */
    public void reset(int position) {
        this.position = position;
        // The page opened is the current one before any page loads, so it loads full size.
        imageList.setCurrentPosition(position);
        createAdapter();
        if (viewPager != null) {
            shownPosition = position;
            viewPager.setAdapter(adapter);
            viewPager.setPagerCount(adapter.getCount());
            viewPager.setCurrentItem(position, false);
            showCurrentImage();
        }
    }

    private void createAdapter() {
        adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                // A null list or null images gives zero pages instead of failing.
                return (imageList == null || imageList.getImages() == null) ? 0 : imageList.getImages().size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                // Clears the drawable before removing the page so its bitmap is no longer held by
                // the view.
                RelativeLayout rl = (RelativeLayout) object;
                ((AdjustSelfImageView) rl.findViewById(R.id.fragment_photo_chat_imageview)).setImageDrawable(null);
                System.gc();
                ((ViewPager) container).removeView(rl);
            }

            @Override
            public Object instantiateItem(View container, int position) {
                // Each page gets its position stored on both image views, so later lookups can
                // find it, plus a shared gesture listener for zoom-drag, tap and long press.
                RelativeLayout rl = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_photo_chat_item, null);
                AdjustSelfImageView imageView = (AdjustSelfImageView) rl.findViewById(R.id.fragment_photo_chat_imageview);
                GifImageView gifImageView = (GifImageView) rl.findViewById(R.id.gifView);


                AdjustSelfImageView.ImageActionListener action = new AdjustSelfImageView.ImageActionListener() {
                    @Override
                    public void onProgress(int progress) {
                        // A progress of exactly 71 closes the preview. Any other value fades the
                        // background; for example, 40 gives alpha (100 - 40) * 255 / 100 = 153.
                        if (progress == 71) {
                            closePreview();
                        } else {
                            backgroundView.setBackgroundColor(Color.argb((100 - progress) * 255 / 100, 0, 0, 0));
                        }
                    }

                    private void closePreview() {
                        // The zoom is reset before exitPreview, so the shrink animation starts
                        // from the unzoomed image.
                        resetZoom(imageView);
                        downloadButton.setVisibility(View.GONE);
                        if (imageList != null)
                            exitPreview();
                    }


                    @Override
                    public void onClick() {
                        // Taps within 500 ms of recordTouchTime are ignored; for example, a tap
                        // 300 ms after the image opened does nothing.
                        if (System.currentTimeMillis() - 500 >= lastTouchTime)
                            closePreview();
                    }

                    @Override
                    public void onLongPress() {
                        // The menu opens only inside a ChatActivity2 or AppSessionActivity and
                        // while the background is visible. Favorite is offered only in
                        // ChatActivity2 and for a positive message id.
                        if ((getActivity() instanceof ChatActivity2
                                || getActivity() instanceof AppSessionActivity)
                                && backgroundView.getVisibility() != View.GONE) {
                            List<String> optionList = new ArrayList<>();
                            optionList.add(ResourceUtils.getString(R.string.repost));
                            if (imageList.getImages().get(PhotoPreviewFragment.this.position).getMsgId() > 0 && getActivity() instanceof ChatActivity2)
                                optionList.add(ResourceUtils.getString(R.string.favorit));
                            optionList.add(ResourceUtils.getString(R.string.save_to_gallery));
                            actionMenu = new ListDialog(getActivity(),
                                    optionList);
                            actionMenu.setItemClickListener((key) -> {
                                isMenuShowing = false;
                                // 点击菜单外部时只关闭菜单
                                if (!key.equals("/out_side")) {
                                    actionMenu = null;
                                    // The image is read from the current position when an item is
                                    // picked, not when the menu opened.
                                    ChatImageInfo imageInfo = imageList.getImages().get(PhotoPreviewFragment.this.position);
                                    if (key.equals(ResourceUtils.getString(R.string.repost))) {
                                        ActivityLauncher.gotoRepost(getActivity(), imageInfo.getSessionId(), imageInfo.getMsgId(), 7);
                                    } else if (key.equals(ResourceUtils.getString(R.string.favorit))) {
                                        AppContext.instance.getModelManager().getAppModel().addFavMessage(imageInfo.getSessionId(), imageInfo.getMsgId());
                                    } else if (key.equals(ResourceUtils.getString(R.string.save_to_gallery))) {
                                        List<String> shas = new ArrayList<>();
                                        shas.add(imageInfo.getImageInfo().getSha());
                                        // The success hint is shown only if the fragment still has
                                        // an activity when the save callback runs.
                                        AppContext.instance.getModelManager().getAttachmentModel().saveImagesToGallery(shas, (result) -> {
                                            FragmentActivity activity = getActivity();
                                            if (activity != null)
                                                ((BaseActivity) activity).showHint(ResourceUtils.getString(R.string.save_successful), true);
                                        });
                                    }
                                }
                            });
                            actionMenu.show();
                            isMenuShowing = true;
                        }
                    }
                };

                ChatImageInfo info = imageList.getImages().get(position);
                final String fpath = info.getImageInfo().getPath();
                if (info.getImageInfo().isGif()
                        && FileUtils.fileExists(fpath)) {
                }
                imageView.setPosition(position);
                gifImageView.setTag(R.id.tag_first, position);

                // Pages other than the opening one do not replace currentImageView.
                if (position == shownPosition)
                    currentImageView = imageView;
                imageView.setAction(action);
                if (info.getImageInfo().isGif()) {
                    imageView.setVisibility(View.GONE);
                    gifImageView.setVisibility(View.VISIBLE);
                    // A GIF with a path loads straight away. Without one, it is downloaded, and
                    // the downloadProgress entry keeps a rebuilt page from starting the same
                    // download twice.
                    if (StringUtils.isEmpty(info.getImageInfo().getPath())) {
                        // A GIF with no local path starts a download for this page's own hash.
                        String gifHash = info.getImageInfo().getSha();
                        if (!downloadProgress.containsKey(gifHash)) {
                            downloadProgress.put(gifHash, 0);
                            AttachmentDownloader.download(gifHash, 2, (result) -> downloadAndShow(gifHash, result));
                        }
                    } else {
                        loadGif(gifImageView, info.getImageInfo().getPath());
                    }
                    // The GIF view covers the still view, so taps and long presses are forwarded
                    // to the same listener.
                    gifImageView.setOnClickListener((v) -> action.onClick());
                    gifImageView.setOnLongClickListener((v) -> {
                        action.onLongPress();
                        return true;
                    });
                } else {
                    String hash = info.getImageInfo().getSha();
                    // A page off screen without a cached preview bitmap gets the CHAT thumbnail,
                    // and its full-size image loads in onPageScrolled once it settles. The current
                    // page loads full size now and sets lastPage so that settle does not reload
                    // it.
                    if (position != PhotoPreviewFragment.this.position
                            && (hash == null || ImageLoader.getInstance().getBitmap(ImageLoader.Flag.CHAT_PREVIEW, hash) == null)) {
                        ImageLoader.getInstance().loadImage(imageView, hash, ImageLoader.Flag.CHAT);
                    } else {
                        if (position == PhotoPreviewFragment.this.position) {
                            lastPage = PhotoPreviewFragment.this.position;
                        }
                        loadImage(imageView, hash);
                    }
                }
                ((ViewPager) container).addView(rl, 0);
                return rl;
            }
        };
    }

    /**
     * Files that FileUtils.isUserFile reports are decrypted into a gif folder under the Decryption
     * path before loading. A null path, a failed decrypt or a missing file shows the bad-image
     * drawable.
     */
    private void loadGif(GifImageView imageView, String fpath) {

        boolean r = true;
        if (fpath != null) {
            File file = new File(fpath);
            if (FileUtils.isUserFile(fpath)) {
                String destPathForGif = FileUtils.getPath(FileUtils.PathType.Decryption) + "/gif";
                fpath = FileUtils.decryptFile(fpath, destPathForGif, file.getName());
            }
            if (fpath != null) {
                File decryptedFile = new File(fpath);
                if (decryptedFile.exists()) {
                    imageView.setImageURI(Uri.fromFile(decryptedFile));
                } else {
                    r = false;
                }
            } else {
                r = false;
            }
        } else {
            r = false;
        }
        if (!r) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.default_img_bad_icon));
        }
    }

    @NotificationHandler(name = "DOWNLOAD_ATTACHMENT_PROGRESS")
    private void updateForDownload(String hash, int percent) {
        String currentHash = imageList.getImages().get(position).getImageInfo().getSha();
        if (currentHash.equals(hash) && percent != 0) {
            downloadButton.setText(percent + "%");
        }
    }


    @NotificationHandler(name = "CHAT_PREVIEW_LOCATION")
    private void previewLocation(int targetIndex) {
        jumpTo(targetIndex);
    }

    private void resetZoom(AdjustSelfImageView view) {
        // Zoom is reset only on the opening page, the one case where exitPreview may animate back
        // to sourceRect.
        if (shownPosition == position)
            view.resetMatrix();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.unregister(this);
        // Clears the preview bitmap cache and drops the pager and adapter, so later posted
        // callbacks see a null pager and skip their view work.
        ImageLoader.getInstance().clear(ImageLoader.Flag.CHAT_PREVIEW);
        viewPager = null;
        adapter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the images into an ArrayList for the Bundle; imageList must be set by this point.
        outState.putParcelableArrayList(ARG_IMAGE_LIST, new ArrayList<>(imageList.getImages()));
        outState.putInt(ARG_CLICK_INDEX, position);
        outState.putParcelable(ARG_SOURCE_RECT, sourceRect);
        outState.putParcelable(ARG_PARENT_RECT, parentRect);
        super.onSaveInstanceState(outState);
    }
}
