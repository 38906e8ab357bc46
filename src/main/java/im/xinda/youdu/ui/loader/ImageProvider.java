package im.xinda.youdu.ui.loader;

import android.graphics.drawable.Drawable;

/**
 * Base contract for any image providers
 */
public interface ImageProvider {
    /**
     * Maps a name and flags to the uri used as the cache key.
     */
    String resolveUri(String name, int flags);

    Drawable getDrawable(int pos);

    /**
     * Tells whether the uri already has a bitmap ready.
     */
    boolean isCached(String uri);

    boolean isPending(String uri);
}
