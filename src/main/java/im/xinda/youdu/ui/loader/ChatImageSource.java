/*
 * Supplies file paths for chat images shown in a paged viewer, holding the list of image infos and
 * the index of the page in view. resolveUri blocks its caller while the attachment is fetched
 * through a background task keyed by file id, and that task also posts a download notice. isCached
 * accepts only the current page's file, so loader requests for pages no longer shown fail
 * validation and are dropped.
 */
package im.xinda.youdu.ui.loader;

import android.graphics.drawable.Drawable;
import android.util.Pair;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.MessageAttachment;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.storage.AttachmentDownloader;
import im.xinda.youdu.utils.task.AsyncTask2;
import im.xinda.youdu.utils.task.BackgroundTaskManager;

import java.util.List;

public class ChatImageSource implements ImageProvider {

    /**
     * Replaced as a whole by setImages. Readers copy the field to a local first, so each call
     * works on one list.
     */
    private List<ChatImageInfo> images;
    private int currentPosition;

    public synchronized void setImages(List<ChatImageInfo> images) {
        this.images = images;
    }

    public List<ChatImageInfo> getImages() {
        return images;
    }

    public void setCurrentPosition(int pos) {
        currentPosition = pos;
    }

    @Override
    public Drawable getDrawable(int type) {
        return null;
    }

    @Override
    public boolean isCached(String fileId) {
        // The current page's own entry: one picture may stand on several pages.
        List<ChatImageInfo> images = this.images;
        return images != null && currentPosition >= 0 && currentPosition < images.size()
                && fileId.equals(images.get(currentPosition).getImageInfo().getFileId());
    }

    @Override
    public boolean isPending(String fileId) {
        return false;
    }

    @Override
    public String resolveUri(final String fileId, int type) {
        String path = null;
        // A file id that is not in the current list is logged and returns null without starting a
        // download.
        int idx = indexOfFileId(fileId);
        if (idx == -1) {
            LogUtils.error("can't found fileId:" + fileId);
        } else {
            MessageAttachment attachment = AppContext.instance.getModelManager().getAttachmentImpl().findMessage(fileId);
            boolean isGif = false;
            if (attachment != null) {
                isGif = attachment.isGif();
            }
            // gif attachments are downloaded with type 2, other images with type 1
            int downloadType = 1;
            if (isGif) {
                downloadType = 2;
            }
            final int finalDownloadType = downloadType;
            AsyncTask2<Pair<String, Integer>> task = new AsyncTask2<Pair<String, Integer>>(() -> {
                Pair<String, Integer> fileInfo = AppContext.instance.getModelManager().getAttachmentImpl().getFileInfoAt(fileId, finalDownloadType);
                // The downloaded path is posted so other views can update; fileInfo is assumed
                // non-null here.
                NotificationCenter.post("ON_IMAGE_DOWNLOADED", fileId, finalDownloadType, fileInfo.first);
                return fileInfo;
            });
            // task.get() then waits for the download result. A null pair gives a null path.
            BackgroundTaskManager.submitKeyedTask(fileId, task);
            Pair<String, Integer> pair = task.get();
            path = pair == null ? null : pair.first;
        }
        return path;
    }

    /**
     * A linear search that returns the first matching position, or -1 when there is no list or no
     * match.
     */
    public int indexOfFileId(String fileId) {
        List<ChatImageInfo> images = this.images;
        if (images != null) {
            for (int i = 0; i < images.size(); i++) {
                if (fileId.equals(images.get(i).getImageInfo().getFileId())) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }
}
