package im.xinda.youdu.ui.loader;

import android.graphics.drawable.Drawable;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.MessageAttachment;
import im.xinda.youdu.segment.MsgSegmentBase;

/**
 * Resolves the files a chat's rows show through the CHAT flag (pictures, map snapshots, link
 * images) to their local files, fetching one not yet downloaded; a video row shows its video's
 * preview. Every file counts as cached.
 */
public class ChatFileSource implements ImageProvider {

    @Override
    public Drawable getDrawable(int type) {
        return null;
    }

    @Override
    public boolean isCached(String fileId) {
        return true;
    }

    @Override
    public boolean isPending(String fileId) {
        return false;
    }

    @Override
    public String resolveUri(String fileId, int type) {
        MessageAttachment record = AppContext.instance.getModelManager().getAttachmentModel().findMessage(fileId);
        if (record != null && record.getFileType() == MsgSegmentBase.ContentType.VIDEO.getValue()) {
            return AppContext.instance.getModelManager().getAttachmentModel().getOriginalPath(fileId);
        }
        return AppContext.instance.getModelManager().getAttachmentModel().getFileInfo(fileId).first;
    }
}
