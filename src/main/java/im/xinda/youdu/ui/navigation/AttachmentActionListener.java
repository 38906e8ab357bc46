/*
 * Interface through which a user's open, save, share or delete action on one attachment is
 * reported, with that attachment.
 */
package im.xinda.youdu.ui.navigation;

import im.xinda.youdu.datastructure.tables.Attachment;

public interface AttachmentActionListener {
    void onOpenAttachment(Attachment attachment);
    void onSaveAttachment(Attachment attachment);

    void onShareAttachment(Attachment attachment);

    void onDeleteAttachment(Attachment attachment);
}
