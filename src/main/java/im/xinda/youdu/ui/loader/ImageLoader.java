/*
 * Single entry point for showing chat images, previews, album pictures and avatars. It owns three
 * ImageCacheLoader instances plus an AvatarLoader, sizes their caches from the VM's heap limit,
 * and routes each Flag to one loader through loaderFor, so several flags share a loader and its
 * provider. Callers set a provider for a flag before displaying and release it afterwards, which
 * also frees cache memory. Many public methods are alternate names that forward to displayGid,
 * displaySession, displayApp, displayImage or displayChat.
 */
package im.xinda.youdu.ui.loader;

import android.graphics.Bitmap;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.utils.AvatarUtils;

public class ImageLoader {

    /**
     * Created when the class is loaded, so the loaders exist before the first call.
     */
    public static final ImageLoader instance = new ImageLoader();

    private ImageCacheLoader chatLoader;
    private ImageCacheLoader chatPreviewLoader;
    private ImageCacheLoader defaultLoader;
    private AvatarLoader avatarLoader;

    public static ImageLoader getInstance() {
        return instance;
    }

    private ImageLoader() {
        // Integer division before multiplying. For example, a 268435456 heap limit gives 40265316
        // each to the chat and preview caches (/20*3) and 26843545 each to the avatar and default
        // caches (/10).
        int maxSize = (int) Runtime.getRuntime().maxMemory();
        LogUtils.info("Runtime Memory Maxsize:" + maxSize);
        chatLoader = new ImageCacheLoader(maxSize / 20 * 3).setMode(0);
        // The preview loader runs in mode 1 and re-stores bitmaps it serves from its cache.
        chatPreviewLoader = new ImageCacheLoader(maxSize / 20 * 3).setMode(1);
        chatPreviewLoader.enableForceCache();
        avatarLoader = new AvatarLoader(maxSize / 10);
        // The avatar provider is fixed here and is not reachable through any Flag.
        avatarLoader.setProvider(new AppImageSource());
        defaultLoader = new ImageCacheLoader(maxSize / 10).setMode(0);
    }

    /**
     * Sets the provider and records the flag on the loader. A later call for another flag mapped
     * to the same loader replaces both.
     */
    public void setProvider(Flag flag, ImageProvider provider) {
        loaderFor(flag).setProvider(provider).setFlag(flag);
    }

    /**
     * Memory is freed only if the flag still owns its loader. The default cache is cleared and the
     * preview cache is trimmed to 50 percent. Releasing CHAT clears the preview cache and trims
     * the chat cache to 50 percent.
     */
    public void releaseFlag(Flag flag) {
        ImageCacheLoader loader = loaderFor(flag);
        boolean bufferReleased = loader.releaseProvider(flag);
        if (bufferReleased) {
            if (loader == defaultLoader) {
                defaultLoader.clear();
            } else if (loader == chatPreviewLoader) {
                chatPreviewLoader.trimToPercent(50);
            } else if (loader == chatLoader) {
                chatPreviewLoader.clear();
                chatLoader.trimToPercent(50);
            }
        }
    }

    public void clearAll() {
        defaultLoader.clear();
        chatPreviewLoader.clear();
        chatLoader.clear();
        avatarLoader.clear();
    }

    public void removeBitmap(Flag flag, String key) {
        loaderFor(flag).removeBitmap(key);
    }
    public void putBitmap(Flag flag, String key, Bitmap bitmap) {
        loaderFor(flag).putBitmap(key, bitmap);
    }

    /**
     * Acts on the avatar cache only, unlike the overload that takes a Flag.
     */
    public synchronized void removeBitmap(String key) {
        avatarLoader.removeBitmap(key);
    }
    public void putBitmap(String key, Bitmap bitmap) {
        avatarLoader.putBitmap(key, bitmap);
    }

    public Bitmap getBitmap(Flag flag, String key) {
        return loaderFor(flag).getBitmap(key);
    }

    /**
     * Goes through the chat path with type 1, not through loadImage.
     */
    public void display(ImageTarget target, String fileId, Flag flag) {
        displayChat(target, fileId, flag);
    }

    public void displayWithOptions(ImageTarget target, String fileId, boolean animated, Flag flag) {
        loaderFor(flag).loadImage(target, fileId, animated);
    }

