/*
 * Loads chat, album and preview images into views through a bitmap cache, a small per-view GIF
 * cache and a single background thread per loader. load settles what it can on the calling thread:
 * an error drawable for unusable input, a cached bitmap or GIF, or a thumbnail borrowed from
 * another loader. It then queues a request. The thread resolves the id to a path through the
 * provider and decodes a GIF, or a bitmap chosen by mode and type. It posts the result to the main
 * thread, which caches and draws it only if the target still shows that uri and the provider still
 * accepts it.
 */
package im.xinda.youdu.ui.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.ui.loader.ImageLoader.Flag;
import android.util.LruCache;

import pl.droidsonroids.gif.GifDrawable;

import java.io.File;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class ImageCacheLoader {

    /**
     * Read each time a cached GIF is handed out: true starts it, false stops it.
     */
    public static boolean gifPlaying = true;
    // ids the server reported as missing; they are shown with the error drawable
    protected static Set<String> missingFiles = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Keyed by the view, not by the file, and static, so all loaders share its 8 entries. Each
     * entry stores the uri with its GIF and counts only when that uri matches the one requested.
     */
    private static LruCache<ImageTarget, Pair<String, GifDrawable>> gifCache = new LruCache<ImageTarget, Pair<String, GifDrawable>>(8);

    private BitmapCache bitmapCache;

    private final Deque<ImageRequest> requestQueue = new LinkedList<ImageRequest>();
    private ImageLoaderThread loaderThread;

    private ImageProvider provider;
    /**
     * Fetched on first need, then reused.
     */
    private Drawable badDrawable;

    /**
     * 0 for list loaders and 1 for previews. It is passed to the provider as the resolve type and
     * selects the decoder.
     */
    private int mode;
    private Flag flag;
    /**
     * When set, a bitmap found in the cache is stored again after it is shown.
     */
    private boolean forceCache;

    protected ImageCacheLoader(int maxSize) {
        bitmapCache = new BitmapCache(maxSize);
        loaderThread = new ImageLoaderThread();
        loaderThread.setPriority(Thread.NORM_PRIORITY);
    }

    protected void enableForceCache() {
        forceCache = true;
    }

    protected ImageCacheLoader setProvider(ImageProvider provider) {
        this.provider = provider;
        return this;
    }

    /**
     * Drops the provider only if this loader last took it for the same flag. For example, if
     * CHAT_PREVIEW_MORE was set last on the shared default loader, releasing ALBUM returns false
     * and keeps the provider.
     */
    protected boolean releaseProvider(Flag sourceType) {
        boolean bufferReleased = false;
        if (flag == sourceType) {
            provider = null;
            bufferReleased = true;
        }
        return bufferReleased;
    }

    protected ImageCacheLoader setFlag(Flag flag) {
        this.flag = flag;
        return this;
    }

    protected ImageCacheLoader setMode(int mode) {
        this.mode = mode;
        return this;
    }

    /**
     * gifCache is static, so this also empties GIFs cached for other loaders' views.
     */
    protected void trimToPercent(int percent) {
        bitmapCache.trimToPercent(percent);
        clearGifCache();
    }

    protected void clear() {
        bitmapCache.clear();
        clearGifCache();
    }

    private void clearGifCache() {
        gifCache.evictAll();
    }

    protected void removeBitmap(String key) {
        bitmapCache.removeBitmap(key);
    }
    protected void putBitmap(String key, Bitmap bitmap) {
        bitmapCache.putBitmap(key, bitmap);
    }

    protected Bitmap getBitmap(String key) {
        return bitmapCache.getBitmap(key);
    }

    /**
     * loadDefault and loadChat both use type 1 without animation, while loadImage uses type 0 and
     * may animate.
     */
    public void loadDefault(ImageTarget target, String fileId) {
        load(target, fileId, false, 1);
    }
    public void loadChat(ImageTarget target, String fileId) {
        load(target, fileId, false, 1);
    }
    public void loadImage(ImageTarget target, String fileId, boolean animated) {
        load(target, fileId, animated, 0);
    }


    /**
     * For a view reused with a different uri this returns null. A match is started or stopped
     * according to gifPlaying before it is returned.
     */
    private GifDrawable getCachedGif(ImageTarget target, String uri) {
        Pair<String, GifDrawable> pair = gifCache.get(target);
        if (pair == null) {
            return null;
        } else {
            if (pair.first != null && pair.first.equals(uri)) {
                if (pair.second != null) {
                    if (gifPlaying) {
                        pair.second.start();
                    } else {
                        pair.second.stop();
                    }
                }
                return pair.second;
            } else {
                return null;
            }
        }
    }

    /**
     * The uri is set on the target before anything else, so results for an older uri on a reused
     * view are discarded.
     */
    public void load(ImageTarget target, String uri, boolean animated, int type) {
        target.setUri(uri);
        if (uri == null || provider == null) {
            target.setDrawable(errorDrawable(type));
            return;
        }
        // Ids known to be missing never reach the queue again.
        if (missingFiles.contains(uri)) {
            target.setDrawable(errorDrawable(type));
            return;
        }
        if (animated) {
            GifDrawable gif = getCachedGif(target, uri);
            if (gif != null) {
                target.setDrawable(gif);
                return;
            }
        } else {
            // Type 3 bitmaps live under uri + "sticker". For example, "f1" with type 3 looks up
            // "f1sticker" and never meets the type-0 bitmap for "f1".
            Bitmap cachedBitmap = bitmapCache.getBitmap(type == 3 ? uri + "sticker" : uri);
            if (cachedBitmap != null) {
                target.setSelect(provider.isPending(uri));
                target.setBitmap2(cachedBitmap, false);
                return;
            }
        }
        // preview loaders reuse the thumbnail already cached by the matching list loader
        Bitmap previewBitmap = null;
        // With mode 1, flag must already be set because it is compared here. CHAT_PREVIEW reads
        // the CHAT loader's cache and PREVIEW reads the ALBUM (default) loader's cache.
        if (mode == 1) {
            if (flag.equals(Flag.CHAT_PREVIEW)) {
                previewBitmap = ImageLoader.getInstance().getBitmap(ImageLoader.Flag.CHAT, uri);
            } else if (flag.equals(Flag.PREVIEW)) {
                previewBitmap = ImageLoader.getInstance().getBitmap(ImageLoader.Flag.ALBUM, uri);
            }
        }
        // A borrowed thumbnail is shown at once while the full image loads. Type 3 gets no loading
        // drawable, so the view keeps its current content.
        if (previewBitmap != null) {
            target.setSelect(provider.isPending(uri));
            target.setBitmap2(previewBitmap, false);
        } else if (type != 3) {
            target.setDrawable(loadingDrawable(type));
        }
        // offer adds at the tail and poll takes from the head, so requests are served in arrival
        // order.
        synchronized (requestQueue) {
            requestQueue.offer(new ImageRequest(target, uri, type, animated));
            requestQueue.notifyAll();
        }
        if (loaderThread.getState() == Thread.State.NEW) {
            loaderThread.start();
        }
    }

    class ImageRequest {
        ImageTarget target;
        String uri;
        int type;
        boolean animated;

        ImageRequest(ImageTarget target, String uri, int type, boolean animated) {
            this.target = target;
            this.uri = uri;
            this.type = type;
            this.animated = animated;
        }
    }

    class ImageLoaderThread extends Thread {

        /**
         * A null path gives (false, null), which makes the caller fall back to a bitmap. A user
         * file is first decrypted into a gif folder under the decryption path; if that yields null
         * the result is (true, null), which dispatchGif shows as the error drawable. Only a
         * throwing GifDrawable constructor turns success false for a real path.
         */
        private Pair<Boolean, GifDrawable> decodeGif(String uri) {
            if (uri == null) {
                return new Pair<Boolean, GifDrawable>(false, null);
            }
            boolean success = true;
            File f = new File(uri);
            if (FileUtils.isUserFile(uri)) {
                uri = FileUtils.decryptFile(uri, FileUtils.getPath(FileUtils.PathType.Decryption) + "/gif", f.getName());
            }
            GifDrawable gificon = null;
            if (uri != null) {
                Uri u = Uri.fromFile(new File(uri));
                try {
                    gificon = new GifDrawable(AppContext.instance.getContext().getContentResolver(), u);
                } catch (Exception e) {
                    success = false;
                }
            }
            return new Pair<Boolean, GifDrawable>(success, gificon);
        }

        /**
         * On top of the provider and uri checks, the provider must still report the uri as cached;
         * ChatImageSource does so only for the page in view.
         */
        private boolean isRequestValid(ImageRequest request) {
            return provider != null && provider.isCached(request.uri) && request.uri.equals(request.target.getUri());
        }

        /**
         * A GIF is stored in the per-view cache before it is drawn, and a null GIF draws the error
         * drawable.
         */
        private void dispatchGif(final ImageRequest request, final GifDrawable gif) {
            TaskExecutors.mainThread().execute(new Task() {
                @Override
                public void run() {
                    if (isRequestValid(request)) {
                        if (gif != null) {
                            gifCache.put(request.target, new Pair<String, GifDrawable>(request.uri, gif));
                            request.target.setDrawable(gif);
                        } else {
                            request.target.setDrawable(errorDrawable(request.type));
                        }
                        if (provider != null) {
                            request.target.setSelect(provider.isPending(request.uri));
                        }
                    }
                }
            });
        }

        /**
         * setSelect runs before the validity check, so even stale requests update it. Cached
         * bitmaps are stored again only with forceCache. A null bitmap, as after out-of-memory or
         * a missing file, draws the error drawable.
         */
        private void dispatchBitmap(final ImageRequest request, final Bitmap bitmap, final boolean fromCache) {
            TaskExecutors.mainThread().execute(new Task() {
                @Override
                public void run() {
                    if (provider != null) {
                        request.target.setSelect(provider.isPending(request.uri));
                    }
                    if (isRequestValid(request)) {
                        String uri = request.uri;
                        // type 3 bitmaps are cached under a separate key
                        if (request.type == 3) {
                            uri += "sticker";
                        }
                        if (bitmap != null) {
                            if (!fromCache || forceCache) {
                                bitmapCache.putBitmap(uri, bitmap);
                            }
                            request.target.setBitmap2(bitmap, false);
                        } else {
                            request.target.setDrawable(errorDrawable(request.type));
                        }
                    }
                }
            });
        }

        /**
         * Branches are checked in order. A null file gives null. In mode 0, type 4 loads a
         * thumbnail, type 3 the full size and type 2 a sticker thumbnail. Otherwise an .mp4 path
         * or type 1 takes the video branch, with .mp4 swapped for its preview path. Anything else
         * is a chat bitmap in mode 0 or ARGB in mode 1; for example, mode 1 with type 3 and
         * "a.jpg" ends in loadArgbBitmap.
         */
        private Bitmap decodeBitmap(String file, int mode, int type) throws OutOfMemoryError {
            Bitmap bitmap;
            if (file == null) {
                bitmap = null;
            } else if (type == 4 && mode == 0) {
                bitmap = ImageUtils.loadThumbnail(file);
            } else if (type == 3 && mode == 0) {
                bitmap = ImageUtils.loadFullSizeBitmap(file);
            } else if (type == 2 && mode == 0) {
                bitmap = ImageUtils.loadStickerThumbnail(file);
            } else if (file.endsWith(".mp4") || type == 1) {
                if (file.endsWith(".mp4")) {
                    file = ImageUtils.getVideoPreviewPath(file);
                }
                bitmap = mode == 0 ? ImageUtils.loadVideoThumbnail(file) : ImageUtils.loadImage(file);
            } else {
                bitmap = mode == 0 ? ImageUtils.loadChatBitmap(file) : ImageUtils.loadArgbBitmap(file);
            }
            return bitmap;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    if (requestQueue.size() > 0) {
                        ImageRequest request;
                        synchronized (requestQueue) {
                            request = requestQueue.poll();
                        }
                        if (!isRequestValid(request)) {
                            continue;
                        }
                        String uri = request.uri;
                        // A path starting with "/" is used as it is. Anything else is an id that
                        // the provider resolves, with mode passed as the type.
                        if (!request.uri.startsWith("/")) {
                            uri = provider.resolveUri(request.uri, mode);
                        }
                        if (!isRequestValid(request)) {
                            continue;
                        }
                        if (request.animated) {
                            // A GIF cached for this view since the request was queued is reused,
                            // and success stays true.
                            GifDrawable gif = getCachedGif(request.target, request.uri);
                            boolean success = true;
                            if (gif == null) {
                                Pair<Boolean, GifDrawable> pair = decodeGif(uri);
                                success = pair.first;
                                gif = pair.second;
                            }
                            if (success) {
                                dispatchGif(request, gif);
                                continue;
                            } else {
                                // not a readable gif, fall back to a still bitmap
                                request.animated = false;
                                if (!isRequestValid(request)) {
                                    continue;
                                }
                            }
                        }
                        // Uses the same key rule as load and is read again because an earlier
                        // request may have filled the cache.
                        Bitmap cachedBitmap = bitmapCache.getBitmap(request.type == 3 ? request.uri + "sticker" : request.uri);
                        if (cachedBitmap == null) {
                            Bitmap bitmap = null;
                            try {
                                // The provider's "FILE_NOT_IN_SERVER" marker records the id in
                                // missingFiles. The bitmap stays null, so the error drawable is
                                // shown and later loads stop early.
                                if (uri != null && uri.equals("FILE_NOT_IN_SERVER")) {
                                    missingFiles.add(request.uri);
                                } else {
                                    bitmap = decodeBitmap(uri, mode, request.type);
                                }
                            } catch (OutOfMemoryError e) {
                                LogUtils.error(e);
                            }
                            dispatchBitmap(request, bitmap, false);
                        } else {
                            dispatchBitmap(request, cachedBitmap, true);
                        }
                    }
                    // Emptiness is tested under the lock that wait releases, so a request offered
                    // after the poll prevents the wait.
                    synchronized (requestQueue) {
                        if (requestQueue.isEmpty()) {
                            requestQueue.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // Interrupts are logged and the loop goes on.
                    LogUtils.error(e);
                }
            }
        }
    }

    /**
     * A provider drawable for the type takes priority; otherwise the loading icon is used.
     */
    private Drawable loadingDrawable(int type) {
        Drawable drawable = null;
        if (provider != null) {
            drawable = provider.getDrawable(type);
            if (drawable != null) {
                return drawable;
            }
        }
        return ContextCompat.getDrawable(AppContext.instance.getContext(), R.drawable.default_img_loading_icon);
    }

    /**
     * Follows the same provider rule as loadingDrawable, then falls back to the bad-image icon,
     * which is fetched once.
     */
    private Drawable errorDrawable(int type) {
        Drawable drawable = null;
        if (provider != null) {
            drawable = provider.getDrawable(type);
            if (drawable != null) {
                return drawable;
            }
        }
        if (badDrawable == null) badDrawable = ContextCompat.getDrawable(AppContext.instance.getContext(), R.drawable.default_img_bad_icon);
        return badDrawable;
    }

    @Override
    public String toString() {
        return bitmapCache.toString();
    }
}
