/*
 * Keeps chat attachments on the device usable. It looks up attachment records through the org-info
 * DAO, fetches files that are missing or stored too small through the data manager's attachment
 * downloader, and returns local paths or the "FILE_NOT_IN_SERVER" marker. It also builds image,
 * video and file lists for display, deletes files that no other message record shares, exports
 * copies to the gallery or media store, and sizes or clears cache folders. Slow work is posted to
 * the global executor or to the data manager's other-db executor. Some results reach the main
 * thread, while others come back on the worker thread. The ModelManagerImpl passed to the
 * constructor is the only state held.
 */
package im.xinda.youdu.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Pair;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.MessageAttachment;
import im.xinda.youdu.item.ChatImageInfo;
import im.xinda.youdu.item.UIImageInfo;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.loader.MediaLoader;
import im.xinda.youdu.segment.AudioSegment;
import im.xinda.youdu.segment.FileSegment;
import im.xinda.youdu.segment.ImageSegment;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.segment.VideoSegment;
import im.xinda.youdu.storage.AttachmentDownloader;
import im.xinda.youdu.utils.File;
import im.xinda.youdu.utils.ResultCallback;
import im.xinda.youdu.utils.task.AsyncTask2;
import im.xinda.youdu.utils.task.BackgroundJob;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Instances come only through the protected constructor, from within this package; the single
 * field below is all the object holds, and caching is left to the DAO and downloader it reaches.
 */
public final class AttachmentModelImpl extends AttachmentModel {
    /**
     * Gateway to the data manager, upload model and directory lookups used by every method; set
     * once in the constructor and read from worker threads as well as the caller's.
     */
    private ModelManagerImpl context;

    protected AttachmentModelImpl(ModelManagerImpl context) {
        this.context = context;
    }

    @Override
    public Pair<String, Integer> getFileInfo(String fileId) {
        // Size type 0 is the lowest request, so a fetch runs only when the local file is gone or
        // the stored type is below 0; otherwise the stored path and type come straight back.
        return getFileInfoAt(fileId, 0);
    }

    @Override
    public String getFilePath(String filePath) {
        // The argument is used as a file id; size type 1 is requested and only the path is kept,
        // which is the literal "FILE_NOT_IN_SERVER" on a server miss and the old, possibly absent,
        // path on a failed fetch.
        return getFileInfoAt(filePath, 1).first;
    }

    @Override
    public String getThumbnailPath(String filePath) {
        // Same as getFilePath with size type 2, so a stored copy of type 0 or 1 is fetched again
        // even when its file exists.
        return getFileInfoAt(filePath, 2).first;
    }

    @Override
    public MessageAttachment findMessage(String fileId) {
        // Reads the message-file record for this id straight from the DAO on the caller's thread;
        // no download is started.
        return this.context.getDataManager().getOrgInfoDao().findFileRecordById(fileId);
    }

    /**
     * Fetches again when the local file is gone or the stored size type is below the one
     * requested. The returned Integer is the size type read before any fetch. On failure the old
     * path comes back and may point to no file. A server-side miss gives ("FILE_NOT_IN_SERVER",
     * -1). One fetch at a time, so that no two write one file: a second caller for the same file
     * waits, then finds it.
     */
    @Override
    public synchronized Pair<String, Integer> getFileInfoAt(String fileId, int sizeType) {
        // The logging and checks below read the record without a null check, so the method relies
        // on getAttachment returning an object for any id.
        Attachment attachment = findAttachment(fileId);
        if (LogUtils.debugEnabled) {
            LogUtils.debug("getImagePathAndDownload  attachment fileId:" + attachment.getFileId() + " filePath:" + attachment.getFilePath() + " attachmentType" + attachment.getAttachmentType() +
                    " fileState:" + attachment.getFileState() + " sizeType:" + attachment.getSizeType() + "Exists:" + attachment.isReady());
        }

        int ret = attachment.getSizeType();
        String localPath = attachment.getFilePath();
        // Example: stored type 1 with its file present and sizeType 2 requested gives 1 < 2, so a
        // fetch runs; the same call with sizeType 1 returns the stored path at once.
        if (!FileUtils.fileExists(localPath) || attachment.getSizeType() < sizeType) {
            // The segment only carries the id to the downloader; the id is also used as its name.
            ImageSegment imageSegment = new ImageSegment();
            imageSegment.setId(fileId);
            imageSegment.setName(fileId);
            attachment = fetchImageAttachment(imageSegment, sizeType);
            // A null result and a FAILED state are handled alike.
            if (attachment == null
                    || attachment.getFileState() == Attachment.AttachmentState.FAILED.getValue()) {
                LogUtils.error("file down fail");
                return new Pair<>(localPath, ret);
            } else if (attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR
                    .getValue()) {
                return new Pair<>("FILE_NOT_IN_SERVER", -1);
            } else {
                // Only this branch changes the path; ret still holds the pre-fetch size type, so a
                // caller can compare it with what it asked for.
                localPath = attachment.getFilePath();
            }
        }
        return new Pair<>(localPath, ret);
    }

