/*
 * Downloads message attachments, images, avatars, app logos and video previews to local paths,
 * then records the outcome through the org-info DAO. Each download method builds an Attachment and
 * runs an encrypted download whose parser sets the attachment's path and state. It then reads that
 * state to store READY or NOT_EXIST_IN_SVR records. Progress goes through notifyProgress into
 * progressMap, and notifyFinished clears it; both are synchronized on this instance and post
 * NotificationCenter events. The static helpers hand work to the global executor and go through
 * the app-wide attachment model rather than through this instance.
 */
package im.xinda.youdu.storage;

import android.util.Pair;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.MessageAttachment;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ApiClient2;
import im.xinda.youdu.model.ResponseParser;
import im.xinda.youdu.model.YDCipherHttp;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.segment.AudioSegment;
import im.xinda.youdu.segment.FileSegment;
import im.xinda.youdu.segment.ImageSegment;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.segment.VideoSegment;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResultCallback;

import java.io.File;
import java.util.HashMap;

/**
 * 描述: 下载附件
 */
public class AttachmentDownloader {
    /**
     * Source of the DAOs, storage paths, path map and cipher key used by the downloads.
     */
    private DataManager context;
    /**
     * Maps a file id to the last percent posted for it. An entry exists from the first progress
     * report until notifyFinished removes it, which is what isDownloading reads. Only touched
     * inside synchronized methods.
     */
    private HashMap<String, Integer> progressMap = new HashMap<>();

    protected AttachmentDownloader(DataManager dataManager) {
        this.context = dataManager;
    }

    /**
     * True only when a file record with this id exists and its session, looked up with the flag
     * true, has company type. Callers use the result to choose the download endpoint. False when
     * either lookup finds nothing.
     */
    public boolean isDownloaded(String attachmentId) {
        boolean isDownloaded = false;

        MessageAttachment messageAttachment = context.getOrgInfoDao().findFileRecordById(attachmentId);
        if (messageAttachment != null) {
            Session session = context.getSessionDao().getSession(messageAttachment.getSessionId(), true);
            if (session != null && session.hasCompanyType()) {
                isDownloaded = true;
            }
        }
        return isDownloaded;
    }

