/*
 * Abstract contract for avatar images. It covers loading bitmaps by key, finding the stored record
 * and file path for a user id, downloading and uploading avatars, and checking whether the avatar
 * service is available. Implementations supply all behavior.
 */
package im.xinda.youdu.model;

import android.graphics.Bitmap;

import im.xinda.youdu.datastructure.tables.AvatarInfo;
import im.xinda.youdu.utils.ResultCallback;

public abstract class ImageRepository {

    public abstract Bitmap loadBitmap(
            String key,
            boolean useOriginal
    );

    public abstract void uploadAvatar(
            Bitmap bitmap
    );

    /**
     * The result of the check comes back through the callback, not as a return value.
     */
    public abstract void checkAvatarServiceAvailable(
            ResultCallback<Boolean> callback
    );

    public abstract AvatarInfo getImageRecord(
            String userId
    );

    public abstract String getImagePath(
            String userId,
            boolean useOriginal
    );

    public abstract void downloadImage(
            String userId,
            boolean force
    );
}
