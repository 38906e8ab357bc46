/*
 * Shows a full-screen preview of either a user avatar (type 0, keyed by gid) or an app icon (type
 * 1, keyed by appId), animating the image out of a source rectangle and back into it. setGid or
 * setAppId picks the kind, then open supplies the rectangles. refreshView takes the best image at
 * hand: a decoded original file, then the ImageLoader cache, then a default avatar or icon. For
 * users it may post a background download of the original, and notification handlers decode the
 * downloaded file off the main thread; showBitmap swaps it in only once any running animation has
 * ended.
 */
package im.xinda.youdu.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.AvatarInfo;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.utils.ViewAnimations;
import im.xinda.youdu.ui.widget.AdjustSelfImageView;
import im.xinda.youdu.utils.AvatarUtils;

public class HeadPreviewFragment extends Fragment {

    private long gid;
    private String appId;
    private AdjustSelfImageView imageView;
    private View rootView;
    private View backgroundView;
    private boolean opened;
    private boolean animating;
    private Rect sourceRect;
    private Rect parentRect;
    /**
     * Set in refreshView; taps within 800 ms of it are ignored.
     */
    private long lastTapTime;
    /**
     * Together with downloadRequested, this keeps requestOriginalDownload from posting duplicate
     * downloads.
     */
    private boolean originalDownloaded;
    private boolean downloadRequested;
    private Bitmap bitmap;
    /**
     * Set by decodeOriginal and cleared by showBitmap, so a newly decoded original replaces the
     * shown image once and only once.
     */
    private boolean awaitingImage;
    private int type; //0for user 1 for app

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationCenter.register(this);