    /**
     * Should be called in background thread
     */
    public Attachment downloadSegment(final MsgSegmentBase segment) {
        // Filled in per content type. For any type other than IMAGE, FILE, AUDIO and VIDEO the
        // file id stays null, so the method returns null without downloading.
        Attachment attachment = new Attachment();
        String segmentPath = AppCommonUtils.getSegmentFilePath(context.getPathMap(), segment);
        MsgSegmentBase.ContentType contentType = segment.getContentType();
        switch (contentType) {
            case IMAGE:
                ImageSegment imageSegment = (ImageSegment) segment;
                attachment.setFileId(imageSegment.getId());
                attachment.setAttachmentType(MsgSegmentBase.ContentType.IMAGE.getValue());
                attachment.setName(imageSegment.getName());
                break;
            case FILE:
                FileSegment fileSegment = (FileSegment) segment;
                attachment.setFileId(fileSegment.getId());
                attachment.setAttachmentType(MsgSegmentBase.ContentType.FILE.getValue());
                attachment.setName(fileSegment.getName());
                break;
            case AUDIO:
                AudioSegment audioSegment = (AudioSegment) segment;
                attachment.setFileId(audioSegment.getId());
                attachment.setAttachmentType(MsgSegmentBase.ContentType.AUDIO.getValue());
                attachment.setName(audioSegment.getName());
                break;
            case VIDEO:
                VideoSegment videoSegment = (VideoSegment) segment;
                attachment.setFileId(videoSegment.getId());
                attachment.setAttachmentType(MsgSegmentBase.ContentType.VIDEO.getValue());
                attachment.setName(videoSegment.getName());
                break;
        }
        // The segment path is the save target; without it or without a file id nothing is fetched.
        if (attachment.getFileId() != null && segmentPath != null) {
            if (LogUtils.debugEnabled) LogUtils.debug("download file: " + attachment.getFileId());
            final String downloadPath = AppCommonUtils.getDownloadPath(
                    isDownloaded(attachment.getFileId()),
                    segment.getContentType());
            // Wraps the endpoint chosen above, which depends on isDownloaded and on the content
            // type.
            YDURL.UrlProvider downloadUrl = new YDURL.UrlProvider() {
                @Override
                public String getUrl() {
                    return downloadPath;
                }
            };
            // The parser below is the only place that sets the attachment's path and state. Status
            // 1 or 1000 yields NOT_EXIST_IN_SVR with no path; any other error yields FAILED.
            YDCipherHttp.downloadFileWithParams(downloadUrl, attachment.getFileId(),
                    context.getCipherKey(), segmentPath, new ResponseParser<Boolean>() {

                        @Override
                        public Boolean parseSuccess(YDHttpResponse response) {
                            attachment.setFilePath(segmentPath);
                            attachment.setFileState(Attachment.AttachmentState.READY.getValue());
                            return true;
                        }

                        @Override
                        public Boolean parseError(YDHttpResponse response) {
                            int errorCode = response.getResponseJsonStatusCode();
                            if (errorCode == 1 || errorCode == 1000) {
                                attachment.setFilePath(null);
                                attachment.setFileState(Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue());
                            } else {
                                attachment.setFileState(Attachment.AttachmentState.FAILED.getValue());
                                LogUtils.error("unkonw code" + errorCode);
                            }
                            return false;
                        }
                    }, contentType.equals(MsgSegmentBase.ContentType.AUDIO) ? null : new CipherHttpCallback() {
                        @Override
                        public void OnProgress(double total, double present, double AvgSpeed, double CurSpeed) {
                            notifyProgress(attachment.getFileId(), total, present);
                        }
                    });

            // A missing file is stored as well as a ready one, so later reads see that the server
            // lacks it. A failure only sets the state on the cached record, which must already
            // exist. Any other state stores nothing.
            if (attachment.getFileState() == Attachment.AttachmentState.READY.getValue() ||
                    attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                context.getOrgInfoDao().cacheAttachment(attachment);
	        	context.getOrgInfoDao().saveAttachment(attachment);

	        	// This runs for both stored states and records a preview entry keyed by the video
	        	// id plus "_preview".
	        	if(segment.getContentType().equals(MsgSegmentBase.ContentType.VIDEO)){
	        		saveVideoPreview(attachment.getFileId(),segmentPath);
	        	}

            } else if (attachment.getFileState() == Attachment.AttachmentState.FAILED.getValue()) {
                Attachment attachmentInCache = context.getOrgInfoDao().getAttachment(attachment.getFileId());
                attachmentInCache.setFileState(attachment.getFileState());
            }
            // Passing false only clears the progress entry; this method never posts a finished
            // event.
            notifyFinished(attachment, false);
            return attachment;
        }
        return null;
    }

    /**
     * True from the first progress report of the attachment until its download finished.
     */
    public synchronized boolean isDownloading(String attachmentId) {
        // Holds the same lock as notifyProgress and notifyFinished, so the answer reflects the
        // last completed update.
        return progressMap != null && progressMap.containsKey(attachmentId);
    }

    private synchronized void notifyProgress(String attachmentId, double total, double present) {
        // Percent of total, clamped to 0..100: total 200 with present 50 gives 25. With total 0
        // the double division gives NaN or infinity, which the cast and clamp turn into 0 or 100.
        int progress = Math.min(100, Math.max(0, (int) (present * 100 / total)));
        // Recreates the map if it is null, so progress can still be recorded.
        if (progressMap == null) {
            progressMap = new HashMap<>();
        }
        Integer cacheProgress = progressMap.get(attachmentId);
        // Posts only when the percent changes: reports of 25, 25, 26 post two events.
        if (cacheProgress == null || progress != cacheProgress) {
            progressMap.put(attachmentId, progress);
            NotificationCenter.post("DOWNLOAD_ATTACHMENT_PROGRESS", attachmentId, progress);
        }
    }

    /**
     * Always drops the progress entry. Only when downloadImgOk is true does it post
     * DOWNLOAD_ATTACHMENT_FINISHED.
     */
    private synchronized void notifyFinished(Attachment attachment, boolean downloadImgOk) {
        if (progressMap != null) {
            progressMap.remove(attachment.getFileId());
        }
        if (downloadImgOk) {
            // The result is the local path for READY and "FILE_NOT_IN_SERVER" for a missing file.
            // It stays empty for any other state, such as FAILED.
            String result = "";
            if (attachment.getFileState() == Attachment.AttachmentState.READY.getValue()) {
                result = attachment.getFilePath();
            } else if (attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                result = "FILE_NOT_IN_SERVER";
            }
            NotificationCenter.post("DOWNLOAD_ATTACHMENT_FINISHED", attachment.getFileId(), result);
        }
    }