    @Override
    public String getPreviewPath(String fileId) {
        // An empty id returns null before any lookup.
        if (StringUtils.isEmpty(fileId)) {
            return null;
        }
        Attachment attachment = findAttachment(fileId);
        // A server miss already recorded returns null without a new request, unlike a fresh miss
        // below, which returns the marker string, so callers must handle both.
        if (attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
            return null;
        }
        String localPath = attachment.getFilePath();

        if (!FileUtils.fileExists(localPath)) {
            // The fetch goes through the downloader's downloadAppLogo, and its result is read the
            // same way as in getFileInfoAt.
            attachment = getLocalAttachment(fileId);
            if (attachment == null ||
                    attachment.getFileState() == Attachment.AttachmentState.FAILED.getValue()) {
                LogUtils.error("file down fail");
                return null;
            } else if (attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                return "FILE_NOT_IN_SERVER";
            } else {
                localPath = attachment.getFilePath();
            }
        }

        return localPath;
    }

    @Override
    public Attachment createAttachment(String fileId, String fileName, boolean needHash) {
        // Only a missing local file triggers a fetch; when the file exists, the stored record
        // comes back whatever its state says.
        Attachment attachment = findAttachment(fileId);
        if (!FileUtils.fileExists(attachment.getFilePath())) {
            FileSegment fileSegment = new FileSegment();
            fileSegment.setContentType(MsgSegmentBase.ContentType.FILE);
            fileSegment.setId(fileId);
            fileSegment.setName(fileName);
            // needHash selects the route in fetchAttachment that first asks the upload model for a
            // download URL; a FileSegment is built here because that route casts the segment to
            // one.
            attachment = fetchAttachment(fileSegment, needHash);
            if (attachment == null) {
                // A null fetch result is replaced by a fresh read of the record, so the caller
                // gets whatever the downloader stored rather than null.
                attachment = findAttachment(fileId);
            }
        }
        return attachment;
    }

    @Override
    public String getOriginalPath(String fileId) {
        // Always passes true, so a record marked as missing on the server is still retried when no
        // local file exists.
        return getFilePathOrDownload(fileId, true);
    }

    public String getFilePathOrDownload(String fileId, boolean shouldDownload) {
        // The record is looked up under the name AttachmentDownloader.previewFileName gives for
        // the id, while the fetch below passes the plain id.
        Attachment attachment = findAttachment(AttachmentDownloader.previewFileName(fileId));
        String localPath = attachment.getFilePath();
        // With shouldDownload false, a record already marked as missing on the server returns its
        // stored path without a new try; any other state, or shouldDownload true, checks the file
        // and fetches when it is gone.
        if (shouldDownload
                || attachment.getFileState() != Attachment.AttachmentState.NOT_EXIST_IN_SVR
                .getValue()) {
            if (!FileUtils.fileExists(localPath)) {
                // Fetches through the downloader's downloadVideoPreview; null or FAILED yields
                // null, and a server miss yields the "FILE_NOT_IN_SERVER" marker.
                attachment = getCachedAttachment(fileId);
                if (attachment == null ||
                        attachment.getFileState() == Attachment.AttachmentState.FAILED.getValue()) {
                    LogUtils.error("file down fail");
                    return null;
                } else if (attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                    return "FILE_NOT_IN_SERVER";
                } else {
                    localPath = attachment.getFilePath();
                }
            }
        }
        return localPath;
    }