    public void displayImage(ImageTarget target, String fileId, Flag flag) {
        loaderFor(flag).loadImage(target, fileId, false);
    }

    public void displayChat(ImageTarget target, String fileId, Flag flag) {
        loaderFor(flag).loadChat(target, fileId);
    }

    public void displayDefault(ImageTarget target, String fileId, Flag flag) {
        loaderFor(flag).loadDefault(target, fileId);
    }

    /**
     * These pass their type straight through: 2 for album, 3 for animated with a separate cache
     * key, and 4 for the mode-0 thumbnail.
     */
    public void displayAlbum(ImageTarget target, String fileId, Flag flag) {
        loaderFor(flag).load(target, fileId, false, 2);
    }
    public void displayAnimated(ImageTarget target, String fileId, Flag flag) {
        loaderFor(flag).load(target, fileId, true, 3);
    }
    public void displayPreviewMore(ImageTarget target, String fileId, Flag flag) {
        loaderFor(flag).load(target, fileId, false, 4);
    }

    /**
     * Ids for which UserInfo.isOtherEnt returns true get a generated drawable and no load. The
     * account's own gid is never checked for blocking.
     */
    public void displayGid(ImageTarget target, long gid) {
        if (UserInfo.isOtherEnt(gid)) {
            target.setUri(String.valueOf(gid));
            target.setDrawable(AvatarUtils.getAvatarDrawable(gid));
        } else {
            boolean isBlocked = false;
            if (gid != AppContext.instance.getModelManager().getAccountInfo().getGid()) {
                isBlocked = MessageUtils.isBlockedById(gid);
            }
            displayAvatar(target, String.valueOf(gid), AvatarLoader.AvatarType.Gid, isBlocked);
        }
    }

    public void displayApp(ImageTarget target, String appID) {
        displayAvatar(target, appID, AvatarLoader.AvatarType.App, false);
    }

    /**
     * A null session shows the default avatar without setting the uri. Group-like sessions get a
     * generated drawable with no load, service sessions show their app's icon, and other positive
     * types load a Session avatar. Everything else is treated as one-to-one and shows the other
     * user by gid.
     */
    public void displaySession(ImageTarget target, String sid) {
        Session session = AppContext.instance.getModelManager().getSessionModel().getSession(sid);
        if (session == null) {
            target.setDrawable(AvatarUtils.getDefaultAvatar());
        } else if (session.isTempGroup() || session.isDiscussion() || session.isCustomType() || session.isMultiChat() || session.hasCompanyType()) {
            boolean isBlocked = MessageUtils.isBlockedBySessionId(sid);
            target.setUri(sid);
            target.setDrawable(AvatarUtils.getAvatarDrawable(sid));
            if (target instanceof HeadPortraitView) {
                ((HeadPortraitView) target).setCommon(isBlocked);
            }
        } else if (session.isServiceSession()) {
            displayApp(target, session.getDisplayId());
        } else if (session.getType() > 0) {
            boolean isBlocked = MessageUtils.isBlockedBySessionId(sid);
            displayAvatar(target, sid, AvatarLoader.AvatarType.Session, isBlocked);
        } else {
            long gid = session.getOtherUserId();
            displayGid(target, gid);
        }
    }


    // Names the callers use for the loads above: a gid (long) shows that user's avatar, a session
    // id that session's head, an app id the app's icon; a file id or path is shown through the
    // cache the flag picks.

    public void load(ImageTarget target, long gid) {
        displayGid(target, gid);
    }

    public void load(ImageTarget target, String fileId, Flag flag) {
        displayImage(target, fileId, flag);
    }

    public void loadHead(ImageTarget target, long gid) {
        displayGid(target, gid);
    }

    public void loadHead(ImageTarget target, String sid) {
        displaySession(target, sid);
    }

    public void loadHeadPortrait(ImageTarget target, long gid) {
        displayGid(target, gid);
    }

    public void loadAvatar(ImageTarget target, long gid) {
        displayGid(target, gid);
    }

    public void loadUserHead(ImageTarget target, long gid) {
        displayGid(target, gid);
    }

    public void loadHeaderImage(ImageTarget target, long gid) {
        displayGid(target, gid);
    }

    public void displayAvatar(ImageTarget target, long gid) {
        displayGid(target, gid);
    }

    public void loadSessionImage(ImageTarget target, String sid) {
        displaySession(target, sid);
    }