    /**
     * Should be called in background thread
     */
    public Attachment downloadImage(final ImageSegment segment, int picType) {
        // The endpoint depends on isDownloaded and the size type. picType is also stored as the
        // attachment's size type, and in downloadToPath it decides whether progress and the
        // finished event are posted.
        final String downloadPath = AppCommonUtils.getImagePath(isDownloaded(segment.getId()), picType);
        String segmentPath = AppCommonUtils.getSegmentFilePath(context.getPathMap(), segment);
        Attachment attachment = new Attachment();
        attachment.setSizeType(picType);
        attachment.setFileId(segment.getId());
        attachment.setAttachmentType(MsgSegmentBase.ContentType.IMAGE.getValue());
        attachment.setName(segment.getName());

        return downloadToPath(downloadPath, attachment, picType, segmentPath);
    }

    public Attachment downloadAvatar(final ImageSegment segment, boolean isLargePic) {
        // Avatars go under the Avatar folder by id; large maps to size type 1 and small to 0.
        // Neither value is 2, so avatar downloads post no progress or finished events.
        String downloadPath = isLargePic ? YDURL.Avatar.DownloadLarge.getUrl() : YDURL.Avatar.DownloadSmall.getUrl();
        String segmentPath = context.getPath(FileUtils.PathType.Avatar) + "/" + segment.getId();
        Attachment attachment = new Attachment();
        attachment.setSizeType(isLargePic ? 1 : 0);
        attachment.setFileId(segment.getId());
        attachment.setAttachmentType(MsgSegmentBase.ContentType.HEAD.getValue());
        attachment.setName(segment.getName());

        return downloadToPath(downloadPath, attachment, isLargePic ? 1 : 0, segmentPath);
    }

    /**
     * Should be called in background thread.
     */
    public Attachment downloadToPath(final String downloadPath, final Attachment attachment, final int picType, final String savePath) {
        // A null client means nothing is fetched and null is returned.
        CipherHttp cipherHttp = ApiClient2.getInstance().createCipherHttp(downloadPath);
        // Precondition: savePath contains a "/", since otherwise lastIndexOf returns -1 and
        // substring throws. The parent folder is created before any download.
        File pathFile = new File(savePath.substring(0, savePath.lastIndexOf("/")));
        if (!pathFile.isDirectory()) {
            pathFile.mkdirs();
        }
        if (attachment.getFileId() != null && cipherHttp != null) {
            // 只有 picType 为 2 时通知下载进度和结果
            CipherHttpCallback callback = null;
            if (picType == 2)
                callback = new CipherHttpCallback() {
                    @Override
                    public void OnProgress(double total, double present, double AvgSpeed, double CurSpeed) {
                        notifyProgress(attachment.getFileId(), total, present);
                    }
                };
            YDURL.UrlProvider downloadUrl = new YDURL.UrlProvider() {
                @Override
                public String getUrl() {
                    return downloadPath;
                }
            };

            String imageId = attachment.getFileId();
            // The server is asked for the plain id: a preview id such as "v1_preview" is sent as
            // "v1", while the record and progress keep the suffixed id.
            if (imageId.endsWith(getPreviewSuffix())) {
            	imageId = imageId.substring(0, imageId.length() - getPreviewSuffix().length());
            }
            // Status handling matches downloadSegment. On success, cached bitmaps for the save
            // path and size type are cleared before the record is stored.
            YDCipherHttp.downloadFileWithParams(downloadUrl, imageId,
                    context.getCipherKey(), savePath, new ResponseParser<Boolean>() {
                        @Override
                        public Boolean parseSuccess(YDHttpResponse response) {
                            attachment.setFilePath(savePath);
                            attachment.setFileState(Attachment.AttachmentState.READY.getValue());
                            //删除缓存
                            ImageUtils.clearCachedBitmaps(savePath, picType);
                            return true;
                        }

                        @Override
                        public Boolean parseError(YDHttpResponse response) {
                            int errorCode = response.getResponseJsonStatusCode();
                            if (errorCode == 1 || errorCode == 1000) {
                                attachment.setFilePath(null);
                                attachment.setFileState(Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue());
                            } else {
                                attachment.setFileState(Attachment.AttachmentState.FAILED.getValue());
                                LogUtils.error("unkonw code " + errorCode);
                            }
                            return null;
                        }
                    }
                    , callback);

            // Unlike downloadSegment, a FAILED result here leaves the cache untouched.
            if (attachment.getFileState() == Attachment.AttachmentState.READY.getValue() ||
                    attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                context.getOrgInfoDao().cacheAttachment(attachment);
                context.getOrgInfoDao().saveAttachment(attachment);
            }
            // For size type 2 the finished event carries the path, "FILE_NOT_IN_SERVER" or an
            // empty string, and the progress entry is cleared. Other size types never added an
            // entry here.
            if (picType == 2) {
                notifyFinished(attachment, true);
            }
            return attachment;
        }
        return null;
    }