    @Override
    public void loadMessages(final String sessionId, final long lastMsgId,
                             final ResultCallback<List<MessageAttachment>> callback) {
        // The query runs on the global executor, and the callback is invoked on that same worker
        // thread, not the main thread, so UI callers must switch threads themselves.
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() throws Exception {
                List<MessageAttachment> list = AttachmentModelImpl.this.context.getDataManager().getOrgInfoDao()
                        .findFileRecords(sessionId, lastMsgId, MsgSegmentBase.ContentType.IMAGE);
                if (callback != null) {
                    callback.onResult(list);
                }
            }
        });
    }

    public String getAudioPath(String fileId) {
        Attachment attachment = findAttachment(fileId);
        String localPath = attachment.getFilePath();
        if (!FileUtils.fileExists(localPath)) {
            AudioSegment audioSegment = new AudioSegment();
            audioSegment.setId(fileId);
            // The ".amr" suffix goes into the segment name only; the lookup above and the record
            // stay under the plain id.
            audioSegment.setName(fileId + ".amr");
            // Audio uses downloadSegment without a hash check; a null result yields null, with no
            // re-read of the record as downloadVideo does.
            attachment = fetchAttachment(audioSegment, false);
            if (attachment == null) {
                return null;
            } else {
                localPath = attachment.getFilePath();
            }
        }

        return localPath;
    }

    public Attachment downloadVideo(String fileId, String fileName) {
        // Same shape as createAttachment but always without the hash check: fetch only when the
        // file is missing, and re-read the record when the fetch returns null.
        Attachment attachment = findAttachment(fileId);
        if (!FileUtils.fileExists(attachment.getFilePath())) {
            VideoSegment videoSegment = new VideoSegment();
            videoSegment.setContentType(MsgSegmentBase.ContentType.VIDEO);
            videoSegment.setId(fileId);
            videoSegment.setName(fileName);
            attachment = fetchAttachment(videoSegment, false);
            if (attachment == null) {
                attachment = findAttachment(fileId);
            }
        }
        return attachment;
    }

    public boolean saveAttachment(final Attachment attachment) {
        // The cache update is synchronous, so a findAttachment right after sees the new state; the
        // database write follows later on the other-db executor, and the true return does not wait
        // for it.
        this.context.getDataManager().getOrgInfoDao().cacheAttachment(attachment);
        AsyncTask2<Object> async = new AsyncTask2<>(new BackgroundJob() {
            @Override
            public Object call() throws Exception {
                return removeInDb();
            }

            // Persists the same object that was just cached, through the DAO's saveAttachment.
            public Boolean removeInDb() {
                return AttachmentModelImpl.this.context.getDataManager().getOrgInfoDao().saveAttachment(attachment);
            }
        });
        this.context.getDataManager().getOtherDbExecutor().execute(async);
        return true;
    }

    @Override
    public Attachment findAttachment(String fileId) {
        return this.context.getDataManager().getOrgInfoDao().getAttachment(fileId);
    }

    public Attachment fetchAttachment(MsgSegmentBase segmentBase, boolean checkSha1) {

        // With checkSha1 the segment must be a FileSegment, since it is cast to get the id for the
        // upload model's download URL lookup; otherwise the generic segment download is used.
        if (checkSha1) {
            Attachment attachment = new Attachment();
            Pair<String, String> info = this.context.getUploadModel().getDownloadUrl(((FileSegment) segmentBase).getId());
            // No URL info: a fresh Attachment carrying only the FAILED state is returned unsaved,
            // so callers checking the state see a failure.
            if (info == null) {
                attachment.setFileState(Attachment.AttachmentState.FAILED.getValue());
            } else {
                // The URL info pair from the upload model is handed to the downloader together
                // with the segment.
                attachment = this.context.getDataManager().getAttachmentDownloader().downloadQiniuFile(segmentBase, info);
            }
            return attachment;
        } else {
            return this.context.getDataManager().getAttachmentDownloader().downloadSegment(segmentBase);
        }
    }

    public Attachment fetchImageAttachment(ImageSegment fileSegment, int sizeType) {
        // Passes the requested size type through to the downloader; getFileInfoAt calls this while
        // holding this object's lock.
        return this.context.getDataManager().getAttachmentDownloader().downloadImage(fileSegment, sizeType);
    }

    public Attachment getLocalAttachment(String fileId) {
        // Delegates to the downloader's downloadAppLogo; getPreviewPath is its caller here.
        return this.context.getDataManager().getAttachmentDownloader().downloadAppLogo(fileId);
    }

    public Attachment getCachedAttachment(String fileId) {
        // Delegates to the downloader's downloadVideoPreview; getFilePathOrDownload is its caller
        // here.
        return this.context.getDataManager().getAttachmentDownloader().downloadVideoPreview(fileId);
    }

    @Override
    public void loadChatImages(final ResultCallback<List<ChatImageInfo>> callback) {
        // Runs on the global executor and delivers the list on the main thread; if the DAO returns
        // null, the callback is never called.
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() throws Exception {
                List<MessageAttachment> mList = AttachmentModelImpl.this.context.getDataManager().getOrgInfoDao().findImageAndVideoRecords();
                if (mList != null) {
                    Set<String> fileSet = new HashSet<>(); // 去重
                    final List<ChatImageInfo> list = new ArrayList<>();
                    // Records with no id, with no attachment row or with no file on disk are
                    // dropped, and records that resolve to one local path are kept once, the first
                    // in DAO order.
                    for (MessageAttachment attachment : mList) {
                        String fileId = attachment.getFileId();
                        if (StringUtils.isEmpty(fileId)) continue;

                        // Each record costs a separate attachment lookup on this worker thread.
                        Attachment atta = AttachmentModelImpl.this.context.getDataManager().getOrgInfoDao().getAttachment(fileId);
                        if (atta != null) {
                            String localPath = atta.getFilePath();
                            if (!StringUtils.isEmpty(localPath)
                                    && FileUtils.isFileExists(localPath)) {
                                if (!fileSet.contains(localPath)) {
                                    fileSet.add(localPath);

                                    ChatImageInfo imageInfo = new ChatImageInfo();
                                    imageInfo.setLocalPath(attachment.getSessionId());
                                    imageInfo.setFileSize(attachment.getMsgId());
                                    imageInfo.setTimestamp(attachment.getMsgTime());
                                    imageInfo.setImageInfo(new UIImageInfo());
                                    imageInfo.getImageInfo().setFileId(atta.getFileId()); // set fileId
                                    imageInfo.getImageInfo().setPath(atta.getFilePath());
                                    imageInfo.getImageInfo().setName(atta.getName());
                                    final long msgTime = attachment.getMsgTime();
                                    imageInfo.setTimestamp(msgTime);
                                    // Position is the time bucket MessageUtils computes from the
                                    // message time.
                                    imageInfo.setPosition(MessageUtils.getTimeBucket(msgTime));

                                    list.add(imageInfo);
                                }
                            }
                        }
                    }
                    // The list is handed to the main thread only after the whole loop, so the UI
                    // gets one complete result.
                    TaskExecutors.mainThread().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(list);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void listFiles(final ResultCallback<List<File>> callback) {
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() throws Exception {
                // Same walk as loadChatImages but over the DAO's non-assistant file records,
                // building File items that reach the main thread; a null list means no callback.
                List<MessageAttachment> messageAttachmentList = AttachmentModelImpl.this.context.getDataManager().getOrgInfoDao().findNonAssistantFiles();
                if (messageAttachmentList != null) {
                    final List<File> fileList = new ArrayList<>();
                    Set<String> fileIdSet = new HashSet<>();
                    for (MessageAttachment attachment : messageAttachmentList) {
                        String fileId = attachment.getFileId();
                        if (StringUtils.isEmpty(fileId)) continue;

                        Attachment atta = AttachmentModelImpl.this.context.getDataManager().getOrgInfoDao().getAttachment(fileId);

                        if (atta != null) {
                            String localPath = atta.getFilePath();
                            if (!StringUtils.isEmpty(localPath)
                                    && FileUtils.isFileExists(localPath)) {
                                // Deduplicated by local path; the first record in DAO order wins.
                                if (!fileIdSet.contains(localPath)) {
                                    fileIdSet.add(localPath);

                                    // The set's size right after the add numbers items from 1
                                    // upward: the first kept file gets 1, the second 2. The length
                                    // comes from the message record, not from the file on disk.
                                    File file = new File(fileIdSet.size(), localPath, attachment.getFileLength(), 0L);
                                    file.isFile = true;
                                    file.setName(attachment.getDisplayName());

                                    file.setMessageAttachmentId(attachment.getId());
                                    file.setSessionId(attachment.getSessionId());
                                    file.setMsgId(attachment.getMsgId());
                                    file.setFileId(attachment.getFileId());

                                    file.time = attachment.getMsgTime();
                                    // time is assigned first because the time bucket is computed
                                    // from it.
                                    file.setTimeType(MessageUtils.getTimeBucket(file.time));
                                    fileList.add(file);
                                }
                            }
                        }
                    }
                    TaskExecutors.mainThread().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(fileList);
                        }
                    });
                }
            }
        });
    }

    public long getImageCacheSize(String sessionId, long timestamp) {
        // This session's image records before timestamp go to sumSizes, which deletes each
        // unshared file and the records and returns the bytes freed, so calling this runs those
        // deletions.
        List<MessageAttachment> images = this.context.getDataManager().getOrgInfoDao()
                .findRecordsBefore(sessionId, timestamp, MsgSegmentBase.ContentType.IMAGE);
        return this.sumSizes(images, null);
    }


    public long getVideoCacheSize(String sessionId, long timestamp) {
        // Same as getImageCacheSize for video records.
        List<MessageAttachment> videos = this.context.getDataManager().getOrgInfoDao()
                .findRecordsBefore(sessionId, timestamp, MsgSegmentBase.ContentType.VIDEO);
        return this.sumSizes(videos, null);
    }


    @Override
    public void getTotalSize(final ResultCallback<Long> callback) {
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() throws Exception {
                // Walks the whole file directory on the global executor; the callback, if any,
                // gets the byte count on the main thread.
                final long value = getTotalCacheSize();
                if (callback != null) {
                    TaskExecutors.mainThread().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(value);
                        }
                    });
                }
            }
        });
    }

    /**
     * value is the running total so far; isFinished is true on the last entry, or on the single
     * call made for an empty list.
     */
    private interface ProgressListener {
        void onProgress(long value, boolean isFinished);
    }

    /**
     * Deletes the files of one message that no other message still references.
     */
    public void deleteMessageAttachments(String sessionId, long msgId) {
        // The freed-byte total is dropped; the database part of the deletion finishes later on the
        // other-db executor.
        sumSizes(this.context.getDataManager().getOrgInfoDao().findMessageFiles(sessionId, msgId), null);
    }

    /**
     * Same as deleteMessageAttachments for every message of the session up to msgId.
     */
    public void deleteSessionAttachments(String sessionId, long msgId) {
        sumSizes(this.context.getDataManager().getOrgInfoDao().findMessageFilesUpTo(sessionId, msgId), null);
    }

    /**
     * Marks the stored attachment as ready (downloaded) or as waiting to be downloaded again.
     */
    public void updateDownloadState(String fileId, boolean downloaded) {
        Attachment attachment = findAttachment(fileId);
        if (attachment != null) {
            attachment.setFileState(downloaded ? Attachment.AttachmentState.READY.getValue() : Attachment.AttachmentState.PENDING.getValue());
            saveAttachment(attachment);
        }
    }

    /**
     * Example: entries freeing 10, 0 and 5 bytes give onProgress(10, false), (10, false), (15,
     * true) and return 15; a null or empty list gives one onProgress(0, true) and returns 0.
     */
    private long sumSizes(List<MessageAttachment> list, ProgressListener progress) {
        long sum = 0;
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                MessageAttachment entry = list.get(i);
                sum += deleteEntryAndGetSize(entry);
                if (progress != null) {
                    progress.onProgress(sum, i == list.size() - 1);
                }
            }
        } else {
            if (progress != null) {
                progress.onProgress(0, true);
            }
        }
        return sum;
    }

    /**
     * Returns the bytes counted as freed, which stays 0 unless this entry's file was actually
     * deleted.
     */
    private long deleteEntryAndGetSize(final MessageAttachment entry) {
        long value = 0;
        // delete actual files
        final String fileId = entry.getFileId();
        final Attachment toDelete;
        // The file is touched only when no record other than this session and message uses the
        // same file id; otherwise the file and its attachment row stay and only this record goes.
        if (!this.context.getDataManager().getOrgInfoDao().hasOtherFileRecord(fileId, entry.getSessionId(), entry.getMsgId())) {
            toDelete = this.context.getDataManager().getOrgInfoDao().getAttachment(fileId);
            if (toDelete != null && !StringUtils.isEmpty(toDelete.getFilePath())) {
                // find file path
                String filePath = toDelete.getFilePath();

                // Paths outside the user file directory are never deleted here, though their
                // attachment row is still removed below.
                if (FileUtils.isInUserFileDir(filePath)) {
                    // delete
                    if (FileUtils.deleteFile(filePath)) {
                        // Counts the length stored on the record, not one read from disk.
                        value += entry.getFileLength();
                    }
                }
            }
        } else {
            // has other entry with same fileId
            toDelete = null;
        }
        // delete from db
        this.context.getDataManager().getOtherDbExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                // Runs after this method has returned, on the other-db executor: the attachment
                // row goes first, only when it was chosen above, then this message record.
                if (toDelete != null) {
                    AttachmentModelImpl.this.context.getDataManager().getOrgInfoDao().deleteAttachment(toDelete);
                }
                AttachmentModelImpl.this.context.getDataManager().getOrgInfoDao().deleteFileRecord(entry);
            }
        });
        return value;
    }

    @Override
    public void saveImagesToGallery(@NonNull final List<String> fileIds,
                            final ResultCallback<Boolean> callback) {
        // Each id's file is exported in turn on the global executor; the callback gets true after
        // the loop, on the main thread, whatever each export returned.
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() throws Exception {
                for (String fileId : fileIds) {
                    Attachment attachment = AttachmentModelImpl.this.findAttachment(fileId);
                    String filePath = attachment.getFilePath();
                    // A record without a path is skipped; decryptFile with shareFlag false writes
                    // a ".jpg" copy and hands it to MediaLoader.
                    if (null != filePath) {
                        final boolean ret;
                        ret = AttachmentModelImpl.decryptFile(filePath, false);
                        if (LogUtils.debugEnabled) {
                            LogUtils.debug("path:" + filePath + "," + ret);
                        }
                    }
                }
                if (callback != null) {
                    TaskExecutors.mainThread().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(true);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void saveVideoToGallery(final String filePath, final ResultCallback<Boolean> callback) {
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() throws Exception {
                // Exports the file as an ".mp4" video into the media store. The callback reports
                // whether the export succeeded.
                boolean ret = AttachmentModelImpl.decryptFile(filePath, true);
                if (LogUtils.debugEnabled) {
                    LogUtils.debug("path:" + filePath + "," + ret);
                }
                // ret comes from decryptFile with shareFlag true, so false means the source was
                // not a regular file or the decryption or copy failed.
                if (callback != null) {
                    TaskExecutors.mainThread().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(ret);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void filterMissingIds(final HashSet<String> set, final ResultCallback<ArrayList<String>> callback) {
        // Maps each id whose file exists to a readable path and delivers the list on the main
        // thread; ids with no path or no file are left out.
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() throws Exception {
                final ArrayList<String> list = new ArrayList<>();

                for (String fileId : set) {
                    Attachment attachment = AttachmentModelImpl.this.findAttachment(fileId);
                    String filePath = attachment.getFilePath();
                    if (null != filePath) {
                        java.io.File file = new java.io.File(filePath);
                        if (file.exists()) {
                            String decryptPath = filePath;
                            // User files are decrypted into the Decryption directory's share
                            // folder under the stored name plus ".jpg", so abc becomes abc.jpg;
                            // other files are returned as they are.
                            if (FileUtils.isUserFile(filePath)) {
                                String path = AttachmentModelImpl.this.context.getDataManager().getPath(FileUtils.PathType.Decryption) + "/share";
                                decryptPath = FileUtils.decryptFile(filePath, path, file.getName() + ".jpg");
                            }
                            // A failed decryption falls back to the stored path.
                            if (decryptPath == null) {
                                decryptPath = filePath;
                            }
                            list.add(decryptPath);
                        }
                    }
                }
                if (callback != null) {
                    TaskExecutors.mainThread().post(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(list);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void removeFile(final String filePath, final ResultCallback<Boolean> callback) {
        // A null path, or any path outside the Decryption directory's file folder, is refused with
        // false on the caller's thread before any work is queued.
        if (filePath == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        if (!filePath.startsWith(FileUtils.getPath(FileUtils.PathType.Decryption) + "/file")) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        // The rest runs on the other-db executor, and the callback is invoked there, not on the
        // main thread.
        this.context.getDataManager().getOtherDbExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                String path = FileUtils.getPath(FileUtils.PathType.File);
                String fileName = FileUtils.getFileName(filePath);
                // Attachments whose path is the encrypted copy with the same file name under the
                // File directory are the candidates for this decrypted file.
                List<Attachment> attachmentList = AttachmentModelImpl.this.context.getDataManager().getOrgInfoDao().findFileAttachments(path + "/" + fileName);
                if (attachmentList != null) {
                    // CipherHttp.FileId computes an id from the file at this path as it is now;
                    // when no candidate carries that id, the content differs from what was stored.
                    final String fileId = CipherHttp.FileId(filePath);
                    boolean isFileExist = false;
                    for (Attachment attachment : attachmentList) {
                        if (attachment.getFileId().equals(fileId)) {
                            isFileExist = true;
                            break;
                        }
                    }
                    // 文件没引用
                    if (!isFileExist && fileId != null) {
                        LogUtils.info(fileName + " file is changed");
                        // Re-encrypts into the Tmp directory's file folder first, so the stored
                        // copy is replaced only once a new one exists: delete the old, then rename
                        // the temp file into its place.
                        String encryptFilePath = FileUtils.encryptFile(filePath, FileUtils.getPath(FileUtils.PathType.Tmp) + "/file", fileName);
                        if (encryptFilePath != null) {
                            java.io.File encryptFile = new java.io.File(path, fileName);
                            java.io.File encryptTempFile = new java.io.File(encryptFilePath);
                            // If the delete or the rename fails, no new record is written.
                            if (encryptFile.delete()) {
                                if (encryptTempFile.renameTo(encryptFile)) {
                                    // The new record ties the new id to the stored path, with size
                                    // type 2 and READY, so later lookups by this id find the
                                    // re-encrypted file.
                                    Attachment attachment = new Attachment();
                                    attachment.setFilePath(encryptFile.getPath());
                                    attachment.setFileId(fileId);
                                    attachment.setSizeType(2);
                                    attachment.setAttachmentType(MsgSegmentBase.ContentType.FILE.getValue());
                                    attachment.setFileState(Attachment.AttachmentState.READY.getValue());
                                    AttachmentModelImpl.this.context.getDataManager().getOrgInfoDao().saveAttachment(attachment);
                                }
                            }
                        }
                    }
                }
                if (callback != null) {
                    // Reports true whenever the path passed the checks above, whether or not the
                    // file was re-encrypted.
                    callback.onResult(true);
                }
            }
        });
    }

    /**
     * Copies a file into sdYouDuDir under a free name, decrypting it when it is a user file, then
     * registers it as an image through MediaLoader or, with shareFlag, as a video row in the media
     * store. Returns false when the source is not a regular file or the copy or decryption fails
     * or throws.
     */
    public static boolean decryptFile(String filePath, boolean shareFlag) {
        boolean ret = false;
        java.io.File mFile = new java.io.File(filePath);
        if (mFile.exists() && mFile.isFile()) {
            FileUtils.ensureDirectory(FileUtils.sdYouDuDir);
            java.io.File decryptFile;
            int i = 0;
            // Tries suffixes 0, 1, 2 and on until a name is free: with lastModified 5000 and no
            // clash the first name is youdu5000-0.jpg; if that exists, youdu5000-1.jpg is tried.
            do {
                String fileDecryptPath = FileUtils.sdYouDuDir + "/youdu" + mFile.lastModified() + "-" + i + (shareFlag ? ".mp4" : ".jpg");
                decryptFile = new java.io.File(fileDecryptPath);
                i++;
            } while (decryptFile.exists());

            try {
                if (FileUtils.isUserFile(filePath)) {
                    // Decryption is given the user root directory along with source and target;
                    // its boolean result becomes the return value.
                    ret = CipherHttp.DecryptFile(filePath, FileUtils.getUserRootDir(), decryptFile.getPath());
                } else {
                    // Non-user files are copied unchanged; success is assumed unless copyFile
                    // throws.
                    FileUtils.copyFile(mFile.getPath(), decryptFile.getPath());
                    ret = true;
                }
            } catch (Exception e) {
                LogUtils.exception(e);
            }
            if (ret) {
                if (!shareFlag) {
                    new MediaLoader(AppContext.instance.getContext()).saveToGallery(decryptFile.getPath());
                } else {
                    java.io.File videoPath = new java.io.File(decryptFile.getPath());
                    ContentResolver contentResolver = AppContext.instance.getContext().getContentResolver();
                    // The current time is used for the taken, modified and added dates of the row.
                    ContentValues values = buildMediaValues(videoPath, System.currentTimeMillis());
                    Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    // Broadcasts a media scan for the inserted row's uri after the insert.
                    AppContext.instance.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                }
            }
        }
        return ret;
    }

    /**
     * Builds a media-store video row for an mp4 file: title and display name from the file name,
     * the absolute path as DATA, the file's current length as SIZE, and lastTime for all three
     * dates.
     */
    public static ContentValues buildMediaValues(java.io.File videoPath, long lastTime) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, videoPath.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, videoPath.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, lastTime);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, lastTime);
        values.put(MediaStore.Video.Media.DATE_ADDED, lastTime);
        values.put(MediaStore.Video.Media.DATA, videoPath.getAbsolutePath());
        values.put(MediaStore.Video.Media.SIZE, videoPath.length());

        return values;
    }

    @Override
    public void clearOldCacheFiles(final ResultCallback<Pair<Integer, Long>> callback) {
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() throws Exception {
                long imageTime = System.currentTimeMillis() - 259200000; // 三天前
                long tmpTime = System.currentTimeMillis() - 7200000; // 两小时以前

                long thumbSize = 0, tmpSize = 0, apkSize = 0, logSize = 0;
                int percent = 0;
                // The first pass sizes what would go, and the second deletes it while reporting
                // progress; thumbnail, apk and log folders use the three-day cutoff, and the tmp
                // folder uses the two-hour one.
                String[] dirs = {AttachmentModelImpl.this.context.getFileDirectory(FileUtils.PathType.Thumbnail),
                        AttachmentModelImpl.this.context.getFileDirectory(FileUtils.PathType.Tmp), FileUtils.apksDir, FileUtils.sdLogsDir};
                Long[] timestamps = new Long[]{imageTime, tmpTime, imageTime, imageTime};
                for (int i = 0; i < dirs.length; i++) {
                    String dir = dirs[i];
                    java.io.File file = new java.io.File(dir);
                    // A missing folder is created and skipped in the sizing pass, so it adds
                    // nothing; the second pass then finds it empty.
                    if (!file.exists() || !file.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    switch (i) {
                        case 0:
                            thumbSize = getDirSizeOlderThan(file, timestamps[i]);
                            break;
                        case 1:
                            tmpSize = getDirSizeOlderThan(file, timestamps[i]);
                            break;
                        case 2:
                            apkSize = getDirSizeOlderThan(file, timestamps[i]);
                            break;
                        case 3:
                            logSize = getDirSizeOlderThan(file, timestamps[i]);
                            break;
                    }
                }
                long sum = thumbSize + tmpSize + apkSize + logSize;
                // Nothing old enough: one callback with 100 and 0, and no deletion pass. All
                // callbacks in this method run on the global executor's thread.
                if (sum == 0) {
                    if (callback != null) {
                        callback.onResult(new Pair<Integer, Long>(100, 0L));
                    }
                    return;
                }

                long total = sum;
                long size = 0;
                for (int i = 0; i < dirs.length; i++) {
                    String dir = dirs[i];
                    long timestamp = timestamps[i];
                    java.io.File file = new java.io.File(dir);
                    // Progress inside one folder is offset by the bytes freed in earlier folders.
                    // Example: total 4000, 1000 freed before, and a folder reporting 1000 gives
                    // value 2000 and percent 50.
                    final long baseSize = size;
                    Pair<Integer, Long> pair = clearDirectory(file, timestamp, new ResultCallback<Long>() {
                        @Override
                        public void onResult(Long data) {
                            long value = baseSize + data;
                            int percent = (int) (value * 100 / total);
                            if (callback != null) {
                                callback.onResult(new Pair<Integer, Long>(percent, value));
                            }
                        }
                    });
                    percent += pair.first;
                    size += pair.second;
                }

                if (callback != null) {
                    // The last callback carries the sum measured in the sizing pass.
                    callback.onResult(new Pair<Integer, Long>(percent, sum));
                }
            }
        });
    }

    /**
     * Deletes, depth first, every entry older than timestamp, or all entries with -1, and returns
     * how many were deleted and their summed length, calling progress with this folder's running
     * size after each deletion.
     */
    private Pair<Integer, Long> clearDirectory(java.io.File dir, long timestamp, ResultCallback<Long> progress) {
        java.io.File[] files = dir.listFiles();
        if (files == null) {
            return new Pair<Integer, Long>(0, 0L);
        }
        int count = 0;
        long size = 0;
        for (int i = 0; i < files.length; i++) {
            java.io.File file = files[i];
            // Read before the walk below, whose deletions give the folder a new modified time.
            boolean expired = timestamp == -1 || file.lastModified() < timestamp;
            if (file.isDirectory()) {
                Pair<Integer, Long> pair = clearDirectory(file, timestamp, progress);
                count += pair.first;
                size += pair.second;
            }

            // Size and count are added whether or not delete() succeeds; File.delete cannot remove
            // a folder that still holds younger entries.
            if (expired) {
                long deletedSize = files[i].length();
                files[i].delete();
                size += deletedSize;
                count++;
                progress.onResult(size);
            }
        }
        return new Pair<Integer, Long>(count, size);
    }

    public long getTotalCacheSize() {
        // Bytes under sdFileDir counted recursively with no age filter.
        return getDirSize(new java.io.File(FileUtils.sdFileDir));
    }

    private long getDirSize(java.io.File dir) {
        return getDirSizeOlderThan(dir, -1);
    }

    /**
     * Sums the lengths of entries older than timestamp, with -1 taking everything; each subfolder
     * is walked whatever its own age, and a folder's own length is added when it qualifies.
     */
    private long getDirSizeOlderThan(java.io.File dir, long timestamp) {
        long size = 0;
        java.io.File[] files = dir.listFiles();
        if (files == null) {
            return size;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                size += getDirSizeOlderThan(files[i], timestamp);
            }
            if (timestamp == -1 || files[i].lastModified() < timestamp) {
                size += files[i].length();
            }
        }
        return size;
    }

    @Override
    public MessageAttachment findMessageBySession(String sessionId) {
        // Looks up a file record for the session straight from the DAO on the caller's thread.
        return context.getDataManager().getOrgInfoDao().findFileRecordBySession(sessionId);
    }
}