        // Restores what onSaveInstanceState stored so a recreated fragment keeps its target and
        // rectangles; opened and the bitmap are not restored.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type");
            gid = savedInstanceState.getLong("gid");
            appId = savedInstanceState.getString("appId");
            sourceRect = savedInstanceState.getParcelable("rect");
            parentRect = savedInstanceState.getParcelable("parentRect");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.fragment_head_preview, null);
        imageView = (AdjustSelfImageView) rootView.findViewById(R.id.fragment_head_img);
        backgroundView = rootView.findViewById(R.id.fragment_head_backgrouand);

        imageView.setAction(new AdjustSelfImageView.ImageActionListener() {
            @Override
            public void onClick() {
                // avoid being clicked too fast
                if (System.currentTimeMillis() - 800 < lastTapTime) return;
                close(true);
            }

            @Override
            public void onLongPress() {

            }

            @Override
            public void onProgress(int p) {
                // A progress of exactly 71 closes the preview; any other value dims the
                // background, e.g. p=40 gives alpha (60*255)/100 = 153, p=0 gives 255 and p=100
                // gives 0.
                if (p == 71) {
                    close(true);
                } else {
                    backgroundView.setBackgroundColor(Color.argb((100 - p) * 255 / 100, 0, 0, 0));
                }
            }
        });

        // Called whether or not open has run yet, so the transition uses whatever rectangles are
        // set at this point.
        refreshView();
        return rootView;
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(Rect sourceRect, Rect parentRect) {
        // Further open calls are ignored until close's animation starts and clears opened.
        if (opened) return;
        opened = true;

        this.sourceRect = sourceRect;
        this.parentRect = parentRect;
        // Without a view yet, onCreateView will call refreshView itself.
        if (rootView != null) {
            refreshView();
        }
    }

    /**
     * Resets the tap timer and an opaque black background, then runs a 200 ms rectangle transition
     * from sourceRect within parentRect while the background fades in.
     */
    public void refreshView() {
        loadBitmap();

        imageView.setImageBitmap(bitmap);
        imageView.resetMatrix();
        lastTapTime = System.currentTimeMillis();

        rootView.setVisibility(View.VISIBLE);
        backgroundView.setVisibility(View.VISIBLE);
        backgroundView.setBackgroundColor(Color.argb(255, 0, 0, 0));

        ViewAnimations.animateRectTransition(imageView, sourceRect, parentRect, 0, 0, 200, false, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                // Shows an original that finished decoding during the animation; showBitmap does
                // nothing if none is waiting.
                showBitmap(bitmap);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        ViewAnimations.fadeIn(backgroundView, 150);
    }

    public Bitmap loadBitmap() {
        if (type == 0) {
            this.loadUserAvatar();
            // if original avatar is not downloaded, let's load cached avatar first
            if (bitmap == null) {
                // The cache is read under the plain id key, while decoded originals are stored
                // under the "_original" key.
                bitmap = ImageLoader.getInstance().getBitmap(gid + "");
            }
            // if no cached avatar, let's load the default avatar
            if (bitmap == null || bitmap.isRecycled()) {
                Drawable drawable = AvatarUtils.getDefaultUserAvatar(gid);
                // The default drawable is assumed to be a BitmapDrawable; any other type would
                // fail this cast.
                bitmap = ((BitmapDrawable)drawable).getBitmap();
            }
        } else {
            this.loadAppIcon();
            // if original appIcon is not loaded, let's load cached appIcon first
            if (bitmap == null) {
                bitmap = ImageLoader.getInstance().getBitmap(appId + "");
            }
            // if no cached appIcon, let's load the default appIcon
            if (bitmap == null || bitmap.isRecycled()) {
                Drawable drawable = AvatarUtils.getDefaultAppIcon(appId);
                bitmap = ((BitmapDrawable)drawable).getBitmap();
            }
        }
        return bitmap;
    }

    public Bitmap loadUserAvatar() {
        // A live bitmap is reused as is; only a null or recycled one triggers a new load from the
        // avatar record.
        if (bitmap == null || bitmap.isRecycled()) {
            AvatarInfo avatarInfo = AppContext.instance.getModelManager().getAvatarModel().getImageRecord(gid + "");
            String fileId = null;
            if (avatarInfo != null) {
                if(avatarInfo.getFileId() == null){
                    fileId = null;
                }else{
                    fileId = avatarInfo.getFileId();
                    // An empty file id falls back to getTheNewFileId; if that is also null or
                    // empty, the method returns null and loadBitmap falls back further.
                    if("".equals(fileId)){

                        fileId = avatarInfo.getTheNewFileId();
                    }

                }
            }

            if (fileId == null || fileId.equals("")  ) {
                return null;
            }

            Attachment attachment = AppContext.instance.getModelManager().getAttachmentModel().findAttachment(fileId);
            String filePath = attachment.getFilePath();

            try {
                // On OutOfMemoryError the bitmap is left as it was, and loadBitmap then falls back
                // to the cache or the default.
                bitmap = ImageUtils.loadBitmapUnscaled(filePath);
                ImageLoader.getInstance().putBitmap(gid + "_original", bitmap);
            } catch (OutOfMemoryError ignored) {
            }

            // if original file does not exist, request download
            if (attachment.getSizeType() < 1) {
                requestOriginalDownload();
            }
        }
        return bitmap;
    }

    public Bitmap loadAppIcon() {
        if (bitmap == null || bitmap.isRecycled()) {
            AppInfo appInfo = AppContext.instance.getModelManager().getAppModel().getAppInfo(appId, false);
            if (appInfo == null || appInfo.getLogoId() == null) {
                return null;
            }

            Attachment attachment = AppContext.instance.getModelManager().getAttachmentModel().findAttachment(appInfo.getLogoId());
            //下载失败
            if (attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                return null;
            }
            String filePath = attachment.getFilePath();

            try {
                bitmap = ImageUtils.loadBitmapUnscaled(filePath);
                ImageLoader.getInstance().putBitmap(appId + "_original", bitmap);
            } catch (OutOfMemoryError ignored) {
            }
        }
        return bitmap;
    }

    private void requestOriginalDownload() {
        // Allows at most one request in flight, and none after an original has arrived through the
        // notification.
        if (originalDownloaded || downloadRequested) return;
        downloadRequested = true;

        TaskExecutors.global().post(new Task() {
            @Override
            public void run() {
                AppContext.instance.getModelManager().getAvatarModel().downloadImage(gid + "", true);
                // Cleared on the background thread once downloadImage returns, which allows a
                // later request.
                downloadRequested = false;
            }
        });
    }

    @NotificationHandler(name = "ORIGINAL_AVATAR_DOWNLOADED")
    private void onOriginalAvatarDownloaded(long newGid, String path) {
        // Ignores notifications for other users, for app previews, and any that arrive before the
        // view exists.
        if (type == 0 && newGid == gid && imageView != null) {
            originalDownloaded = true;
            this.decodeOriginal(path);
        }
    }

    @NotificationHandler(name = "NEW_USER_AVATAR_DOWNLAODED")
    private void onNewUserAvatarDownloaded(String gid) {
        if (type == 0 && gid.equals(this.gid + "") && getActivity() != null) {
            // A new avatar for this user resets both flags, so a fresh original download is
            // requested even if one was already received.
            originalDownloaded = false;
            downloadRequested = false;
            this.requestOriginalDownload();
        }
    }

    private void showBitmap(Bitmap bitmap) {
        if (awaitingImage) {
            awaitingImage = false;
            imageView.setImageBitmap(bitmap);
        }
    }

    private void decodeOriginal(final String path) {
        // Decoding runs on the global executor and caching under "<id>_original" happens there
        // too; the main-thread step shows the bitmap at once unless an animation runs, in which
        // case that animation's end listener shows it.
        awaitingImage = true;

        TaskExecutors.global().post(new Task() {
            @Override
            public void run() {
                bitmap = ImageUtils.loadBitmapUnscaled(path);
                ImageLoader.getInstance().putBitmap((type == 0 ? gid + "" : appId) + "_original", bitmap);

                TaskExecutors.mainThread().post(new Task() {
                    @Override
                    public void run() {
                        if (!animating) {
                            showBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void close(boolean animated) {
        // close(true) from a tap runs even when opened is false; close(false) does nothing unless
        // opened.
        if (!opened && !animated) return;
        if (imageView == null) return;

        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // opened is cleared when the closing animation starts, so open can be called again
                // while it is still running.
                opened = false;
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rootView.setVisibility(View.GONE);
                animating = false;
                showBitmap(bitmap);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        // The image is fitted first, then the transition runs in reverse (true) back toward
        // sourceRect.
        imageView.animateToFit();
        ViewAnimations.animateRectTransition(imageView, sourceRect, parentRect, 0, 0, 200, true, listener);
        ViewAnimations.fadeOutAndHide(backgroundView, 150);
    }

    public void setGid(long gid) {
        this.gid = gid;
        // setGid and setAppId each set type, so whichever is called last decides what is
        // previewed.
        this.type = 0;
    }

    public void setAppId(String appId) {
        this.appId = appId;
        this.type = 1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("gid", gid);
        outState.putInt("type", type);
        outState.putString("appId", appId);
        outState.putParcelable("rect", sourceRect);
        outState.putParcelable("parentRect", parentRect);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationCenter.unregister(this);
    }
}