    /**
     * 下载七牛文件:七牛文件url和aesKey分别保存在Pair.first和Pair.second
     */
    public Attachment downloadQiniuFile(final MsgSegmentBase segment, Pair<String, String> qiniuInfo) {
        // Expects a pair of remote URL and AES key, and a segment that is a FileSegment; the cast
        // throws otherwise.
        String qiniuUrl = qiniuInfo.first;
        String aesKey = qiniuInfo.second;
        Attachment attachment = new Attachment();
        String downloadPath = AppCommonUtils.getSegmentFilePath(context.getPathMap(), segment);
        FileSegment fileSegment = (FileSegment) segment;
        attachment.setFileId(fileSegment.getId());
        attachment.setAttachmentType(MsgSegmentBase.ContentType.QINIUFILE.getValue());
        attachment.setName(fileSegment.getName());
        if (attachment.getFileId() != null && downloadPath != null) {
            if (LogUtils.debugEnabled) LogUtils.debug("download file: " + attachment.getFileId());
            final CipherHttpCallback callback = new CipherHttpCallback() {
                @Override
                public void OnProgress(double total, double present, double AvgSpeed, double CurSpeed) {
                    notifyProgress(attachment.getFileId(), total, present);
                }
            };

            String fileName = AppCommonUtils.downloadFile(qiniuUrl, context.getPath(FileUtils.PathType.Tmp), fileSegment.getId(), new ResultCallback<Integer>() {
                @Override
                public void onResult(Integer integer) {
                    // The downloader reports a percent, which is passed as present with total 100,
                    // so notifyProgress keeps it unchanged: 40 stays 40.
                    callback.OnProgress(100, integer, 100, 100);
                }
            });

            // An empty file name means the fetch failed.
            if (StringUtils.isEmpty(fileName)) {
                attachment.setFileState(Attachment.AttachmentState.FAILED.getValue());
            } else {
                String path = context.getPath(FileUtils.PathType.Tmp);
                // The fetched file is decrypted and unzipped with the pair's key into "<id>_qiniu"
                // in the Tmp folder, then encrypted with the local cipher key to the segment path.
                // The second step runs only if the first succeeds.
                String decryPath = path + "/" + fileSegment.getId() + "_qiniu";
                boolean success = CipherHttp.DecryptAndUnzipFile(fileName, aesKey, decryPath) &&
                        CipherHttp.EncryptFile(decryPath, context.getCipherKey(), downloadPath);
                if (success) {
                    attachment.setFilePath(downloadPath);
                    attachment.setFileState(Attachment.AttachmentState.READY.getValue());
                } else {
                    attachment.setFileState(Attachment.AttachmentState.FAILED.getValue());
                }
                // Both temporary files are deleted whatever the outcome of decryption.
                FileUtils.deleteFileAsync(fileName);
                FileUtils.deleteFileAsync(decryPath);
            }


            // Stores the record and clears progress the same way as downloadSegment.
            if (attachment.getFileState() == Attachment.AttachmentState.READY.getValue() ||
                    attachment.getFileState() == Attachment.AttachmentState.NOT_EXIST_IN_SVR.getValue()) {
                context.getOrgInfoDao().cacheAttachment(attachment);
                context.getOrgInfoDao().saveAttachment(attachment);
            } else if (attachment.getFileState() == Attachment.AttachmentState.FAILED.getValue()) {
                Attachment attachmentInCache = context.getOrgInfoDao().getAttachment(attachment.getFileId());
                attachmentInCache.setFileState(attachment.getFileState());
            }
            notifyFinished(attachment, false);
            return attachment;
        }
        return null;
    }

    /**
     * 下载应用的logo图片
     */
    public Attachment downloadAppLogo(String appId) {
        // Logos are saved under the AppLogo folder by app id with size type 1, so no progress or
        // finished events are posted.
        String filePath = context.getPath(FileUtils.PathType.AppLogo) + "/" + appId;
        Attachment attachment = new Attachment();
        attachment.setSizeType(1);
        attachment.setFileId(appId);
        attachment.setAttachmentType(MsgSegmentBase.ContentType.LOGO.getValue());
        return downloadToPath("/v3/api/jgapp/get.logo", attachment, 1, filePath);
    }
    
