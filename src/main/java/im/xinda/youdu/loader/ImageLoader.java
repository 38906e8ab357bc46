/*
 * Keeps one process-wide set of in-memory bitmap caches and sends each image request to one of
 * them based on a Flag. Chat, preview and album images go through BitmapCache instances chosen by
 * cacheFor, while avatars and session icons go through a separate HeadCache. The HeadCache has a
 * downloader attached. Each cache's size is a fraction of the VM's maximum heap, fixed once when
 * the singleton is first built. Screens register a listener per Flag and unregister on leaving,
 * which also frees or shrinks the matching cache.
 */
package im.xinda.youdu.loader;

import android.graphics.Bitmap;

import im.xinda.youdu.app.YouduApp;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.log.Logger;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.utils.AvatarUtils;

public class ImageLoader {

    private static ImageLoader instance;

    private BitmapCache chatCache;

    private BitmapCache previewCache;

    private BitmapCache albumCache;

    private HeadCache headCache;

    /**
     * The numeric value, not the enum constant, is what cacheFor switches on, so a new constant
     * must be given a value and a case there.
     */
    public enum Flag {
        CHAT(0),
        CHAT_PREVIEW(1),
        ALBUM(2),
        PREVIEW(3),
        CHAT_PREVIEW_MORE(4),
        HEAD(5),
        APPHEAD(6),
        APP_SESSION_LINK_IMG(7);

        private int value;

        private Flag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Lazy singleton; synchronized so that concurrent first calls cannot build two sets of caches.
     */
    public static synchronized ImageLoader getInstance() {
        if (instance == null)
            instance = new ImageLoader();
        return instance;
    }

    private ImageLoader() {

        // Sizes are fractions of the heap limit in bytes. With 268435456 bytes, chat and preview
        // each get 268435456*3/20 = 40265318 and head and album each get 26843545.
        int memoryClass = (int) Runtime.getRuntime().maxMemory();

        Logger.info("Runtime Memory Maxsize:" + memoryClass);
        chatCache = new BitmapCache(memoryClass * 3 / 20).withType(0);

        previewCache = new BitmapCache(memoryClass * 3 / 20).withType(1);

        // Only the preview cache is switched to preview mode; chat and album use the default.
        previewCache.setPreviewMode(true);

        headCache = new HeadCache(memoryClass / 10);
        headCache.setDownloader(new ImageDownloader());

        albumCache = new BitmapCache(memoryClass / 10).withType(0);
    }

    public void register(Flag flag, ImageListener listener) {
        // Several flags share one cache, so registering a second flag on the same cache replaces
        // the first listener and flag.
        cacheFor(flag).setListener(listener).setFlag(flag);
    }

    /**
     * Detaching also reclaims memory: the album cache is emptied, the preview cache trimmed to 50,
     * and leaving chat empties the preview cache and trims the chat cache to 50.
     */
    public void unregister(Flag flag) {
        BitmapCache cache = cacheFor(flag).setListener(null);

        if (cache == albumCache) {
            albumCache.clear();
        } else if (cache == previewCache) {
            previewCache.trimTo(50);
        } else if (cache == chatCache) {
            previewCache.clear();
            chatCache.trimTo(50);
        }
    }

    public void clear(Flag flag) {
        BitmapCache cache = cacheFor(flag);
        cache.clear();
    }

    public void clearAll() {
        albumCache.clear();
        previewCache.clear();
        chatCache.clear();
        headCache.clear();
    }

    public void remove(Flag flag, String id) {
        cacheFor(flag).remove(id);
    }

    public void add(Flag flag, String id, Bitmap image) {
        cacheFor(flag).put(id, image);
    }

    /**
     * Only this head-cache mutator is synchronized on the loader; addHead and getHead are not.
     */
    public synchronized void removeHead(String param) {
        headCache.remove(param);
    }

    public void addHead(String param, Bitmap bitmap) {
        headCache.put(param, bitmap);
    }

    public Bitmap get(Flag flag, String id) {
        return cacheFor(flag).get(id);
    }

    public void loadAppSessionImage(ImageTarget target, String path, Flag flag) {
        loadAppLinkImage(target, path, flag);
    }

    public void loadImage(ImageTarget target, String path, Flag flag) {
        cacheFor(flag).loadImage(target, path);
    }

    public void loadAppLinkImage(ImageTarget target, String path, Flag flag) {
        cacheFor(flag).loadAppLinkImage(target, path);
    }

    public void loadVideoPreview(ImageTarget target, String path, Flag flag) {
        cacheFor(flag).loadVideoPreview(target, path);
    }

    public void loadHead(ImageTarget target, long gid) {
        HeadCache.HeadType headType = HeadCache.HeadType.Gid;
        boolean isFreq = false;
        // The signed-in user's own gid skips the frequent-contact lookup and is always loaded with
        // isFreq false.
        if (gid != ModelManager.getModelMgr().getYdAccountInfo().getGid()) {
            isFreq = OrgUtils.isFreqUser(gid);
        }
        // The gid is turned into its decimal string so that gid heads share one string-keyed cache
        // with app and session icons.
        loadCached(target, gid + "", headType, isFreq);
    }

    public void loadAppSessionIcon(ImageTarget target, String path) {
        // The file assistant gets a fixed bundled drawable and never touches the head cache.
        if ("sysFileAssistant".equals(path))
        {
            target.setDrawable(YouduApp.getContext().getResources().getDrawable(R.drawable.a16000_014));
            return;
        }
        HeadCache.HeadType headType = HeadCache.HeadType.App;
        boolean isFreq = false;
        loadCached(target, path, headType, isFreq);
    }

    /**
     * load the image for session icon
     *
     * @param target
     * @param path   the session id
     */
    public void loadSessionIcon(ImageTarget target, String path) {
        SessionInfo session = ModelManager.getModelMgr().getSessionModel().findSessionInfo(path);
        // An unknown session id falls back to the empty avatar instead of starting a load.
        if (session == null) {
            target.setDrawable(AvatarUtils.getNoneHead());
            return;
        }
        if (session.isAppSession()) {
            loadAppSessionIcon(target, session.getAppId());
            return;
        }

        HeadCache.HeadType headType;
        boolean isFreq = false;
        // A positive type is loaded as a session icon keyed by the session id. Otherwise the
        // session is treated as one-to-one and shows the other member's avatar by gid.
        if (session.getType() > 0) {
            headType = HeadCache.HeadType.Session;
            isFreq = OrgUtils.isFreqSession(path);
            loadCached(target, path, headType, isFreq);
        } else {
            long gid = session.getOtherGid();
            loadHead(target, gid);
        }

    }

    private void loadCached(ImageTarget target, String path, HeadCache.HeadType headType, boolean isFreqUser) {
        headCache.loadImage(target, path, headType, isFreqUser);
    }

    public Bitmap getHead(String param) {
        return headCache.get(param);
    }

    /**
     * Maps a flag value to its cache: 0 gives chat, 1 and 3 give preview, and every other value,
     * including 6 (APPHEAD) through the default branch, gives album.
     */
    private BitmapCache cacheFor(Flag flag) {
        BitmapCache c;
        switch (flag.getValue()) {
            case 0:
                c = chatCache;
                break;
            case 1:
                c = previewCache;
                break;
            case 3:
                c = previewCache;
                break;
            case 4:
                c = albumCache;
                break;
            case 2:
            case 5:
            case 7:
                c = albumCache;
                break;
            default:
                c = albumCache;
        }
        return c;
    }
}
