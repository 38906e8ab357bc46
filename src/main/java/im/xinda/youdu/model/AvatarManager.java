/*
 * Resolves, uploads and refreshes avatar images for users, sessions and service apps. loadBitmap
 * maps a key to a file path, using getImagePath or, for service sessions, the app logo's path, and
 * falls back to a default drawable. getImagePath reads the avatar cache and fetches the file id
 * through loadAvatarId when nothing is cached. It downloads the attachment when the local file is
 * missing or too small. downloadImage re-checks stale or forced records on the head-check executor
 * and downloads and announces the avatar when its id changed. uploadAvatar saves, uploads,
 * encrypts and records the user's own avatar, then posts the outcome.
 */
package im.xinda.youdu.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LongSparseArray;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.app.ClientCallback;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.Attachment.AttachmentState;
import im.xinda.youdu.datastructure.tables.AvatarInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.segment.ImageSegment;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.AvatarUtils;
import im.xinda.youdu.utils.ResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * All work goes through the ModelManagerImpl given at construction, whose data manager supplies
 * the avatar API, avatar cache, executors, cipher key and storage paths.
 */
public class AvatarManager extends ImageRepository  {
    private final ModelManagerImpl context;

    protected AvatarManager(ModelManagerImpl context) {
        this.context = context;
    }