    /**
     * Records the preview without downloading it. The file id is the video id plus "_preview", the
     * name is the plain video id, and the path is the VideoPreview folder plus that id, marked
     * READY at once.
     */
    public void saveVideoPreview(String videoId, String videoPath) {
		ImageUtils.getVideoPreviewPath(videoPath);
    	
    	Attachment attachment = new Attachment();
    	attachment.setSizeType(2);
    	attachment.setName(videoId);
    	attachment.setFileId(previewFileName(videoId));
    	attachment.setAttachmentType(MsgSegmentBase.ContentType.VIDEO_PREVIEW.getValue());
    	attachment.setFilePath(context.getPath(FileUtils.PathType.VideoPreview) + "/" + videoId);
    	attachment.setFileState(Attachment.AttachmentState.READY.getValue());
    	
    	context.getOrgInfoDao().cacheAttachment(attachment);
    	context.getOrgInfoDao().saveAttachment(attachment);
	}
    

    public Attachment downloadVideoPreview(String videoId) {
    	// A true isDownloaded picks the rca preview endpoint and false picks the general one. The
    	// save path matches the one saveVideoPreview records.
    	boolean isDownloaded = this.isDownloaded(videoId);
    	String downloadPath ;
    	if (isDownloaded) {
    		downloadPath = "/v3/api/jgfile/rca.download.video.pre";
    	} else {
    		downloadPath = "/v3/api/jgfile/download.video.preview";
    	}
        String filePath = context.getPath(FileUtils.PathType.VideoPreview) + "/" + videoId;
        Attachment attachment = new Attachment();
        attachment.setSizeType(2);
        attachment.setName(videoId);
        attachment.setFileId(previewFileName(videoId));
        attachment.setAttachmentType(MsgSegmentBase.ContentType.VIDEO_PREVIEW.getValue());
        // picType 1 keeps this download silent even though the record's size type is 2.
        return downloadToPath(downloadPath, attachment, 1, filePath);
    }
    
    /**
     * Appends "_preview", so "v1" gives "v1_preview"; downloadToPath strips the same suffix before
     * asking the server.
     */
    public static String previewFileName(String videoName) {
    	return videoName + getPreviewSuffix();
    }
    public static String getPreviewSuffix() {
    	return "_preview";
    }

    /**
     * Fetches the audio with this file id in the background.
     */
    public static void downloadAudio(final String fileId) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Only starts the fetch; the result of getAudioPath is discarded.
                AppContext.instance.getModelManager().getAttachmentImpl().getAudioPath(fileId);
            }
        });
    }

    /**
     * Fetches the video with this file id in the background, then runs the given task on that
     * thread when the file is on disk.
     */
    public static void downloadVideo(final String fileId, final im.xinda.youdu.utils.task.AsyncTask2 after) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                Attachment attachment = AppContext.instance.getModelManager().getAttachmentImpl().downloadVideo(fileId, fileId);
                // A null record, or no file at its path, skips after without any report.
                if (after != null && attachment != null && FileUtils.fileExists(attachment.getFilePath())) {
                    after.run();
                }
            }
        });
    }

    /**
     * Fetches the video with this file id in the background; the callback gets its attachment
     * record on the main thread.
     */
    public static void download(final String fileId, final String fileName, final ResultCallback<Attachment> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                final Attachment attachment = AppContext.instance.getModelManager().getAttachmentImpl().downloadVideo(fileId, fileName);
                TaskExecutors.mainThread().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        // The record is handed to the callback as returned, with no check of its
                        // state.
                        callback.onResult(attachment);
                    }
                });
            }
        });
    }

    /**
     * Fetches the image with this file id (size type 1) in the background; the callback gets its
     * local path on that background thread.
     */
    public static void download(String fileId, final ResultCallback<String> callback) {
        // Only the path half of the pair reaches the callback.
        download(fileId, 1, result -> callback.onResult(result.first));
    }

    /**
     * Fetches the image with this file id at the given size type in the background; the callback
     * gets (path, size type before the fetch) on that thread, the path being "FILE_NOT_IN_SERVER"
     * when the server has no such file.
     */
    public static void download(final String fileId, final int sizeType, final ResultCallback<Pair<String, Integer>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Any exception from getFileInfoAt ends the task before the callback runs.
                callback.onResult(AppContext.instance.getModelManager().getAttachmentImpl().getFileInfoAt(fileId, sizeType));
            }
        });
    }

}