    public void loadAppHead(ImageTarget target, String appId) {
        displayApp(target, appId);
    }

    public void loadAppIcon(ImageTarget target, String appId) {
        displayApp(target, appId);
    }

    public void loadAppImage(ImageTarget target, String appId) {
        displayApp(target, appId);
    }

    public void loadImage(ImageTarget target, String fileId, Flag flag) {
        displayImage(target, fileId, flag);
    }

    /**
     * The first id is shown; the second stands in when the first is missing.
     */
    public void loadImage(ImageTarget target, String fileId, String otherId, Flag flag) {
        // If both ids are null, load receives a null uri and shows the error drawable.
        displayChat(target, fileId != null ? fileId : otherId, flag);
    }

    public void loadChatImage(ImageTarget target, String fileId, String sessionId, Flag flag) {
        displayChat(target, fileId, flag);
    }

    public void loadVideoThumbnail(ImageTarget target, String fileId, Flag flag) {
        displayChat(target, fileId, flag);
    }

    public void displayRounded(ImageTarget target, String fileId, Flag flag) {
        displayChat(target, fileId, flag);
    }

    public void loadLocationImage(ImageTarget target, String fileId, Flag flag) {
        displayChat(target, fileId, flag);
    }

    public void loadMapImage(ImageTarget target, String fileId, Flag flag) {
        displayChat(target, fileId, flag);
    }

    public void displayMap(ImageTarget target, String fileId, Flag flag) {
        displayChat(target, fileId, flag);
    }

    public void loadUrlImage(ImageTarget target, String fileId, Flag flag) {
        displayImage(target, fileId, flag);
    }

    public void loadAlbumImage(ImageTarget target, String path, Flag flag) {
        displayAlbum(target, path, flag);
    }

    public void registerProvider(Flag flag, ImageProvider provider) {
        setProvider(flag, provider);
    }

    public void setImageSource(Flag flag, ImageProvider provider) {
        setProvider(flag, provider);
    }

    public void unregisterProvider(Flag flag) {
        releaseFlag(flag);
    }

    public void clear(Flag flag) {
        releaseFlag(flag);
    }

    /**
     * Drops one file's bitmap from every cache, so it is read again from disk.
     */
    public void clearCache(String key) {
        chatLoader.removeBitmap(key);
        chatPreviewLoader.removeBitmap(key);
        defaultLoader.removeBitmap(key);
        avatarLoader.removeBitmap(key);
    }

    public void clearMemory() {
        clearAll();
    }

    /**
     * The only path from this class into the avatar loader's display.
     */
    private void displayAvatar(ImageTarget target, String uri, AvatarLoader.AvatarType type, boolean isBlocked) {
        avatarLoader.display(target, uri, type, isBlocked);
    }

    public Bitmap getBitmap(String key) {
        return avatarLoader.getBitmap(key);
    }

    /**
     * CHAT maps to the chat loader, CHAT_PREVIEW and PREVIEW to the preview loader, and every
     * other flag, including APPHEAD, to the default loader. Providers set for flags that share a
     * loader replace one another, as with ALBUM and HEAD.
     */
    private ImageCacheLoader loaderFor(Flag flag) {
        ImageCacheLoader loader;
        switch (flag) {
            case CHAT:
                loader = chatLoader;
                break;
            case CHAT_PREVIEW:
                loader = chatPreviewLoader;
                break;
            case ALBUM:
                loader = defaultLoader;
                break;
            case PREVIEW:
                loader = chatPreviewLoader;
                break;
            case CHAT_PREVIEW_MORE:
                loader = defaultLoader;
                break;
            case HEAD:
                loader = defaultLoader;
                break;
            case APP_SESSION_LINK_IMG:
                loader = defaultLoader;
                break;
            case Sticker:
                loader = defaultLoader;
                break;
            default:
                loader = defaultLoader;
                break;
        }
        return loader;
    }

    /**
     * The values follow declaration order, 0 to 8.
     */
    public enum Flag {
        CHAT(0),
        CHAT_PREVIEW(1),
        ALBUM(2),
        PREVIEW(3),
        CHAT_PREVIEW_MORE(4),
        HEAD(5),
        APPHEAD(6),
        APP_SESSION_LINK_IMG(7),
        Sticker(8);

        private int value;

        Flag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }
}
