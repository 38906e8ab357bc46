package im.xinda.youdu.model;

import android.graphics.Bitmap;

import im.xinda.youdu.datastructure.tables.AvatarInfo;
import im.xinda.youdu.utils.ResultCallback;

/**
 * Image storage and lookup that concrete subclasses implement.
 */
public abstract class ImageRepository {

    public abstract Bitmap loadBitmap(
            String imagePath,
            boolean compress
    );

    public abstract void saveBitmap(
            Bitmap bitmap
    );

    /**
     * The result of clearing the cache comes back through the callback, not as a return value.
     */
    public abstract void clearImageCache(
            ResultCallback<Boolean> callback
    );

    public abstract AvatarInfo getImageRecord(
            String imagePath
    );

    public abstract String getImagePath(
            String hash,
            boolean remote
    );

    public abstract void downloadImage(
            String remoteImagePath,
            boolean avatar
    );
}
