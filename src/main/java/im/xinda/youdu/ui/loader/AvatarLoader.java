/*
 * Shows user, session and app avatars. display draws a cached bitmap at once, or draws a generated
 * default drawable and queues a request for a single background thread that starts on first use.
 * The thread asks the provider for a file path, decodes it and posts the result to the main
 * thread. The main thread caches and draws it only if the target still carries the same uri. The
 * uri-keyed bitmap cache is shared by display, the loader thread and that main-thread callback.
 */
package im.xinda.youdu.ui.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.ui.widget.LargeHeadPortraitView;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.AvatarUtils;

import java.util.LinkedList;
import java.util.Queue;

public class AvatarLoader {

    /**
     * Guarded by its own monitor: display adds and notifies, and the loader thread polls and waits
     * on it.
     */
    private final Queue<AvatarRequest> requestQueue = new LinkedList<AvatarRequest>();
    private AvatarLoaderThread loaderThread;
    private BitmapCache cache;
    private ImageProvider provider;

    /**
     * The thread is only created here. The first display call that misses the cache starts it.
     */
    protected AvatarLoader(int maxSize) {
        cache = new BitmapCache(maxSize);
        loaderThread = new AvatarLoaderThread();
        loaderThread.setPriority(Thread.NORM_PRIORITY);
    }

    protected AvatarLoader setProvider(ImageProvider provider) {
        this.provider = provider;
        return this;
    }

    protected void clear() {
        cache.clear();
    }

    protected void removeBitmap(String key) {
        cache.removeBitmap(key);
    }
    protected void putBitmap(String key, Bitmap bitmap) {
        cache.putBitmap(key, bitmap);
    }

    protected Bitmap getBitmap(String key) {
        return cache.getBitmap(key);
    }

    /**
     * The uri is recorded on the target first so stale work can be dropped: once a view is reused
     * for another uri, requests for the old one fail isValidRequest. A null uri or a missing
     * provider gets only the default drawable and queues nothing.
     */
    public void display(ImageTarget target, String uri, AvatarType type, boolean isBlocked) {
        target.setUri(uri);
        if (uri == null || provider == null) {
            target.setDrawable(getDefaultDrawable(uri, type));
            return;
        }
        if (target instanceof HeadPortraitView) {
            ((HeadPortraitView) target).setCommon(isBlocked);
        }
        Bitmap cachedBitmap = cache.getBitmap(uri);
        // A cache hit is drawn with border width 0. A miss shows the default drawable with border
        // width 1, in a colour derived from the uri, until dispatch delivers the bitmap and resets
        // the width to 0.
        if (cachedBitmap != null) {
            target.setBitmap2(cachedBitmap, false);
            if (target instanceof HeadPortraitView) {
                ((HeadPortraitView) target).setBorderWidth(0);
            }
        } else {
            if (target instanceof HeadPortraitView) {
                ((HeadPortraitView) target).setBorderWidth(1);
                ((HeadPortraitView) target).setBorderColor(AvatarUtils.getBorderColor(uri, AvatarType.App.equals(type)));
            }
            target.setDrawable(getDefaultDrawable(uri, type));
            synchronized (requestQueue) {
                requestQueue.add(new AvatarRequest(target, uri, type));
                requestQueue.notifyAll();
            }
            // The state is NEW only before the first start, so the thread is started once; later
            // calls only notify it.
            if (loaderThread.getState() == Thread.State.NEW) {
                loaderThread.start();
            }
        }
    }

    class AvatarRequest {
        ImageTarget target;
        String uri;
        AvatarType type;

        AvatarRequest(ImageTarget target, String uri, AvatarType type) {
            this.target = target;
            this.uri = uri;
            this.type = type;
        }
    }

    class AvatarLoaderThread extends Thread {

        /**
         * True only while a provider is set and the target still carries this request's uri.
         */
        public boolean isValidRequest(AvatarRequest request) {
            return provider != null && request.uri.equals(request.target.getUri());
        }


        /**
         * Posts to the main thread so the view is touched there. Validity is checked again because
         * the target may have been rebound during decoding. Bitmaps that came from the cache are
         * not stored again.
         */
        private void dispatch(final AvatarRequest request, final Bitmap bitmap, final boolean fromCache) {
            TaskExecutors.mainThread().execute(new Task() {
                @Override
                public void run() {
                    if (isValidRequest(request) && bitmap != null) {
                        if (!fromCache) {
                            cache.putBitmap(request.uri, bitmap);
                        }
                        request.target.setBitmap2(bitmap, false);
                        if (request.target instanceof HeadPortraitView) {
                            ((HeadPortraitView) request.target).setBorderWidth(0);
                        }
                    }
                }
            });
        }

        // width is 1 for large head views, which are decoded without the head scaling
        private Bitmap decodeAvatar(String file, int width, AvatarType type) throws OutOfMemoryError {
            if (width == 1) {
                return ImageUtils.loadBitmapUnscaled(file);
            } else {
                return ImageUtils.loadHeadBitmap(file, true);
            }
        }

        @Override
        public void run() {
            Bitmap cacheBitmap;
            while (true) {
                try {
                    if (requestQueue.size() > 0) {
                        AvatarRequest request;
                        synchronized (requestQueue) {
                            request = requestQueue.poll();
                        }
                        // Checked both before and after resolveUri, since resolving can be slow
                        // and the view may be reused in the meantime.
                        if (!isValidRequest(request)) {
                            continue;
                        }
                        String file = provider.resolveUri(request.uri, request.type.ordinal());
                        if (!isValidRequest(request)) {
                            continue;
                        }
                        // The cache is read again because an earlier request for the same uri may
                        // have filled it after this one was queued.
                        cacheBitmap = cache.getBitmap(request.uri);
                        if (cacheBitmap == null) {
                            try {
                                int width = request.target instanceof LargeHeadPortraitView ? 1 : 0;
                                Bitmap bitmap = decodeAvatar(file, width, request.type);
                                dispatch(request, bitmap, false);
                            } catch (OutOfMemoryError e) {
                                LogUtils.error(e);
                            }
                        } else {
                            dispatch(request, cacheBitmap, true);
                        }
                    }
                    // The check and wait() share the lock, so a request added in between is
                    // not missed.
                    synchronized (requestQueue) {
                        if (requestQueue.size() == 0) {
                            requestQueue.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop has no exit, so the thread keeps
                    // serving requests.
                    LogUtils.error(e);
                }
            }
        }
    }

    /**
     * Declaration order matters because the ordinal is passed to the provider as its type: Gid=0,
     * Session=1, App=2, Video=3.
     */
    enum AvatarType {
        Gid, Session, App, Video
    }

    /**
     * A digits-only uri of type Gid is drawn from its numeric value; for example "1024" gives
     * getAvatarDrawable(1024L). App types get the app default, and everything else uses the string
     * overload.
     */
    private Drawable getDefaultDrawable(String uri, AvatarType type) {
        if (AppCommonUtils.isDigitsOnly(uri) && AvatarType.Gid.equals(type)) {
            return AvatarUtils.getAvatarDrawable(Long.parseLong(uri));
        } else if (AvatarType.App.equals(type)) {
            return AvatarUtils.getAppAvatar(uri);
        } else {
            return AvatarUtils.getAvatarDrawable(uri);
        }
    }

    @Override
    public String toString() {
        return cache.toString();
    }
}
