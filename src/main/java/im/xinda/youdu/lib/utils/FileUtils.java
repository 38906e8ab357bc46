/*
 * Defines the app's directory layout and its common file operations. Static fields are derived
 * once, at class load, from the context held by AppContext.instance and from the package name, in
 * declaration order. Per-account folders are templates holding a placeholder segment that
 * resolveUserPath swaps for the account's org and user IDs, and getPathMap turns them into one
 * directory per PathType. The remaining methods copy, encrypt and decrypt through CipherHttp,
 * delete files directly or through the attachment model, detect MIME types and format sizes for
 * display.
 */
package im.xinda.youdu.lib.utils;

import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import eu.medsea.mimeutil.MimeUtil2;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.storage.AccountInfo2;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResultCallback;
import im.xinda.youdu.utils.TimeFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FileUtils {

    /**
     * Evaluated during class initialization, so AppContext.instance must already hold a context
     * before any member of this class is touched.
     */
    public static final String appFilesDir = AppContext.instance.getContext().getFilesDir().getAbsolutePath();
    public static final String appCacheDir = AppContext.instance.getContext().getCacheDir().getAbsolutePath();

    /**
     * Declared ahead of sdRootDir because static fields initialize in textual order; placed below
     * it, sdRootDir would read null and end in "/null".
     */
    public static final String appFolderName = resolveFolderName();

    public static final String youduDir = appFilesDir + "/youdu";
    public static final String youduDbDir = youduDir + "/db";
    public static final String youduCacheDir = youduDir + "/cache";
    public static final String youduFilesDir = youduDir + "/files";

    public static final String sdRootDir = Environment.getExternalStorageDirectory()
            + "/" + appFolderName;
    public static final String sdYouDuDir = sdRootDir + "/YouDu";
    public static final String sdLogsDir = sdRootDir + "/Logs";
    public static final String sdFileDir = sdRootDir + "/file";
    public static final String sdWebDir = sdRootDir + "/web";

    public static final String apksDir = AppContext.instance.getContext().getExternalFilesDir(null) + "/apks";

    // "00000000_00000" is replaced by the account's folder name in resolveUserPath
    public static final String userFileDir = sdFileDir + "/00000000_00000";
    /**
     * Every user and thumbnail template below extends userFileDir, so each one carries the
     * placeholder that resolveUserPath replaces.
     */
    private static final String userImagesDir = userFileDir + "/images";
    private static final String userFilesDir = userFileDir + "/files";
    private static final String userAudiosDir = userFileDir + "/audios";
    private static final String userVideosDir = userFileDir + "/videos";
    private static final String userVideoPreviewDir = userVideosDir + "/preview";
    private static final String userAvatarDir = userFileDir + "/avatar";
    private static final String userLogoDir = userFileDir + "/logo";
    private static final String userTmpDir = userFileDir + "/tmp";
    private static final String userStickerDir = userFileDir + "/sticker";
    private static final String userBackgroundDir = userFileDir + "/background";
    private static final String userDecryptionDir = userFileDir + "/decryption";
    private static final String userBackupDir = userFileDir + "/backup";
    private static final String userThumbnailDir = userFileDir + "/thumbnail";
    private static final String thumbnailChatDir = userThumbnailDir + "/chat";
    private static final String thumbnailPreviewDir = userThumbnailDir + "/preview";
    private static final String thumbnailHeadDir = userThumbnailDir + "/head";
    private static final String thumbnailStickerDir = userThumbnailDir + "/sticker";

    public static final String cameraDir = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
    public static final String cameraVideoDir = Environment.getExternalStorageDirectory() + "/DCIM/Video";

    /**
     * Fallback table that getMimeType consults only when the platform MimeTypeMap has no entry;
     * keys are lower-case extensions without the dot.
     */
    private static Map<String, String> mimeTypeMap = new HashMap<>();

    static {
        mimeTypeMap.put("wps", "application/vnd.ms-works");
        mimeTypeMap.put("gz", "application/x-gzip");
        mimeTypeMap.put("bz", "application/x-bzip2");
        mimeTypeMap.put("bz2", "application/x-bzip2");
        mimeTypeMap.put("tbz", "application/x-bzip2");
        mimeTypeMap.put("7z", "application/x-7z-compressed");
        mimeTypeMap.put("z", "application/x-compress");
        mimeTypeMap.put("m4b", "audio/mp4a-latm");
        mimeTypeMap.put("m4p", "audio/mp4a-latm");
        mimeTypeMap.put("mp4a", "audio/mp4");

        mimeTypeMap.put("tga", "image/x-targa");

        mimeTypeMap.put("m4u", "video/vnd.mpegurl");
        mimeTypeMap.put("mpg4", "video/mp4");
        mimeTypeMap.put("mvk", "video/x-matroska");
        mimeTypeMap.put("flv", "video/x-flv");
        mimeTypeMap.put("rmvb", "video/vnd.rn-realvideo");

        mimeTypeMap.put("sh", "text/x-shellscript");
        mimeTypeMap.put("pl", "text/x-perl");
        mimeTypeMap.put("sql", "text/x-sql");
        mimeTypeMap.put("rb", "text/x-ruby");
        mimeTypeMap.put("php", "text/x-php");
        mimeTypeMap.put("js", "text/javascript");
        mimeTypeMap.put("rtfd", "text/rtfd");
        mimeTypeMap.put("py", "text/x-python");
        mimeTypeMap.put("conf", "text/plain");
        mimeTypeMap.put("xml", "text/xml");
        mimeTypeMap.put("prop", "text/plain");
        mimeTypeMap.put("rc", "text/plain");
        mimeTypeMap.put("log", "text/plain");

        mimeTypeMap.put("mpc", "application/vnd.mpohun.certificate");
        mimeTypeMap.put("class", "application/octet-stream");
        mimeTypeMap.put("exe", "application/octet-stream");
        mimeTypeMap.put("msg", "application/vnd.ms-outlook");
        mimeTypeMap.put("jar", "application/java-archive");
        mimeTypeMap.put("", "*/*");
    }

    /**
     * Maps the package name to the folder used under external storage. A package outside the
     * checked prefix, such as com.example.app, becomes im.com.example.app. The three listed
     * packages get fixed names, and any other package under the prefix keeps only its last
     * segment, so prefix plus ".beta" becomes im.beta.
     */
    private static String resolveFolderName() {
        String packageName = PackageUtils.getPackageName(AppContext.instance.getContext());
        if (packageName == null) {
            return "im.null";
        }
        int dotIdx = packageName.lastIndexOf(".");
        // A name with no dot is also prefixed, so "app" becomes "im.app".
        if (dotIdx == -1 || !packageName.startsWith("im.xinda.youdu")) {
            return "im." + packageName;
        }
        if ("im.xinda.youdu.internal.debug".equals(packageName)) {
            return "youdu.debug";
        }
        if ("im.xinda.youdu.internal".equals(packageName)) {
            return "youdu.internal";
        }
        if ("im.xinda.youdu".equals(packageName)) {
            return "youdu";
        }
        return "im" + packageName.substring(dotIdx);
    }

    public static String getPath(PathType pathType) {
        // The lookup is delegated to the app model's path model.
        return AppModelManager.getAppModel().getPathModel().getPath(pathType);
    }

    public static String getUserRootDir() {
        // Resolves the account-level root: with org 12 and user 34 it is sdFileDir + "/12_34".
        return resolveUserPath(userFileDir, AppModelManager.getAppModel().getAccountInfo());
    }

    /**
     * Builds a new map with one resolved directory for each of the 17 PathType constants; Chat,
     * Preview, Head and StickerThumb sit under Thumbnail. Nothing is created on disk here.
     */
    public static Map<PathType, String> getPathMap(AccountInfo2 accountInfo) {
        Map<PathType, String> map = new HashMap<>();

        map.put(PathType.Image, resolveUserPath(userImagesDir, accountInfo));
        map.put(PathType.File, resolveUserPath(userFilesDir, accountInfo));
        map.put(PathType.Audio, resolveUserPath(userAudiosDir, accountInfo));
        map.put(PathType.Video, resolveUserPath(userVideosDir, accountInfo));
        map.put(PathType.VideoPreview, resolveUserPath(userVideoPreviewDir, accountInfo));
        map.put(PathType.Avatar, resolveUserPath(userAvatarDir, accountInfo));

        map.put(PathType.AppLogo, resolveUserPath(userLogoDir, accountInfo));
        map.put(PathType.Sticker, resolveUserPath(userStickerDir, accountInfo));
        map.put(PathType.Background, resolveUserPath(userBackgroundDir, accountInfo));
        map.put(PathType.Backup, resolveUserPath(userBackupDir, accountInfo));

        map.put(PathType.Tmp, resolveUserPath(userTmpDir, accountInfo));
        map.put(PathType.Decryption, resolveUserPath(userDecryptionDir, accountInfo));

        map.put(PathType.Thumbnail, resolveUserPath(userThumbnailDir, accountInfo));

        map.put(PathType.Chat, resolveUserPath(thumbnailChatDir, accountInfo));
        map.put(PathType.Preview, resolveUserPath(thumbnailPreviewDir, accountInfo));
        map.put(PathType.Head, resolveUserPath(thumbnailHeadDir, accountInfo));
        map.put(PathType.StickerThumb, resolveUserPath(thumbnailStickerDir, accountInfo));

        return map;
    }

    private static String resolveUserPath(final String prefix, final AccountInfo2 account) {
        // With org 12 and user 34, sdFileDir + "/00000000_00000/images" becomes sdFileDir +
        // "/12_34/images".
        return prefix.replace("00000000_00000", account.getOrgId() + "_" + account.getUserId());
    }

    /**
     * Accepts only paths below sdFileDir and rejects any whose parent path contains /decryption,
     * /tmp, /apks or /web anywhere. So sdFileDir + "/12_34/tmp/a.jpg" is false, while sdFileDir +
     * "/12_34/images/a.jpg" is true.
     */
    public static boolean isUserFile(final String path) {
        boolean isPath = path.startsWith(sdFileDir);
        if (!isPath) {
            return false;
        }
        String parentPath = getParentPath(path);
        return !(parentPath.contains("/decryption") || parentPath.contains("/tmp")
                || parentPath.contains("/apks") || parentPath.contains("/web"));
    }

    /**
     * 在创建文件之前需要预先创建文件的根目录
     */
    public static String decryptFile(final String srcPath, final String destDir, final String fileName) {
        ensureDirectory(destDir);
        String destPath = destDir + "/" + fileName;
        // A file already at destPath is returned as is and is not decrypted again; only a failed
        // decryption yields null.
        if (!new File(destPath).exists() && !CipherHttp.DecryptFile(srcPath, getUserRootDir(), destPath)) {
            return null;
        }
        return destPath;
    }

    /**
     * 在创建文件之前需要预先创建文件的根目录
     */
    public static String encryptFile(final String srcPath, final String destDir, final String fileName) {
        ensureDirectory(destDir);
        String destPath = destDir + "/" + fileName;
        // Unlike decryptFile, there is no existence check: encryption runs every time, and null
        // means CipherHttp reported failure.
        if (!CipherHttp.EncryptFile(srcPath, getUserRootDir(), destPath)) {
            return null;
        }
        return destPath;
    }

    /**
     * Only user files are decrypted. On success the Decryption directory is returned, not the
     * file, which sits inside it under the name fileKey. Null covers both a non-user path and a
     * failed decryption.
     */
    public static String decryptToDecryptionDir(final String srcPath, final String fileKey) {
        if (FileUtils.isUserFile(srcPath)) {
            final String destPath = FileUtils.getPath(FileUtils.PathType.Decryption);
            if (FileUtils.decryptFile(srcPath, destPath, fileKey) != null) {
                return destPath;
            }
        }
        return null;
    }

    public static boolean isExternalStorageWritable() {
        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;

        String state = Environment.getExternalStorageState();

        // Only a mounted read-write state counts; MEDIA_MOUNTED_READ_ONLY and every other state
        // return false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    public static boolean createSdCardDir(String relativePath) {
        String rootPath = getSdCardPath(relativePath);
        File rootFile = new File(rootPath);
        if (!rootFile.exists()) {
            // The result is true when the path already exists, whether it is a file or a
            // directory, or when mkdirs creates it.
            return rootFile.mkdirs();
        }
        return true;
    }

    public static String getSdCardPath(String relativePath) {
        String outPath;
        String basePath = getExternalStoragePath();
        outPath = joinPath(basePath, relativePath);
        return outPath;
    }

    /**
     * Joins with exactly one separator, so ("/sdcard", "/x") and ("/sdcard/", "x") both give
     * "/sdcard/x". If either part is null or empty the result is "".
     */
    public static String joinPath(String parentFilePath, String subFilePath) {
        String outPath;
        if (StringUtils.isEmpty(parentFilePath)) return "";
        if (StringUtils.isEmpty(subFilePath)) return "";
        if (!parentFilePath.endsWith(File.separator)) {
            parentFilePath = parentFilePath + File.separator;
        }
        if (subFilePath.startsWith(File.separator)) {
            outPath = parentFilePath + subFilePath.substring(1);
        } else {
            outPath = parentFilePath + subFilePath;
        }
        return outPath;
    }

    public static String getExternalStoragePath() {
        File pathFile = Environment.getExternalStorageDirectory();
        return pathFile.getAbsolutePath();
    }

    /**
     * 检查指定目录文件是否存在
     */
    public static boolean isFileExists(String checkFileName) {
        if (checkFileName == null || checkFileName.length() == 0) {
            return false;
        }

        File file = new File(checkFileName);
        return file.exists();
    }

    /**
     * Returns 0 for a null or missing path, so an empty file and an absent one look the same.
     */
    public static long getFileLength(String filename) {
        if (filename != null) {
            File file = new File(filename);
            if (file.exists()) {
                return file.length();
            }
        }
        return 0;
    }

    /**
     * True when the directory exists or mkdirs creates it. A regular file already at dirPath gives
     * false, and decryptFile and encryptFile ignore that result.
     */
    public static boolean ensureDirectory(final String dirPath) {
        File file = new File(dirPath);
        if (!file.exists()) {
            return file.mkdirs();
        } else {
            return file.isDirectory();
        }
    }

    public static boolean ensureParentDirectory(final String filePath) {
        return ensureDirectory(getParentPath(filePath));
    }

    /**
     * A null path gives null, and so does a bare name with no separator, through File.getParent.
     */
    public static String getParentPath(final String path) {
        if (path == null) return null;
        return new File(path).getParent();
    }

    /**
     * Unlike getNameFromPath, this reads the file system and returns null when the file does not
     * exist.
     */
    public static String getFileName(final String filePath) {
        if (filePath != null && new File(filePath).exists()) {
            return new File(filePath).getName();
        }
        return null;
    }

    /**
     * Both streams are closed whether or not the copy succeeds. srcStream is
     * closed here, so callers must not reuse it.
     */
    public static boolean copyStreamToFile(final InputStream srcStream, final String destPath) {
        boolean isSuccess = false;
        try {
            File parentDir = new File(getParentPath(destPath));
            boolean isDirExists;
            // Missing parent folders are created. If mkdirs fails nothing is written and false is
            // returned, but the stream is still closed in finally.
            if (!parentDir.isDirectory()) {
                isDirExists = parentDir.mkdirs();
            } else {
                isDirExists = true;
            }

            if (isDirExists) {
                File destFile = new File(destPath);
                FileOutputStream os = new FileOutputStream(destFile);
                try {
                    byte[] data = new byte[1024];
                    int length;

                    // Copies in 1 KB chunks, and a short read writes only its length bytes.
                    while ((length = srcStream.read(data)) != -1) {
                        os.write(data, 0, length);
                    }

                    os.flush();
                } finally {
                    // This inner finally releases the output file even when a read or write
                    // throws.
                    os.close();
                }

                srcStream.close();

                isSuccess = true;
            }
        } catch (IOException e) {
            LogUtils.error("failed to copy file to " + destPath, e);
        } finally {
            try {
                srcStream.close();
            } catch (IOException e) {
                LogUtils.error(e);
            }
        }
        return isSuccess;
    }

    public static boolean copyFile(final String srcPath, final String destPath) {
        boolean isSuccess = false;
        final File srcFile = new File(srcPath);
        // A missing source gives false without opening anything. FileOutputStream overwrites an
        // existing destination.
        if (srcFile.exists()) {
            try {
                // copyStreamToFile closes the FileInputStream opened here, even when the
                // copy throws.
                isSuccess = copyStreamToFile(new FileInputStream(srcFile), destPath);
            } catch (IOException e) {
                LogUtils.error("failed to copy file to " + destPath, e);
            }
        }
        return isSuccess;
    }

    /**
     * Keeps a copy of the file under the app's cache folder, by its name.
     */
    public static boolean cacheFile(final String filePath) {
        // ensureDirectory runs first and skips the copy when the cache folder cannot be made. The
        // copy keeps the source's file name.
        return ensureDirectory(youduCacheDir) && copyFile(filePath, joinPath(youduCacheDir, getFileName(filePath)));
    }

    public static boolean renameFile(final String srcFile, final String destFile) {
        return new File(srcFile).renameTo(new File(destFile));
    }

    public static boolean deleteFile(final String filePath) {
        // Returns true for an empty path and for a file that is already gone, and false for
        // anything under the Sticker directory, which this method never deletes. Otherwise it
        // returns the result of File.delete.
        if (StringUtils.isEmpty(filePath)) {
            return true;
        }

        // 如果文件在 sticker 目录下，就不删除
        if (filePath.startsWith(FileUtils.getPath(FileUtils.PathType.Sticker))) {
            return false;
        }

        File file = new File(filePath);
        return !file.exists() || file.delete();
    }

    public static void deleteFileAsync(final String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return;
        }

        // Returns at once; the file is removed later through the attachment model.
        deleteAsync(new File(filePath));
    }

    private static void deleteAsync(final File file) {
        if (file.exists()) {
            // The file is deleted in the callback once removeFile reports, whatever Boolean it
            // delivers. A missing file is skipped without calling the model.
            AppModelManager.getAppModel().getAttachmentModel()
                    .removeFile(file.getPath(), new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean aBoolean) {
                            file.delete();
                        }
                    });
        }
    }

    /**
     * 方法名称：deleteRecursive
     * 方法说明：递归删除一个目录及其所有文件
     */
    public static boolean deleteRecursive(final File rootFile) {
        // listFiles returns null for a plain file or on an I/O error, so such a root is deleted
        // directly. Results for children are ignored, so a directory's final delete fails if any
        // child survived, and a missing root returns false.
        if (rootFile.exists()) {
            File[] files = rootFile.listFiles();
            if (files == null) {
                return rootFile.delete();
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteRecursive(files[i]);
                } else {
                    if (LogUtils.debugEnabled) {
                        LogUtils.debug("delete file " + files[i].getAbsolutePath());
                    }
                    files[i].delete();
                }
            }
        }
        return rootFile.delete();
    }

    /**
     * 异步删除整个文件夹
     */
    public static boolean deleteRecursiveAsync(final File rootFile) {
        // Files are handed to deleteAsync and removed later, but each directory's delete is tried
        // right away. File.delete fails on a directory that still holds entries, so the result
        // reflects only that first attempt. A root that is a plain file returns true and is not
        // deleted.
        if (rootFile.exists()) {
            File[] files = rootFile.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteRecursiveAsync(files[i]);
                } else {
                    if (LogUtils.debugEnabled) {
                        LogUtils.debug("delete file " + files[i].getAbsolutePath());
                    }
                    deleteAsync(files[i]);
                }
            }
        }
        return rootFile.delete();
    }

    public static String getNameFromPath(final String path) {
        // Splits at whichever of / or \ comes last, so "a\b/c.txt" gives "c.txt". A name with no
        // separator is returned whole.
        return path == null ? null : path.substring(lastSeparatorIndex(path) + 1);
    }

    public static String getMimeType(final String url) {
        String type = null;
        String extension = "";
        // The extension is lower-cased, so "Report.PDF" looks up "pdf", and a name with no dot
        // looks up "".
        int i = url.lastIndexOf(".");
        if (i != -1) {
            extension = url.substring(i + 1, url.length()).toLowerCase();
        }
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        type = mime.getMimeTypeFromExtension(extension);
        if (type == null) {
            type = mimeTypeMap.get(extension);
        }
        return type == null ? "*/*" : type;
    }

    private static int lastSeparatorIndex(final String filename) {
        return filename == null ? -1 : Math.max(
                filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
    }

    public static boolean isInUserFileDir(final String filePath) {
        return !StringUtils.isEmpty(filePath) && filePath.startsWith(sdFileDir);
    }

    public static String detectMimeType(final String fileName) {
        String mimeType = "";
        if (fileName == null) return mimeType;
        // Stage one: MediaMetadataRetriever reads the type from media containers, and any failure
        // is swallowed.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(fileName);
            mimeType = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch (Exception e) {
        } finally {
            // release() declares IOException on newer platforms
            try { mmr.release(); } catch (Exception e) { }
        }
        // Stage two runs only when stage one found nothing: MimeUtil2's magic-number detector
        // inspects the file content, and its most specific match is lower-cased.
        if (StringUtils.isEmpty(mimeType)) {
            try {
                final MimeUtil2 mimeUtil = new MimeUtil2();
                mimeUtil.registerMimeDetector("eu.medsea.mimeutil.detector.MagicMimeMimeDetector");
                final Collection<?> mimeTypes = mimeUtil.getMimeTypes(fileName);
                mimeType = MimeUtil2.getMostSpecificMimeType(mimeTypes).toString();
            } catch (Exception e) {
                LogUtils.error(e.toString());
            }
            mimeType = mimeType.toLowerCase();
        }
        return mimeType;
    }

    public static boolean isGifFile(final String path) {
        // The case-sensitive ".gif" suffix returns true at once. Otherwise content detection
        // decides, and any MIME type starting with "video" also counts.
        if (!path.endsWith(".gif")) {
            String mimeType = detectMimeType(path);
            return (mimeType != null && ("image/gif".equals(mimeType) || mimeType.startsWith("video")));
        }
        return true;
    }

    public static boolean isPngFile(final String path) {
        // Works like isGifFile, but only image/png qualifies.
        if (!path.endsWith(".png")) {
            String mimeType = detectMimeType(path);
            return mimeType != null && "image/png".equals(mimeType);
        }
        return true;
    }

    public static String getExtension(final String path) {
        if (path == null) return "";
        // Get the file's ext string from the file
        int idx = path.lastIndexOf(".");
        // The dot is kept: "a.tar.gz" gives ".gz", and a path with no dot gives "".
        return idx != -1 ? path.substring(idx, path.length()) : "";
    }

    public static String getFileInfo(final File file) {
        return buildFileInfo(file.getName(), file.lastModified(), file.length());
    }

    public static String buildFileInfo(final String name, final long mtime, final long size) {
        String ext = FileUtils.getExtension(name);
        // For "notes.txt" of 1536 bytes the text is "txt", four spaces, the formatted size, four
        // spaces, then the formatted time. A name with no extension starts directly with the size.
        String s = ext.length() > 0 ? ext.substring(1, ext.length()) + "    " : ext;
        // Files of 2 GB or more, which the int cast would overflow, use the long formatter.
        s += (size <= Integer.MAX_VALUE ? AppCommonUtils.formatFileSize((int) size) : formatFileSize(size)) + "    ";
        s += TimeFormatter.format(mtime);
        return s;
    }

    /**
     * Picks the largest unit the size reaches and drops the decimal above 100 of it: 500 gives
     * "500 B", 1536 gives "1.5 KB" and 150 MB gives "150 MB". The GB branch always keeps one
     * decimal, so 3 GB gives "3.0 GB". String.format uses the default locale, so the decimal mark
     * can be a comma.
     */
    public static String formatFileSize(long size) {
        final long MB = 1024 * 1024;
        final long GB = MB * 1024;
        float d;
        String p;

        if (size >= GB) {
            d = (float) size / GB;
            p = "%.1f GB";
        } else if (size >= MB) {
            d = (float) size / MB;
            if (d > 100) {
                p = "%.0f MB";
            } else {
                p = "%.1f MB";
            }
        } else if (size >= 1024) {
            d = (float) size / 1024;
            if (d > 100) {
                p = "%.0f KB";
            } else {
                p = "%.1f KB";
            }
        } else {
            p = "%d B";
            return String.format(p, size);
        }
        return String.format(p, d);
    }

    public static String readTextFile(final File file) {
        String text = null;
        // Returns null for a null or missing file.
        if (file == null || !file.exists()) {
            return text;
        }

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        int lineCount = 0;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            // Each line gets a '\n', so CRLF endings become LF and a final newline is always
            // added. On a read error the text collected so far is returned.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
                lineCount++;
            }
        } catch (Exception e) {
            LogUtils.error(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtils.error(e);
                }
            }
        }
        text = sb.toString();
        return text;
    }

    /**
     * The whole file, or null when it is missing or cannot be read.
     */
    public static byte[] readFileBytes(final String filePath) {
        File file = new File(filePath);
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                // read may return fewer bytes than asked for, hence the loop. If the file ends
                // early, the rest of the array stays zero.
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return bytes;
        } catch (IOException e) {
            LogUtils.error(e);
            return null;
        }
    }

    public static String getFileId(final String filePath) {
        // Null when the path is null, empty or missing; otherwise the ID comes from CipherHttp.
        return isFileExists(filePath) ? CipherHttp.FileId(filePath) : null;
    }

    public static boolean fileExists(final String path) {
        return path != null && path.length() != 0 && new File(path).exists();
    }

    /**
     * Keys of getPathMap, which has an entry for each constant; a new constant needs its own
     * template and map.put there.
     */
    public enum PathType {
        Image,
        File,
        Audio,
        Video,
        VideoPreview,
        Avatar,
        AppLogo,
        Tmp,
        Decryption,
        Thumbnail,
        Chat,
        Preview,
        Head,
        Sticker,
        StickerThumb,
        Backup,
        Background,
    }
}
