/*
 * Abstract contract for attachments: finding MessageAttachment and Attachment records by file or
 * session id, giving local paths for a file's original, preview and thumbnail forms, and managing
 * files and caches on disk. Removing, listing, gallery saves, sizing and cache clearing report
 * through ResultCallback, while lookups and path getters return their result directly.
 */
package im.xinda.youdu.model

import android.util.Pair
import im.xinda.youdu.datastructure.tables.Attachment
import im.xinda.youdu.datastructure.tables.MessageAttachment
import im.xinda.youdu.item.ChatImageInfo
import im.xinda.youdu.utils.File
import im.xinda.youdu.utils.ResultCallback

abstract class AttachmentModel {
    abstract fun findMessage(fileId: String?): MessageAttachment?
    abstract fun findMessageBySession(sessionId: String): MessageAttachment?
    abstract fun findAttachment(fileId: String): Attachment
    abstract fun removeFile(path: String, callback: ResultCallback<Boolean?>)
    abstract fun loadChatImages(callback: ResultCallback<List<ChatImageInfo?>?>)
    abstract fun loadMessages(sessionId: String, msgId: Long, callback: ResultCallback<List<MessageAttachment?>?>?)
    abstract fun createAttachment(fileId: String, sessionId: String, flag: Boolean): Attachment
    abstract fun saveVideoToGallery(filePath: String, callback: ResultCallback<Boolean?>)
    abstract fun filterMissingIds(fileIds: HashSet<String?>, callback: ResultCallback<ArrayList<String?>?>)
    abstract fun saveImagesToGallery(fileIdList: List<String?>, callback: ResultCallback<Boolean?>?)
    abstract fun listFiles(callback: ResultCallback<List<File?>?>)
    abstract fun getOriginalPath(fileId: String): String?
    abstract fun getPreviewPath(fileId: String): String?
    abstract fun getThumbnailPath(fileId: String): String?
    abstract fun getFilePath(originId: String): String?
    abstract fun getFileInfo(fileId: String): Pair<String?, Int?>
    /**
     * Looks up by session and position instead of by file id, and returns the same pair shape as
     * getFileInfo.
     */
    abstract fun getFileInfoAt(sessionId: String, index: Int): Pair<String?, Int?>
    abstract fun getTotalSize(callback: ResultCallback<Long?>)
    abstract fun clearOldCacheFiles(callback: ResultCallback<Pair<Int?, Long?>?>?)

    companion object
}