    @Override
    public void checkAvatarServiceAvailable(final ResultCallback<Boolean> callback){
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Only checks whether the avatar service is available; no cache is cleared here.
                boolean isExist = context.getDataManager().getAvatarApi().isAvatarSwitchOn();
                if(callback==null){
                    NotificationCenter.post("ISAVATARSERVICEAVAILABLE", isExist);
                }else {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(isExist);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void uploadAvatar(final Bitmap bitmap) {
        // Every step runs off the calling thread. The outcome is posted as
        // NOTIFICATION_UPLOADAVATAR_RESULT: false for a failed bitmap save or an empty id from the
        // server, and true once the encrypted copy is written and the database work is queued.
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                String filename = System.currentTimeMillis() + ".jpg";
                String tmppath = context.getDataManager().getPath(FileUtils.PathType.Tmp);
                if (ImageUtils.saveBitmap(bitmap, tmppath, filename)) {
                    String filepathname = FileUtils.joinPath(tmppath, filename);

                    final String avatarId = context.getDataManager().getAvatarApi().uploadAvatar(filepathname);
                    // An empty id means the server returned no avatar, so the temporary file is
                    // removed and failure is posted.
                    if (StringUtils.isEmpty(avatarId)
                            ) {
                        FileUtils.deleteFileAsync(filepathname);
                        NotificationCenter.post("NOTIFICATION_UPLOADAVATAR_RESULT", false);
                    } else {
                        final String avatarPath = context.getDataManager().getPath(FileUtils.PathType.Avatar);
                        final String destFilepathname = avatarPath + "/" + avatarId;

                        // The plain temporary file is encrypted with the account cipher key into
                        // the avatar directory under the avatar id, the same path recorded on the
                        // attachment below. The temporary file is deleted only after this.
                        CipherHttp.EncryptFile(filepathname, context.getDataManager().getCipherKey(), destFilepathname);
                        FileUtils.deleteFileAsync(filepathname);

                        // Database writes run on the other-DB executor, so the success
                        // notification below can be posted before the attachment and cache entries
                        // exist.
                        context.getDataManager().getOtherDbExecutor().execute(new Task() {
                            @Override
                            public void run() throws Exception {
                                Attachment attachment = new Attachment();
                                attachment.setFileId(avatarId);
                                attachment.setAttachmentType(MsgSegmentBase.ContentType.HEAD.getValue());
                                attachment.setFilePath(destFilepathname);
                                attachment.setName(avatarId);
                                Attachment.AttachmentState state = Attachment.AttachmentState.READY;
                                attachment.setFileState(state.getValue());
                                // Size type 1 passes the size check in getImagePath even when the
                                // original is requested, so the uploaded file is not downloaded
                                // again.
                                attachment.setSizeType(1);
                                context.getDataManager().getOrgInfoDao().saveAttachment(attachment);

                                // Storing the new id under the account's gid makes later
                                // getImagePath calls resolve to this attachment. Listeners then
                                // drop their cached images for that gid, and
                                // NEW_USER_AVATAR_DOWNLAODED is posted.
                                context.getDataManager().getAvatarCache().saveUserAvatar(context.getAccountInfo().getGid(), avatarId);
                                ClientCallback listener = AppContext.instance.getCallback();
                                if (listener != null)
                                    listener.onImageCacheClear(context.getAccountInfo().getGid() + "");
                                NotificationCenter.post("NEW_USER_AVATAR_DOWNLAODED", context.getAccountInfo().getGid() + "");
                            }
                        });

                        if (!StringUtils.isEmpty(avatarId)) {
                            NotificationCenter.post("NOTIFICATION_UPLOADAVATAR_RESULT", true);
                        } else {
                            NotificationCenter.post("NOTIFICATION_UPLOADAVATAR_RESULT", false);
                        }
                    }
                } else {
                    NotificationCenter.post("NOTIFICATION_UPLOADAVATAR_RESULT", false);
                }
            }
        });
    }

    @Override
    public Bitmap loadBitmap(String key, boolean useOriginal) {
        Bitmap bitmap = null;
        String path = null;
        // A key the session model does not know leaves path null, so the default avatar is loaded.
        Session session = AppContext.instance.getModelManager().getSessionModel().getSession(key);
        if (session != null) {
            if (session.isServiceSession()) {
                // Service sessions show their app's logo: the app id is taken from the session key
                // and the logo attachment's original path is used. A missing app or an empty logo
                // id gives a null path.
                String appId = Session.getBaseId(key);
                AppInfo appInfo = AppContext.instance.getModelManager().getAppModel().getAppInfo(appId, true);
                if (appInfo == null || StringUtils.isEmpty(appInfo.getLogoId())) {
                    path = null;
                } else {
                    final ModelManagerImpl model = AppModelManager.getAppModel();
                    path = model.getAttachmentModel().getOriginalPath(appInfo.getLogoId());
                }
            }else {
                // A key that parses to a non-zero long is looked up by that number's text; one
                // that yields 0, such as a non-numeric key, is passed through unchanged.
                long id = AvatarInfo.parseLongOrZero(key);
                String imageKey = id != 0 ? id + "" : key;
                path = getImagePath(imageKey, useOriginal);
            }
        }

        bitmap = ImageUtils.loadBitmapPreferred(path, true);

        // Any failure to resolve or decode the path falls back to the default avatar for the key.
        // The cast relies on AvatarUtils.loadDefault returning a BitmapDrawable.
        if (bitmap == null) {
            Drawable drawable = AvatarUtils.loadDefault(key);
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }

        return bitmap;
    }

    @Override
    public String getImagePath(String userId, boolean useOriginal) {
        String path = null;
        String avatarId = null;

        AvatarInfo info = context.getDataManager().getAvatarCache().getAvatar(userId);
        // A cached record with a file id is used without asking the server. Only a missing record
        // or a null id leads to loadAvatarId.
        if (info != null && info.getFileId() != null) {
            String avatarkey = info.getFileId();
            // The stored file id is used directly but triggers a background refresh once its
            // record is older than five hours (5 × 3600 × 1000 = 18,000,000 ms).
            if ("".equals(avatarkey)) {
                avatarId = info.getFileId();
            } else {
                // refresh avatar info older than five hours
                if (info.getUpdateTime() + 18000000L < System.currentTimeMillis()) {
                    downloadImage(userId, false);
                }
                avatarId = avatarkey;
            }

        } else {
            // loadAvatarId also stores any id it obtains, so the next call is served from the
            // cache.
            avatarId = loadAvatarId(userId);
        }

        // A null or empty id means no avatar: path stays null and loadBitmap falls back to the
        // default image.
        if (avatarId != null && !avatarId.equals("")) {
            boolean isOriginalImage = useOriginal;
            // The record from findAttachment is used without a null check, so this relies on a
            // record existing for every cached avatar id.
            Attachment attachment = context.getAttachmentImpl().findAttachment(avatarId);
            path = attachment.getFilePath();
            if (!FileUtils.fileExists(path)
                    || attachment.getSizeType() < (isOriginalImage ? 1 : 0)) {
                ImageSegment segment = new ImageSegment();
                segment.setId(avatarId);
                segment.setName(avatarId);
                // Only a READY result updates the cached file id. Any state other than FAILED
                // still returns the attachment's path.
                attachment = context.getDataManager().getAttachmentDownloader().downloadAvatar(segment, isOriginalImage);
                if (attachment != null && attachment.getFileState() != AttachmentState.FAILED.getValue()) {
                    if (attachment.getFileState() == AttachmentState.READY.getValue()) {
                        context.getDataManager().getAvatarCache().setAvatarFileId(userId, avatarId);
                        if (isOriginalImage && AppCommonUtils.isAllAsterisks(userId))
                            try {
                                NotificationCenter.post("ORIGINAL_AVATAR_DOWNLOADED", Long.parseLong(userId), attachment.getFilePath());
                            } catch (Exception e) {
                            }
                    }
                    path = attachment.getFilePath();
                } else LogUtils.error("file down avatar fail");
            }
        }
        return path;
    }


    /**
     * Keys for which AvatarInfo.isNotBlank is false are parsed as a gid and resolved through
     * getUserFileIds with a one-element list. System, normal, broadcast and assistant session keys
     * get no id. Any other key is resolved through getSessionFileId, and a non-null result is
     * saved with saveAvatarKey.
     */
    protected String loadAvatarId(String userId) {
        String avatarId = null;
        if (!AvatarInfo.isNotBlank(userId)) {
            List<Long> userIds = new ArrayList<Long>(1);
            long longValue = AvatarInfo.parseLongOrZero(userId);

            userIds.add(longValue);
            LongSparseArray<String> avatarIds = context.getDataManager().getAvatarApi().getUserFileIds(userIds);

            if (avatarIds != null) {
                // LongSparseArray.get returns null for an absent gid, which leaves avatarId null
                // and skips caching.
                avatarId = avatarIds.get(userIds.get(0));
            }
        } else if (Session.isSystemSession(userId)
                ||Session.isNormalSession(userId)
                ||Session.isBroadcastSession(userId)
                ||Session.isAssistantSession(userId)) {
            // 普通会话头像
        } else {
            avatarId = context.getDataManager().getAvatarApi().getSessionFileId(userId);
        }

        if (avatarId != null) {
            context.getDataManager().getAvatarCache().saveAvatarKey(userId, avatarId);
        }

        return avatarId;
    }

    @Override
    public void downloadImage(final String userId, final boolean force) {
        // Runs on the head-check executor and does nothing when the key has no cached record.
        context.getDataManager().getHeadCheckExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                final AvatarInfo info = context.getDataManager().getAvatarCache().getAvatar(userId);
                if (info != null) {
                    String avatarId = null;
                    // Inside the same five-hour window and without force, the cached id is reused,
                    // so the comparison below finds no change. Stale or forced records ask the
                    // server through loadAvatarId.
                    if (!force && info.getUpdateTime() + 18000000L >= System.currentTimeMillis()) {
                        avatarId = info.getFileId();
                    } else {
                        avatarId = loadAvatarId(userId);
                    }

                    // A download happens only when a stored file id exists and differs from a
                    // non-empty new id, so an unchanged avatar is never downloaded again.
                    if (info.getFileId() != null && !info.getFileId().equals(avatarId) && !StringUtils.isEmpty(avatarId)) {
                        ImageSegment segment = new ImageSegment();
                        segment.setId(avatarId);
                        segment.setName(avatarId);
                        Attachment attachment = context.getDataManager().getAttachmentDownloader().downloadAvatar(segment, false);
                        if (attachment != null && attachment.getFileState() != AttachmentState.FAILED.getValue()) {
                            if (attachment.getFileState() == AttachmentState.READY.getValue()) {
                                context.getDataManager().getAvatarCache().setAvatarFileId(userId, avatarId);

                                // After a READY download, listeners drop cached images for the
                                // key. Keys failing isNotBlank are announced as user avatars and
                                // the rest as session avatars, matching the branches in
                                // loadAvatarId.
                                ClientCallback listener = AppContext.instance.getCallback();
                                if (listener != null) {
                                    listener.onImageCacheClear(userId);
                                }

                                if (!AvatarInfo.isNotBlank(userId)) {
                                    NotificationCenter.post("NEW_USER_AVATAR_DOWNLAODED", userId);
                                } else {
                                    NotificationCenter.post("NEW_SESSION_AVATAR_DOWNLAODED", userId);
                                }
                            }
                        } else LogUtils.error("file down avatar fail");
                    }
                }
            }
        });
    }

    @Override
    public AvatarInfo getImageRecord(String userId) {
        // Returns the cached record only; it neither contacts the server nor schedules a refresh.
        return context.getDataManager().getAvatarCache().getAvatar(userId);
    }

}
