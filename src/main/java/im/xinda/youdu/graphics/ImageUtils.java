/*
 * Loads, scales, crops, rotates and caches bitmaps for chat pictures, avatars, previews,
 * thumbnails, stickers, backgrounds and video frames, and writes bitmaps to files. Most loaders
 * hand loadBitmapFromSource a PointConverter: getLabel names a cache directory, or null for no
 * cache, and convert maps the image's upright size to the size wanted. loadBitmapFromSource first
 * tries the cached copy. Otherwise it resolves a readable path and size through resolveImagePath,
 * picks a sample size, and decodes through decodeScaledBitmap, which applies EXIF rotation and
 * then scaleAndCrop. It then writes the result back into the cache through a temporary file. Size
 * limits come from the screen, through getScaledScreenSize for decode budgets and through fitSize,
 * which works in dp and returns px.
 */
package im.xinda.youdu.graphics;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.utils.AppCommonUtils;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class ImageUtils {

    public static Bitmap cachedBitmap = null;

    //=========================================================================================
    // Section 1: BASIC IMAGE I/O
    //=========================================================================================

    /**
     * Save Bitmap into file path as JPG.
     */
    public static boolean saveBitmap(Bitmap bitmap, String filePath, String fileName) {
        // Quality 100 is passed on, and the four-argument overload then fixes the format to JPEG.
        return saveBitmap(bitmap, filePath, fileName, 100);
    }

    /**
     * Save Bitmap into file path as specified format.
     */
    public static boolean saveBitmap(Bitmap bitmap, String filePath, String fileName, Bitmap.CompressFormat format) {
        // Quality is fixed at 100; for PNG, Bitmap.compress ignores the quality value, so this
        // gives lossless output.
        return saveBitmap(bitmap, filePath, fileName, 100, format);
    }

    /**
     * Save Bitmap into file path as JPG with specified quality
     */
    public static boolean saveBitmap(Bitmap bitmap, String filePath, String fileName, int quality) {
        return saveBitmap(bitmap, filePath, fileName, quality, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Save Bitmap into file path as specified format with specified quality
     */
    public static boolean saveBitmap(Bitmap bitmap, String filePath, String fileName, int quality, Bitmap.CompressFormat format){
        // The returned flag turns true once the stream is open and compress has returned without
        // throwing; the boolean that compress itself returns is not consulted.
        boolean result = false;
        // When external storage is not in the mounted state, nothing is created or written and
        // false is returned.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            FileOutputStream outputStream = null;
            File fileDir = new File(filePath);
            if (!fileDir.exists()) {
                // The result of mkdirs is not checked; if the directory cannot be made, opening
                // the stream below throws FileNotFoundException, which is an IOException and is
                // logged.
                fileDir.mkdirs();
            }
            File bitmapFile = new File(filePath, fileName);
            try {
                // An existing file is not recreated; opening a FileOutputStream on it truncates
                // it, so the old content is replaced.
                if (!bitmapFile.exists()) {
                    bitmapFile.createNewFile();
                }
                outputStream = new FileOutputStream(bitmapFile);
                bitmap.compress(format, quality, outputStream);
                result = true;
            } catch (NullPointerException e) {
                LogUtils.error(e);
            } catch (IOException e) {
                LogUtils.error(e);
            } finally {
                // The stream is closed on both the success and the failure path; a failed close is
                // only logged and leaves the result unchanged.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        LogUtils.error(e);
                    }
                }
            }

        }
        return result;
    }

    /**
     * Save Bitmap into sourcePath as PNG or JPEG, copy it to copyToPath and delete the saved file
     *
     * @param sourcePath is the directory the bitmap is saved to first
     * @param fileName is the name of newly created bitmap
     * @param copyToPath is where will copy newly created bitmap to
     * @return whether the bitmap was saved and copied
     */
    public static boolean saveBitmapAndCopy(Bitmap bitmap, String sourcePath, String copyToPath,
                                            String fileName, boolean isPng) {
        // The bitmap is written as sourcePath/fileName and then copied to copyToPath/fileName, so
        // the two files share one name. The true result means that both the save and the copy
        // succeeded.
        boolean result = false;
        boolean shouldCopy = saveBitmap(bitmap, sourcePath, fileName,
                isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);

        if (shouldCopy) {
            FileUtils.ensureDirectory(copyToPath);
            // For example, sourcePath "/d/tmp", copyToPath "/d/chat" and fileName "a" copy
            // "/d/tmp/a" to "/d/chat/a".
            result = FileUtils.copyFile(sourcePath + "/" + fileName, copyToPath + "/" + fileName);
        }
        // The intermediate file is scheduled for deletion in every case, even when the save failed
        // and nothing was copied.
        FileUtils.deleteFileAsync(sourcePath + "/" + fileName);
        return result;
    }

    /**
     * Save Bitmap into sourcePath as JPEG and encrypt it into copyToPath
     *
     * @param sourcePath is the directory the bitmap is saved to first
     * @param fileName is the name of newly created bitmap
     * @param copyToPath is where the encrypted bitmap is written to
     * @return whether the bitmap was saved and encrypted
     */
    public static boolean saveEncryptedBitmap(Bitmap bitmap, String sourcePath, String copyToPath,
                                              String fileName, boolean isDeleteOriginal) {
        boolean result = false;
        // This always writes JPEG at quality 100 before encrypting, so any alpha channel is lost
        // at this step.
        boolean shouldCopy = saveBitmap(bitmap, sourcePath, fileName, Bitmap.CompressFormat.JPEG);
        if (shouldCopy) {
            FileUtils.ensureDirectory(copyToPath);
            // The encrypted output keeps fileName under copyToPath, and the result is exactly what
            // EncryptFile returns.
            result = CipherHttp.EncryptFile(sourcePath + "/" + fileName, FileUtils.getUserRootDir(),
                    copyToPath + "/" + fileName);
        }

        // Unlike saveBitmapAndCopy, the plain intermediate file stays on disk unless the caller
        // asks for its removal.
        if (isDeleteOriginal) {
            FileUtils.deleteFileAsync(sourcePath + "/" + fileName);
        }
        return result;
    }

    /**
     * Check the file existing or not
     *
     * @param filename is a String full of path where the file is stored.
     * @return if the file exist, return true, otherwise return false.
     */
    public static boolean fileExists(String filename) {
        File file = new File(filename);
        return file.exists();
    }

    /**
     * Extract file name but not the extension name.
     */
    public static String getFileBaseName(String filename) {
        // The result is null for a null path and also for a path to a missing file, and callers
        // use null to mean there is nothing to load. The cut is made at the last dot of the name
        // only: "/a/photo.v2.jpg" gives "photo.v2", "/a/README" stays "README", and ".nomedia"
        // gives an empty string.
        String fileName = null;
        if (filename != null && ImageUtils.fileExists(filename)) {
            File file = new File(filename);
            fileName = file.getName();
            int dotPos = fileName.lastIndexOf(".");
            if (dotPos != -1)
                fileName = fileName.substring(0, dotPos);
        }
        return fileName;
    }

    //=========================================================================================
    // Section 2: IMAGE SIZE CALCULATION
    //=========================================================================================

    private static int getTargetWidth(int width) {
        // Chooses a decode width from the screen width. Widths below 720 give 720, widths of 1080
        // or more give 1600, and widths from 720 to 1079 give 1600 only when the heap limit is at
        // least 128 MB, otherwise 1080.
        int target;
        if (width >= 720 && width < 1080) {
            // This is the heap limit in megabytes; for example, 268435456 bytes gives 256.
            int maxMemory = (int) Runtime.getRuntime().maxMemory() / 1024 / 1024;
            if (maxMemory >= 128) {
                target = 1600;
            } else {
                target = 1080;
            }
        } else if (width >= 1080) {
            target = 1600;
        } else {
            target = 720;
        }

        return target;
    }

    /**
     * Scales the screen to the target width while keeping its aspect ratio, giving the pixel
     * budget that exceedsScreenRatio checks against.
     */
    private static Point getScaledScreenSize() {
        Context context = AppContext.instance.getContext();
        int width  = AppCommonUtils.getScreenWidth(context);
        int height = AppCommonUtils.getScreenHeight(context);
        int targetWidth  = getTargetWidth(width);
        // For example, a 1080x1920 screen gets width 1600 and height 1920*1600/1080 = 2844 after
        // integer division, an area of 4,550,400 pixels.
        int targetHeight = height * targetWidth / width;

        return new Point(targetWidth, targetHeight);
    }

    //=========================================================================================
    // Section 3: IMAGE HANDLING
    //=========================================================================================

    public static Bitmap loadCachedBitmap(String filePath, String fileName, boolean isPngBuff) {
        String path = filePath + "/" + fileName;
        if (FileUtils.isFileExists(path)) {
            Bitmap bitmap = decodeFileBytes(path, isPngBuff);
            // A cache file that exists but does not decode to a non-empty bitmap is scheduled for
            // deletion, so the next load rebuilds it from the source.
            if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                return bitmap;
            } else {
                FileUtils.deleteFileAsync(path);
            }
        }

        return null;
    }

    /**
     * isPngBuff is false here, so a cached copy is decoded as RGB_565 and a PNG with transparency
     * is flattened onto white before caching.
     */
    public static Bitmap loadBitmap(String filePath, PointConverter converter) throws OutOfMemoryError {
        return loadBitmapFromSource(filePath, false, converter);
    }

    /**
     * Callers must be ready for OutOfMemoryError, since the decode steps do not catch it; the null
     * result covers a missing file, an invalid image and a failed decode.
     */
    public static Bitmap loadBitmapFromSource(String sourceFilePath, boolean isPngBuff, PointConverter converter) throws OutOfMemoryError {
        Bitmap result = null;
        // A null base name means the source file is absent, and the method returns null without
        // consulting the converter.
        String cachedName = getFileBaseName(sourceFilePath);
        if (cachedName != null) {
            // The label doubles as the cache directory: a non-null value turns on both the cache
            // lookup and the write-back below, and null turns off both.
            String cachePath = converter.getLabel();
            boolean isCached = cachePath != null;
            if (isCached) {
                result = loadCachedBitmap(cachePath, cachedName, isPngBuff);
                if (result != null) {
                    return result;
                }
            }

            // A cached load decrypts into a copy of its own, deleted below, so a concurrent load of
            // the same file (a chat row and the viewer) does not read a copy the other deletes.
            Pair<String, Point> resoveResult = resolveImagePath(sourceFilePath, isCached ? cachedName + "_" + UUID.randomUUID() : cachedName);
            // A null size means resolveImagePath found no valid dimensions and may already have
            // scheduled the source for deletion.
            if (resoveResult.second == null) {
                return null;
            }
            String filePath  = resoveResult.first;
            Point targetSize = resoveResult.second;
            // The converter receives the EXIF-corrected size, so its target is in upright
            // orientation, matching the rotation decodeScaledBitmap applies before cropping.
            Point scaledSize = converter.convert(targetSize);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The flag is true when the caller asked for ARGB output or when the resolved file is
            // a PNG.
            boolean isPngCached = !isPngBuff ? FileUtils.isPngFile(filePath) : isPngBuff;

            // For example, a 4000x3000 source with target 800x600 gives min(floor(3000/600),
            // floor(4000/800)) = 5. calculateSampleSize may raise that further to fit the screen
            // budget.
            options.inSampleSize = calculateSampleSize(targetSize.x, targetSize.y, scaledSize.x, scaledSize.y);
            result = decodeScaledBitmap(filePath, options, scaledSize.x, scaledSize.y);
            // Only RGB_565 loads of PNG files are flattened onto white, so translucent pixels do
            // not turn black in a format without alpha; ARGB loads keep their alpha.
            if (isPngCached) {
                if (!isPngBuff) {
                    result = removeTransparency(result);
                }
            }

            // This directory is where decrypted working copies and temporary files for this load
            // are placed.
            String unCachedPath = FileUtils.getPath(FileUtils.PathType.Decryption);
            if (result != null && isCached) {
                // The bitmap is written under a fresh random subdirectory, so concurrent loads
                // never share a temporary file, and is then copied into the cache as cachedName.
                // The copy is PNG for ARGB loads and JPEG otherwise.
                saveBitmapAndCopy(result, unCachedPath + "/" + UUID.randomUUID().toString(),
                        cachePath, cachedName, isPngBuff);
            }

            // The working copy is removed only for cached loads and only when it lies in the
            // decryption directory, meaning it was produced for this load rather than being the
            // source itself.
            if (isCached) {
                if (filePath.startsWith(unCachedPath)) {
                    FileUtils.deleteFileAsync(filePath);
                }
            }
        }

        return result;
    }

    /**
     * Flattens translucency onto white. The same object is returned when every pixel is fully
     * opaque. When at least one pixel has alpha below 255, a new RGB_565 bitmap is returned. Null
     * input or a zero-sized bitmap gives null.
     */
    public static Bitmap removeTransparency(Bitmap originBitmap) {
        Bitmap convertedBitmap = originBitmap;

        if (originBitmap == null) {
            convertedBitmap = null;
        } else {
            int width  = originBitmap.getWidth();
            int height = originBitmap.getHeight();
            if (width > 0 && height > 0) {
                // One int per pixel is held in memory, for example 12 million ints, or about 48
                // MB, for a 4000x3000 bitmap.
                int[] pixels   = new int[width * height];
                boolean colored = false;

                originBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                for (int i = 0; i < pixels.length; i++) {
                    int alpha = Color.alpha(pixels[i]);
                    // Fully opaque pixels are left alone, and only partly or fully transparent
                    // ones are blended.
                    if (alpha < 0xff) {
                        pixels[i] = blendColor(pixels[i], alpha);
                        colored = true;
                    }
                }

                // When nothing was translucent, building a new bitmap is skipped and the original
                // object is returned.
                if (colored) {
                    convertedBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
                }
            } else {
                convertedBitmap = null;
            }
        }

        return convertedBitmap;
    }

    /**
     * Blends each channel toward white by the missing opacity; the result is fully opaque because
     * Color.rgb sets alpha to 255.
     */
    public static int blendColor(int color, int alpha) {
        return Color.rgb(
                blendChannel(Color.red(color), alpha),
                blendChannel(Color.green(color), alpha),
                blendChannel(Color.blue(color), alpha)
        );
    }

    /**
     * The formula is c + (255 - a)(255 - c)/255, so a = 255 keeps c and a = 0 gives white (255).
     * For example, c = 0 with a = 128 gives 127*255/255 = 127.
     */
    private static int blendChannel(int colorChannel, int alpha) {
        return (0xff - alpha) * (0xff - colorChannel) / 0xff + colorChannel;
    }

    /**
     * With isPngBuff true, the Preview directory is used as the cache and the decode is ARGB; with
     * false there is no cache and the decode is RGB_565.
     */
    public static Bitmap loadBitmapPreferred(String filePath, boolean isPngBuff) {
        return loadBitmapFromSource(filePath, isPngBuff, new PointConverter() {
            @Override
            public String getLabel() {
                if (isPngBuff) {
                    return FileUtils.getPath(FileUtils.PathType.Preview);
                } else {
                    return null;
                }
            }

            @NotNull
            @Override
            public Point convert(@NotNull Point point) {
                // The budget is the area of the scaled screen, capped at 4096 per side. For
                // example, on a 1080x1920 screen a 6000x4000 image is shrunk by sqrt(24,000,000 /
                // 4,550,400), about 2.297, to 2612x1741.
                Point bound = getScaledScreenSize();
                int width  = point.x;
                int height = point.y;
                int area   = bound.x * bound.y;

                return scaleToLimit(width, height, area, 4096, 4096);
            }
        });
    }

    /**
     * The ARGB decode keeps transparency and is cached under the Preview directory.
     */
    public static Bitmap loadArgbBitmap(String filePath) throws OutOfMemoryError {
        return loadBitmapPreferred(filePath, true);
    }

    /**
     * Removes the cached renditions named after the file's base name. Because getFileBaseName
     * returns null for a missing file, nothing is removed once the source itself is gone.
     */
    public static void clearCachedBitmaps(String filePath, int qualityLevel) {
        String name = getFileBaseName(filePath);
        if (name != null) {
            // Avatar sources have their rendition only in the Head cache. Other sources lose the
            // Chat copy, and with qualityLevel 1 or more also the Preview copy and the copy under
            // the decryption gif folder.
            if (filePath.startsWith(FileUtils.getPath(FileUtils.PathType.Avatar))) {
                deleteFile(FileUtils.getPath(FileUtils.PathType.Head) + "/" + name);
            } else {
                deleteFile(FileUtils.getPath(FileUtils.PathType.Chat) + "/" + name);
                if (qualityLevel >= 1) {
                    deleteFile(FileUtils.getPath(FileUtils.PathType.Preview) + "/" + name);
                    deleteFile(FileUtils.getPath(FileUtils.PathType.Decryption) + "/gif/" + name);
                }
            }
        }
    }

    /**
     * Only regular files are removed. Missing paths and directories are ignored, and a failed
     * delete is not reported.
     */
    private static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.isFile()) {
            file.delete();
        }
    }

    /**
     * Empties the tree recursively by deleting files only, so filePath and every subdirectory
     * remain as empty directories. A path that is not a directory gives a null listing and is
     * skipped.
     */
    public static void deleteDirectory(File filePath) {
        File[] fileList = filePath.listFiles();
        if (fileList != null) {
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isFile()) {
                    fileList[i].delete();
                } else {
                    deleteDirectory(fileList[i]);
                }
            }
        }
    }

    /**
     * Cached under the Head directory and sized by computeAvatarSize, which always yields a square
     * target.
     */
    public static Bitmap loadHeadBitmap(String filePath, boolean isPngBuff) throws OutOfMemoryError {
        return loadBitmapFromSource(filePath, isPngBuff, new PointConverter() {
            @Override
            public String getLabel() {
                return FileUtils.getPath(FileUtils.PathType.Head);
            }

            @NotNull
            @Override
            public Point convert(@NotNull Point point) {
                return computeAvatarSize(point.x, point.y);
            }
        });
    }

    /**
     * The target size equals the image size and no cache is used, yet calculateSampleSize and
     * decodeScaledBitmap still sample the decode down until its area fits the scaled-screen
     * budget.
     */
    public static Bitmap loadBitmapUnscaled(String filePath) throws OutOfMemoryError {
        return loadBitmap(filePath, new PointConverter() {
            @Override
            public String getLabel() {
                return null;
            }

            @NotNull
            @Override
            public Point convert(@NotNull Point point) {
                return new Point(point.x, point.y);
            }
        });
    }

    /**
     * Returns the path of an encrypted JPEG preview in the VideoPreview directory, named after the
     * video's base name, and builds it on first use. The result is null when the video is missing
     * or no frame could be saved and encrypted.
     */
    public static String getVideoPreviewPath(String videoPath) throws OutOfMemoryError {
        String previewPath = null;
        String cachedName  = getFileBaseName(videoPath);
        if (cachedName != null) {
            String cachePath = FileUtils.getPath(FileUtils.PathType.VideoPreview);
            // An existing preview is reused as is, with no check that it is current or decodable.
            if (FileUtils.isFileExists(cachePath + "/" + cachedName)) {
                previewPath = cachePath + "/" + cachedName;
            } else {
                Bitmap bitmap = null;
                // Files that FileUtils.isUserFile accepts are decrypted into the decryption video
                // folder first, because the retriever needs a readable file; that copy is removed
                // once the frame is read.
                if (FileUtils.isUserFile(videoPath)) {
                    String filePath = FileUtils.decryptFile(videoPath, FileUtils.getPath(FileUtils.PathType.Decryption)
                            + "/video", cachedName);
                    bitmap = extractVideoFrame(filePath);
                    FileUtils.deleteFileAsync(filePath);
                } else {
                    bitmap = extractVideoFrame(videoPath);
                }

                if (bitmap != null) {
                    String unCachedPath = FileUtils.getPath(FileUtils.PathType.Decryption) + "/video_preview";
                    // The frame is saved as plain JPEG, encrypted into the cache, and the plain
                    // copy is then scheduled for deletion whether or not encryption succeeded.
                    if (saveBitmap(bitmap, unCachedPath, cachedName, Bitmap.CompressFormat.JPEG)) {
                        FileUtils.ensureDirectory(cachePath);
                        if (CipherHttp.EncryptFile(unCachedPath + "/" + cachedName, FileUtils.getUserRootDir(),
                                cachePath + "/" + cachedName)) {
                            previewPath = cachePath + "/" + cachedName;
                        }
                    }
                    FileUtils.deleteFileAsync(unCachedPath + "/" + cachedName);
                    // The frame bitmap belongs to this method and is recycled here, so only the
                    // path leaves the method.
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }

        return previewPath;
    }

    /**
     * Delegates to the ARGB preview load, so transparency is kept and the Preview cache is used.
     */
    public static Bitmap loadImage(String filePath) throws OutOfMemoryError{
        return loadArgbBitmap(filePath);
    }

    /**
     * Produces a thumbnail sized for a chat bubble, cached in the Chat directory under "video_"
     * plus the base name so it does not clash with a picture cached under the same name.
     */
    public static Bitmap loadVideoThumbnail(String filePath) throws OutOfMemoryError {
        Bitmap result = null;

        String fileName = getFileBaseName(filePath);
        if (fileName != null) {
            String cachedName = "video_" + fileName;
            String cachePath  = FileUtils.getPath(FileUtils.PathType.Chat);
            // The cached thumbnail is decoded as RGB_565; an undecodable cache file falls through
            // and is rebuilt from the source.
            if (FileUtils.isFileExists(cachePath + "/" + cachedName)) {
                Bitmap cached = decodeFileBytes(cachePath + "/" + cachedName, false);
                if (cached != null && cached.getHeight() > 0 && cached.getWidth() > 0) {
                    return cached;
                }
            }

            // A video gives its first frame; a picture (a chat picture, a video's preview) is read
            // as it is.
            Bitmap sourceBitmap = extractVideoFrame(filePath);
            if (sourceBitmap == null) {
                sourceBitmap = loadImage(filePath);
            }
            if (sourceBitmap != null) {
                int bitmapWidth  = sourceBitmap.getWidth();
                int bitmapHeight = sourceBitmap.getHeight();
                // computeThumbnailSize returns px, so the crop below works in screen pixels.
                if (!isInvalidSize(bitmapWidth, bitmapHeight)) {
                    Point desireBitmapSize = computeThumbnailSize(bitmapWidth, bitmapHeight);
                    int desiredWidth  = desireBitmapSize.x;
                    int desiredHeight = desireBitmapSize.y;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = calculateSampleSize(bitmapWidth, bitmapHeight, desiredWidth, desiredHeight);
                    // Without stretching, the frame is scaled to the target's short side and cut
                    // from its top-left corner rather than its centre.
                    result = scaleAndCrop(sourceBitmap, desiredWidth, desiredHeight, false);
                    if (result != null) {
                        // The thumbnail is saved as JPEG through a decryption chat folder and then
                        // copied into the Chat cache.
                        saveBitmapAndCopy(result, FileUtils.getPath(FileUtils.PathType.Decryption) + "/chat", cachePath, cachedName, false);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Any RuntimeException from the retriever, for example for a path it cannot open, is logged
     * and gives null. The retriever is released in every case.
     */
    public static Bitmap extractVideoFrame(String filePath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        try {
            mediaRetriever.setDataSource(filePath);
            // Asks for the frame at time zero with the retriever's default option, which picks a
            // sync frame nearest that time.
            bitmap = mediaRetriever.getFrameAtTime(0);
        } catch (RuntimeException exception) {
            LogUtils.error(exception.toString());
            bitmap = null;
        } finally {
            // release() declares IOException on newer platforms
            try { mediaRetriever.release(); } catch (Exception e) { }
        }

        return bitmap;
    }

    /**
     * Returns the displayed width and height with the duration in whole seconds, or null when no
     * non-zero size can be found.
     */
    public static Pair<Point, Integer> getVideoInfo(String filePath) {
        Point videoSize = null;
        int duration = 0;

        MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        String roomDuration = null;
        String roomWidth    = null;
        String roomHeight   = null;
        try {
            mediaRetriever.setDataSource(filePath);
            roomDuration = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            roomWidth    = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            roomHeight   = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotate = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (LogUtils.debugEnabled) {
                LogUtils.debug("width:" + roomWidth + ",height:" + roomHeight + ",duration:" + roomDuration + ",rotation:" + rotate);
            }
            // A missing metadata value reaches parseInt as null and throws, which sends control to
            // the frame-based fallback below.
            videoSize = new Point(Integer.parseInt(roomWidth), Integer.parseInt(roomHeight));
            duration  = Integer.parseInt(roomDuration);
            // For rotations of 90 or 270 degrees, width and height are swapped with three XORs and
            // no temporary, so the size matches the upright picture.
            if (AppCommonUtils.isDigitsOnly(rotate) && Integer.parseInt(rotate) % 180 == 90) {
                videoSize.x = videoSize.x ^ videoSize.y;
                videoSize.y = videoSize.x ^ videoSize.y;
                videoSize.x = videoSize.x ^ videoSize.y;
            }
        } catch (Exception exc) {
            LogUtils.error(exc.toString());
            Bitmap bitmap = extractVideoFrame(filePath);
            if (AppCommonUtils.isDigitsOnly(roomDuration)) {
                duration = Integer.parseInt(roomDuration);
            }
            if (bitmap != null) {
                videoSize = new Point(bitmap.getWidth(), bitmap.getHeight());
            }
        } finally {
            // release() declares IOException on newer platforms
            try { mediaRetriever.release(); } catch (Exception e) { }
        }

        // Milliseconds are truncated to seconds, so 2999 ms gives 2.
        int seconds = duration / 1000;

        if (videoSize != null && videoSize.x != 0 && videoSize.y != 0) {
            return new Pair<>(videoSize, seconds);
        }

        return null;
    }

    /**
     * Reads the whole file into memory and decodes it without sampling. Exceptions give null, but
     * OutOfMemoryError is an Error and still propagates.
     */
    public static Bitmap decodeFileBytes(String filePath, boolean isPngBuff) {
        Bitmap bitmap = null;
        try {
            byte[] bytes = FileUtils.readFileBytes(filePath);
            if (bytes != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // ARGB_8888 keeps alpha for ARGB loads, while RGB_565 halves the memory per pixel
                // for opaque images.
                options.inPreferredConfig = isPngBuff ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                options.inInputShareable = true;
                options.inPurgeable = true;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
        } catch (Exception exception) {
            // an unreadable file yields no bitmap
        }
        return bitmap;
    }

    /**
     * Resolve the readable path of an image and its size; the size is null for an invalid image.
     */
    public static Pair<String, Point> resolveImagePath(String filePath, String fileName) {
        // A non-null directory means a decrypted copy named fileName was made there; null means
        // the source is read in place.
        String readableDir = FileUtils.decryptToDecryptionDir(filePath, fileName);
        String imagePath;
        if (readableDir != null) {
            imagePath = readableDir + "/" + fileName;
        } else {
            imagePath = filePath;
        }

        Point imageSize = getImageSize(imagePath);
        Pair<String, Point> result;
        // An invalid image that FileUtils.isUserFile accepts is scheduled for deletion at its
        // source path, and the pair still carries the readable path with a null size.
        if (isInvalidSize(imageSize.x, imageSize.y)) {
            if (FileUtils.isUserFile(filePath)) {
                FileUtils.deleteFileAsync(filePath);
            }
            result = new Pair<>(imagePath, null);
        } else {
            result = new Pair<>(imagePath, imageSize);
        }
        return result;
    }

    /**
     * Cached under the Chat directory and sized as a chat bubble by computeScaledSize.
     */
    public static Bitmap loadChatBitmap(String filePath) throws OutOfMemoryError {
        return loadBitmap(filePath, new PointConverter() {
            @NotNull
            @Override
            public Point convert(@NotNull Point point) {
                return computeScaledSize(point.x, point.y);
            }

            @NotNull
            @Override
            public String getLabel() {
                return FileUtils.getPath(FileUtils.PathType.Chat);
            }
        });
    }

    /**
     * Any side of zero or less counts as invalid, which covers the 0 from a missing file and the
     * -1 bounds of a failed decode.
     */
    private static boolean isInvalidSize(int imageWidth, int imageHeight) {
        if (imageHeight <= 0 || imageWidth <= 0) {
            if (LogUtils.debugEnabled) {
                LogUtils.debug("isNullImage(" + imageWidth + "," + imageHeight + ") height <= 0 || width <= 0");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares areas, not aspect ratios: the check is true only when the image has more pixels
     * than the scaled screen.
     */
    private static boolean exceedsScreenRatio(int imageWidth, int imageHeight) {
        Point size = getScaledScreenSize();
        int targetWidth  = size.x;
        int targetHeight = size.y;
        return imageHeight * imageWidth > targetHeight * targetWidth;
    }

    /**
     * Returns a chat bubble size in px. The bounds are in dp: width from one tenth to 10/27 of the
     * screen, height from 45 dp to 2/9 of the screen, aspect at most 3:1. The image size itself is
     * passed on unconverted and read as dp.
     */
    public static Point computeBubbleSize(int imageWidth, int imageHeight) {
        Context context = AppContext.instance.getContext();
        int dpWidth  = AppCommonUtils.pxToDp(context, AppCommonUtils.getScreenWidth(context));
        int dpHeight = AppCommonUtils.pxToDp(context, AppCommonUtils.getScreenHeight(context));
        // For a 360x640 dp screen this gives a maximum of 133x142 dp and a minimum of 36x45 dp. A
        // 1200x300 image becomes 900x300, then 426x142, then 133x44 dp, because the width cap runs
        // after the height floor.
        int maxWidth  = dpWidth * 10 / 27;
        int minWidth  = dpWidth / 10;
        int maxHeight = dpHeight * 2 / 9;
        int maxScaleRatio = 3;

        int minError = 45;
        Point maxBubbleSize = new Point(maxWidth, maxHeight);
        Point minBubbleSize = new Point(minWidth, minError);
        Point originSize    = new Point(imageWidth, imageHeight);

        // Convert value to screen pixel value
        return fitSize(maxBubbleSize, minBubbleSize, originSize, maxScaleRatio);
    }

    /**
     * Same scheme as computeBubbleSize with wider bounds: width from 28% to 50% of the screen,
     * height from 16.6% to 2/9 of it, aspect at most 2:1. A 360x640 dp screen gives 100x106 to
     * 180x142 dp.
     */
    public static Point computeThumbnailSize(int imageWidth, int imageHeight) {
        Context context = AppContext.instance.getContext();
        int dpWidth  = AppCommonUtils.pxToDp(context, AppCommonUtils.getScreenWidth(context));
        int dpHeight = AppCommonUtils.pxToDp(context, AppCommonUtils.getScreenHeight(context));
        int maxWidth  = dpWidth * 50 / 100;
        int minWidth  = dpWidth * 28 / 100;
        int maxHeight = dpHeight * 2 / 9;
        int minHeight = dpHeight * 166 / 1000;
        int maxScaleRatio = 2;

        Point maxThumbSize = new Point(maxWidth, maxHeight);
        Point minThumbSize = new Point(minWidth, minHeight);
        Point originSize = new Point(imageWidth, imageHeight);

        // Convert value to screen pixel value
        return fitSize(maxThumbSize, minThumbSize, originSize, maxScaleRatio);
    }

    /**
     * Clamps the aspect first, then applies the height maximum, height minimum, width maximum and
     * width minimum in that order. Each step keeps the clamped ratio, so a later step can move a
     * side past an earlier bound. The result is converted from dp to px.
     */
    public static Point fitSize(Point maxSize, Point minSize, Point originSize, int maxScaleRatio) {
        Context context = AppContext.instance.getContext();
        int maxWidth  = maxSize.x;
        int minWidth  = minSize.x;
        int maxHeight = maxSize.y;
        int minHeight = minSize.y;
        int imageHeight = originSize.y;
        int imageWidth  = originSize.x;

        {
            // With maxScaleRatio r, a side longer than r times the other is cut to exactly r times
            // it, so at most one of these two steps can fire.
            if (imageWidth > maxScaleRatio * imageHeight) {
                imageWidth = maxScaleRatio * imageHeight;
            }
            if (imageHeight > maxScaleRatio * imageWidth) {
                imageHeight = maxScaleRatio * imageWidth;
            }
            // The ratio is taken after the aspect clamp, so later steps keep the clamped shape
            // rather than the original one.
            float ratio = imageWidth * 1.0f / imageHeight;
            if (imageHeight > maxHeight) {
                imageHeight = maxHeight;
                imageWidth  = (int) (maxHeight * ratio);
            }

            if (imageHeight < minHeight) {
                imageHeight = minHeight;
                imageWidth  = (int) (minHeight * ratio);
            }

            if (imageWidth > maxWidth) {
                imageWidth = maxWidth;
                imageHeight = (int) (maxWidth / ratio);
            }

            if (imageWidth < minWidth) {
                imageWidth = minWidth;
                imageHeight = (int) (minWidth / ratio);
            }
        }

        // All bounds and arithmetic above are in dp; only this final value is in screen pixels.
        return new Point(AppCommonUtils.dpToPx(context, imageWidth), AppCommonUtils.dpToPx(context, imageHeight));
    }

    /**
     * Starts from the bubble size and, when the bubble is wider than the image itself, narrows it
     * to the image width using the image's own ratio. A 100x50 image therefore gets 100x50 instead
     * of a wider bubble.
     */
    public static Point computeScaledSize(int imageWidth, int imageHeight) {
        Point suggestedBubbleSize = computeBubbleSize(imageWidth, imageHeight);

        float originalImageRatio = imageWidth * 1.0f / imageHeight;
        if (suggestedBubbleSize.x > imageWidth) {
            suggestedBubbleSize.x = imageWidth;
            suggestedBubbleSize.y = (int) (suggestedBubbleSize.x * 1.0f / originalImageRatio);
        }

        return suggestedBubbleSize;
    }

    /**
     * The aspect limit of 1 makes fitSize square the size on its shorter side before clamping it
     * to 24 to 64 dp. For example, 100x80 dp becomes 80x80 and then 64x64 dp, returned in px.
     */
    public static Point computeAvatarSize(int width, int height) {
        final int MAX_WIDTH  = 64;
        final int MIN_WIDTH  = 24;
        final int MAX_HEIGHT = 64;
        final int MIN_HEIGHT = 24;

        Application application = AppContext.instance.getApplication();
        Point maxAvatarSize = new Point(MAX_WIDTH, MAX_HEIGHT);
        Point minAvatarSize = new Point(MIN_WIDTH, MIN_HEIGHT);
        Point originSize = new Point(AppCommonUtils.pxToDp(application, width),
                AppCommonUtils.pxToDp(application, height));

        return fitSize(maxAvatarSize, minAvatarSize, originSize, 1);
    }

    //=========================================================================================
    // Section 4: reading bitmaps from file path
    //=========================================================================================

    public static Bitmap decodeScaledBitmap(String filePath, BitmapFactory.Options options, int guessedWidth, int guessedHeight) throws OutOfMemoryError {
        // Crops from the top-left edge rather than the centre, because stretchToFill defaults to
        // false.
        return decodeScaledBitmap(filePath, options, guessedWidth, guessedHeight, false);
    }

    /**
     * Decodes with the caller's options, rotates upright, then scales and crops to the target. The
     * result is null when all attempts fail or the bitmap has no size. The caller's options object
     * is changed.
     */
    public static Bitmap decodeScaledBitmap(String filePath, BitmapFactory.Options options, int guessedWidth, int guessedHeight, boolean stretchToFill) throws OutOfMemoryError {
        Bitmap bitmap = null;

        // The sample size grows while the target size divided by it still exceeds the
        // scaled-screen area.
        while (exceedsScreenRatio(guessedWidth / options.inSampleSize, guessedHeight / options.inSampleSize)) {
            options.inSampleSize++;
        }

        // The rotation is read before decoding and applied afterwards, because BitmapFactory does
        // not apply EXIF orientation.
        int exifRotation = getExifRotation(filePath);
        int maxTry = 3;
        // Up to three attempts are made, each with a sample size one higher, but only a null
        // result retries; an OutOfMemoryError leaves the method at once. After the loop,
        // inSampleSize is one above the value that produced the bitmap.
        do {
            bitmap = decodeFile(filePath, options);
            options.inSampleSize = options.inSampleSize + 1;
            maxTry--;
        } while (bitmap == null && maxTry > 0);
        // Rotation comes before scaleAndCrop, so the target width and height refer to the upright
        // picture, matching the swapped size from getImageSize.
        bitmap = rotateBitmap(bitmap, exifRotation);
        if (bitmap == null || isInvalidSize(bitmap.getWidth(), bitmap.getHeight())) {
            bitmap = null;
        } else {
            bitmap = scaleAndCrop(bitmap, guessedWidth, guessedHeight, stretchToFill);
        }

        return bitmap;
    }

    /**
     * Shrinks only when the bitmap is larger than the target on some side, and never enlarges; a
     * bitmap that already fits is returned as the same object. Scaling uses the target's short
     * side relative to the bitmap's shape.
     */
    public static Bitmap scaleAndCrop(Bitmap decodedBitmap, int guessedWidth, int guessedHeight, boolean stretchToFill) throws OutOfMemoryError {
        int startX = 0, startY = 0;
        Bitmap bitmap = decodedBitmap;
        int originalWidth = bitmap.getWidth(), originalHeight = bitmap.getHeight();
        if (originalWidth > guessedWidth || originalHeight > guessedHeight) {
            Matrix matrix = new Matrix();
            // A cross multiplication tests whether the bitmap is at least as wide, relative to its
            // height, as the target, without dividing by zero.
            if (originalWidth * guessedHeight >= originalHeight * guessedWidth) {
                float scaleRatio = guessedHeight * 1.0f / originalHeight;
                if (scaleRatio < 1.0f) {
                    matrix.setScale(scaleRatio, scaleRatio);
                    // Without stretching, the source window is narrowed to the width that scales
                    // to the target. For example, 1000x500 with target 400x400 gives a scale of
                    // 0.8, and a 500x500 window from the left edge becomes 400x400.
                    originalWidth = (int) (guessedWidth / scaleRatio);
                }
                if (stretchToFill) {
                    // The crop window is divided by the same ratio, so it covers the target
                    // proportion in source pixels.
                    guessedHeight = (int) (guessedHeight / scaleRatio);
                    guessedWidth = (int) (guessedWidth / scaleRatio);
                }

                if (stretchToFill) {
                    // With stretching, the window is centred. For 1000x500 to 400x400, the window
                    // is 500x500 starting at x = 250. When the scale is 1 or more, no scaling
                    // happens: 300x100 to 200x200 keeps a centred 100x100 window at its own size.
                    startX = Math.max(0, (decodedBitmap.getWidth() - guessedWidth) / 2);
                }
            } else {
                // This mirrors the branch above for bitmaps taller than the target shape, scaling
                // to the target width and trimming the height from the top, or around the centre
                // when stretching.
                float scaleRatio = guessedWidth * 1.0f / originalWidth;
                if (scaleRatio < 1.0f) {
                    originalHeight = (int) (guessedHeight / scaleRatio);
                    matrix.setScale(scaleRatio, scaleRatio);
                }
                if (stretchToFill) {
                    guessedHeight = (int) (guessedHeight / scaleRatio);
                    guessedWidth = (int) (guessedWidth / scaleRatio);
                }

                if (stretchToFill) {
                    startY = Math.max(0, (decodedBitmap.getHeight() - guessedHeight) / 2);
                }
            }

            // Both calls build a new bitmap and leave decodedBitmap unrecycled, so the caller
            // still owns the source.
            if (stretchToFill) {
                bitmap = Bitmap.createBitmap(decodedBitmap, startX, startY, guessedWidth,
                        guessedHeight, matrix, true);
            } else {
                bitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, originalWidth,
                        originalHeight, matrix, true);
            }
        }

        return bitmap;
    }

    /**
     * Get the size of image file
     */
    public static Point getImageSize(String filePath) {
        int width = 0;
        int height = 0;
        int rotate = getExifRotation(filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding allocates no pixels and just fills outWidth, outHeight and
        // outMimeType.
        options.inJustDecodeBounds = true;
        options.inInputShareable = true;
        options.inPurgeable = true;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            BitmapFactory.decodeStream(inputStream, null, options);
        } catch (FileNotFoundException exception) {
            LogUtils.error(exception.toString());
            return new Point(width, height);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    LogUtils.error(exception.toString());
                }
            }
        }
        height = options.outHeight;
        width = options.outWidth;

        if (rotate % 180 == 90) {
            height = options.outWidth;
            width = options.outHeight;
        }
        // A failed decode leaves -1 bounds; unless the reported MIME type mentions image, both
        // sides are reset to 0. isInvalidSize rejects either form.
        if((width <= 0 || height <= 0) && !(options.outMimeType != null && options.outMimeType.contains("image"))) {
            width = 0;
            height = 0;
        }

        return new Point(width, height);
    }

    /**
     * Picks the largest whole factor that keeps both decoded sides at least as large as the
     * target, and at least 1, then raises it until the decoded area fits the scaled screen.
     */
    public static int calculateSampleSize(int imageWidth, int imageHeight, int guessedWidth, int guessedHeight) {
        int sampleSize = 0;

        int sampleSizeRow    = (int) Math.floor(imageHeight * 1.0 / guessedHeight);
        int sampleSizeColumn = (int) Math.floor(imageWidth * 1.0 / guessedWidth);
        sampleSize           = Math.min(sampleSizeRow, sampleSizeColumn);
        // For example, 4000x3000 with target 800x600 gives 5. An unscaled 4000x3000 target starts
        // at 1, and with a 4,550,400-pixel budget it rises to 2, because 2000x1500 = 3,000,000
        // fits.
        sampleSize           = Math.max(sampleSize, 1);

        // BitmapFactory rounds a sample size down to a power of two, so a value such as 5 decodes
        // at 4. The decode can then come out larger than this check assumed, and scaleAndCrop
        // trims the rest.
        while (exceedsScreenRatio(imageWidth / sampleSize, imageHeight / sampleSize)) {
            sampleSize++;
        }

        return sampleSize;
    }

    /**
     * Decodes at full resolution with no sampling and no EXIF rotation.
     */
    public static Bitmap decodeBitmap(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        return decodeFile(filePath, options);
    }

    /**
     * The purgeable and shareable flags are written into the caller's options object. A missing
     * file is logged and gives null, and the stream is closed on every path.
     */
    public static Bitmap decodeFile(String filePath, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        FileInputStream inputStream = null;
        try {
            options.inInputShareable = true;
            options.inPurgeable = true;
            inputStream = new FileInputStream(filePath);
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (FileNotFoundException exception) {
            LogUtils.error(exception.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                    LogUtils.error(exception.toString());
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns the same object for null input or zero degrees. Otherwise it returns a new rotated
     * bitmap, whose sides are swapped for 90 and 270, and leaves the source to the caller.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap != null && degrees != 0) {
            Matrix matrix = new Matrix();
            int width  = bitmap.getWidth();
            int height = bitmap.getHeight();
            matrix.setRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }

        return bitmap;
    }

    /**
     * Round the corners of Bitmap
     *
     * @param bitmap is Bitmap to round corners.
     * @param cornerRadius is corners radius to round out them.
     * @return edged Bitmap or null
     */
    public static Bitmap roundCorners(Bitmap bitmap, float cornerRadius) {
        return roundCorners(bitmap, cornerRadius, 0xf);
    }

    /**
     * Round the corners of Bitmap
     *
     * @param bitmap is Bitmap to round corners.
     * @param cornerRadius is corners radius to round out them.
     * @param flagEdge is flag which corner to round out.<br/>
     *                 0x1 stands for TopLeft, 0x2 stands for BottomLeft, 0x4 stands for TopRight,
     *                 0x8 stands for BottomRight. You can use flagEdge = 0xF to round all corners.
     * @return edged Bitmap or null
     */
    public static Bitmap roundCorners(Bitmap bitmap, float cornerRadius, int flagEdge) {
        Bitmap bmResult = null;
        if (bitmap != null) {
            bmResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmResult);
            int canvasColor = ContextCompat.getColor(AppContext.instance.getContext(), ResourceIds.ColorRes.spilt_line);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            paint.setColor(canvasColor);
            // Under SRC_IN only the mask's alpha matters, so the resource colour affects how
            // opaque the result is, not its hue.
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
            // Each cornerRadius-sized square patch covers the rounded corner, so that corner stays
            // sharp.
            if ((flagEdge & 0x1) == 0) {
                canvas.drawRect(new RectF(0, 0, cornerRadius, cornerRadius), paint);
            }
            if ((flagEdge & 0x2) == 0) {
                canvas.drawRect(new RectF(0, bitmap.getHeight() - cornerRadius, cornerRadius, bitmap.getHeight()), paint);
            }
            if ((flagEdge & 0x4) == 0) {
                canvas.drawRect(new RectF(bitmap.getWidth() - cornerRadius, 0, bitmap.getWidth(), cornerRadius), paint);
            }
            if ((flagEdge & 0x8) == 0) {
                canvas.drawRect(new RectF(bitmap.getWidth() - cornerRadius, bitmap.getHeight() - cornerRadius,
                        bitmap.getWidth(), bitmap.getHeight()), paint);
            }
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        }
        return bmResult;
    }

    /**
     * Builds a mask with a rounded rectangle in the given colour and a circular hole, using a 24
     * px corner radius and a size inset by one pixel on the right and bottom. The circle's centre
     * is moved horizontally by center pixels.
     */
    public static Bitmap createAvatarMask(int width, int height, float radius, int center, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        Bitmap maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(maskBitmap);
        canvas.drawRoundRect(new RectF(0, 0, width - 1, height - 1), 24, 24, paint);
        paint.setColor(Color.BLACK);
        // Under XOR, where the opaque circle overlaps the opaque rectangle both alphas cancel,
        // which punches a transparent hole. Any part of the circle outside the rectangle is drawn
        // black.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
        canvas.drawCircle(width / 2 + center, height / 2, radius, paint);
        return maskBitmap;
    }

    /**
     * Get the degree of image file
     */
    public static int getExifRotation(String filePath) {
        int rotate = 0;
        if (FileUtils.isFileExists(filePath)) {
            try {
                ExifInterface ei = new ExifInterface(filePath);
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    default:
                        break;
                }
            } catch (Exception exception) {
                LogUtils.error(exception);
            }
        }

        return rotate;
    }

    /**
     * The requested size is the image's own upright size, so getScaledImagePath only re-encodes
     * it, at JPEG quality 80 under the screen-area limit.
     */
    public static String getResizedImagePath(String srcPath)  {
        Point originSize = getImageSize(srcPath);
        return getScaledImagePath(srcPath, originSize.x, originSize.y);
    }

    /**
     * Writes a scaled JPEG copy into the Tmp directory, named by CipherHttp.FileId, and returns
     * its path, or null on any failure.
     */
    public static String getScaledImagePath(String srcPath, int targetWidth, int targetHeight) throws OutOfMemoryError {
        String dstPath = null;
        // Files that FileUtils.isUserFile accepts are not processed and give null at once.
        if (FileUtils.isUserFile(srcPath)) {
            return dstPath;
        }

        // The cache name depends only on the source, so an existing copy is returned whatever
        // target size is asked for now.
        String name = CipherHttp.FileId(srcPath);
        if (name != null) {
            String cacheDir = FileUtils.getPath(FileUtils.PathType.Tmp);
            File cacheFile = new File(cacheDir, name);
            if (cacheFile.exists()) {
                dstPath = cacheFile.getAbsolutePath();
            } else {
                Point bitmapSize = getImageSize(srcPath);
                int bitmapWidth  = bitmapSize.x;
                int bitmapHeight = bitmapSize.y;
                if (!isInvalidSize(bitmapWidth, bitmapHeight)) {
                    // The requested ratio is kept while the target is clamped to the image. For
                    // example, 2000x1000 on a 1500x1500 image becomes 1500x750.
                    float ratio = targetWidth * 1.0f / targetHeight;
                    if (targetWidth > bitmapSize.x) {
                        targetWidth  = bitmapSize.x;
                        targetHeight = (int) (targetWidth / ratio);
                    }

                    if (targetHeight > bitmapSize.y) {
                        targetHeight = bitmapSize.y;
                        targetWidth  = (int) (targetHeight * ratio);
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = calculateSampleSize(bitmapWidth, bitmapHeight, targetWidth, targetHeight);
                    Bitmap bitmap = decodeScaledBitmap(srcPath, options, targetWidth, targetHeight);
                    // Quality 80 JPEG; a failed save or decode leaves the result null.
                    if (bitmap != null && saveBitmap(bitmap, cacheDir, name, 80)) {
                        dstPath = cacheDir + "/" + name;
                    }
                }
            }
        }

        return dstPath;
    }

    /**
     * An ARGB decode with no cache and a target equal to the image size, still sampled down to the
     * scaled-screen budget.
     */
    public static Bitmap loadFullSizeBitmap(String filePath) throws OutOfMemoryError {
        return loadBitmapFromSource(filePath, true, new PointConverter() {
            @Override
            public String getLabel() {
                return null;
            }

            @NotNull
            @Override
            public Point convert(@NotNull Point point) {
                return new Point(point.x, point.y);
            }
        });
    }

    /**
     * Sticker cells are one sixth of the screen width, square. On a 1080 px screen the cell is
     * 180; a 600x300 image is shrunk by area to 254x127 and then to 180x90.
     */
    public static Bitmap loadStickerThumbnail(String filePath) throws OutOfMemoryError {
        return loadBitmap(filePath, new PointConverter() {
            @NotNull
            @Override
            public String getLabel() {
                return FileUtils.getPath(FileUtils.PathType.StickerThumb);
            }

            @NotNull
            @Override
            public Point convert(@NotNull Point point) {
                Context context = AppContext.instance.getContext();
                // Screen width here is in px, so the cell size and the limits are in px too.
                int itemSize  = AppCommonUtils.getScreenWidth(context) / 6;
                int itemWidth  = itemSize;
                int itemHeight = itemWidth;
                int area  = itemWidth * itemHeight;
                return scaleToLimit(point.x, point.y, area, itemWidth, itemHeight);
            }
        });
    }

    /**
     * Cached under the Thumbnail directory.
     */
    public static Bitmap loadThumbnail(String filePath) throws OutOfMemoryError {
        return loadBitmap(filePath, new PointConverter() {
            @NotNull
            @Override
            public String getLabel() {
                return FileUtils.getPath(FileUtils.PathType.Thumbnail);
            }

            @NotNull
            @Override
            public Point convert(@NotNull Point point) {
                // Width is 200 dp in px. Height is the image height times 190 dp in px over the
                // image width. At a density of 2, a 1000x500 image gives 400 by 500*380/1000 =
                // 190.
                int width = AppCommonUtils.dpToPx(AppContext.instance.getContext(), 200.0f);
                int height = point.y * AppCommonUtils.dpToPx(AppContext.instance.getContext(), 190.0f) / point.x;
                return new Point(width, height);
            }
        });
    }

    /**
     * Turns an image into an encrypted sticker and returns its name with the encrypted path, or
     * null when no temporary image could be made.
     */
    public static Pair<String, String> prepareSticker(String filePath) {
        Pair<String, String> returnValue = null;
        String tmpPath = prepareTempImage(filePath);
        if (tmpPath == null) {
            return returnValue;
        }

        // The temporary file is named after the source's FileId, so this is that id up to its last
        // dot.
        String fileName = getFileBaseName(tmpPath);
        String fileId   = CipherHttp.FileId(tmpPath);
        // The encrypted copy goes into the Sticker directory, named by the temporary file's
        // FileId, and the temporary file is then scheduled for deletion.
        String dstPath  = FileUtils.encryptFile(tmpPath, FileUtils.getPath(FileUtils.PathType.Sticker), fileId);
        FileUtils.deleteFileAsync(tmpPath);
        returnValue = new Pair<>(fileName, dstPath);
        return returnValue;
    }

    /**
     * Prepares a temporary copy in Tmp, named by the source's FileId, and returns its path or
     * null.
     */
    public static String prepareTempImage(String filePath) throws OutOfMemoryError {
        String tmpPath = null;
        String fileId = CipherHttp.FileId(filePath);
        if (fileId != null) {
            String cacheDir = FileUtils.getPath(FileUtils.PathType.Tmp);
            File cacheFile = new File(cacheDir, fileId);
            // An existing temporary copy is reused without checking its size or content.
            if (cacheFile.exists()) {
                tmpPath = cacheFile.getAbsolutePath();
            } else if (FileUtils.isGifFile(filePath)) {
                if (FileUtils.copyFile(filePath, cacheFile.getAbsolutePath())) {
                    tmpPath = cacheFile.getAbsolutePath();
                } else {
                    tmpPath = null;
                }
            } else {
                // Other images are limited to 360,000 pixels and 600 px per side. For example,
                // 1200x900 is scaled by area to 692x519 and then by width to about 600x450.
                Point originSize  = getImageSize(filePath);
                int  width  = originSize.x;
                int  height = originSize.y;
                if (!isInvalidSize(width, height)) {
                    final int MAX_AREA = 600;
                    final int MAX_LENGTH = 600;
                    Point suggestedSize = scaleToLimit(originSize.x, originSize.y, MAX_LENGTH * MAX_LENGTH, MAX_AREA, MAX_AREA);
                    int  bitmapWidth  = suggestedSize.x;
                    int  bitmapHeight = suggestedSize.y;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = calculateSampleSize(width, height, bitmapWidth, bitmapHeight);
                    Bitmap bitmap = decodeScaledBitmap(filePath, options, bitmapWidth, bitmapHeight);
                    if (bitmap != null) {
                        // Saved as JPEG at quality 70; the bitmap is recycled whether or not the
                        // save worked.
                        boolean result = saveBitmap(bitmap, cacheDir, fileId, 70);
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }

                        if (result) {
                            tmpPath = cacheFile.getAbsolutePath();
                        }
                    }
                }
            }
        }

        return tmpPath;
    }

    //=========================================================================================
    // Section 5: Graphic Utilities
    //=========================================================================================

    public static Pair<String, Integer> cacheBackground(String filePath) throws OutOfMemoryError{
        Pair<String, Integer> result = null;
        String fileId = CipherHttp.FileId(filePath);
        if (fileId == null) {
            return result;
        }

        String cacheDir = FileUtils.getPath(FileUtils.PathType.Tmp);
        File cacheFile  = new File(cacheDir, fileId);
        // A leftover temporary file is always removed so the background is rebuilt; if it cannot
        // be removed, the method gives up.
        if (cacheFile.exists()) {
            if (!cacheFile.delete()) {
                return result;
            }
        }

        Point originSize  = getImageSize(filePath);
        int  width = originSize.x;
        int  height = originSize.y;
        if (!isInvalidSize(width, height)) {
            Context context = AppContext.instance.getContext();
            final int MAX_WIDTH = AppCommonUtils.getScreenWidth(context);
            int maxHeight = AppCommonUtils.getScreenHeight(context) - AppCommonUtils.dpToPx(context, 122.0f);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calculateSampleSize(width, height, MAX_WIDTH, maxHeight);
            // stretchToFill crops around the centre, so the background covers the whole area
            // instead of being trimmed from its top-left corner.
            Bitmap bitmap = decodeScaledBitmap(filePath, options, MAX_WIDTH, maxHeight, true);
            if (bitmap != null) {
                boolean savingSuccess = saveBitmap(bitmap, cacheDir, fileId, 80);
                int brightness = 0;
                // Brightness is measured before the bitmap is recycled below, because
                // computeAverageBrightness returns 0 for a recycled bitmap.
                if (savingSuccess) {
                    brightness = computeAverageBrightness(bitmap);
                }

                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                if (savingSuccess) {
                    String backgroundId = CipherHttp.FileId(cacheFile.getPath());
                    if (backgroundId != null) {
                        String backgroundDir = FileUtils.getPath(FileUtils.PathType.Background);
                        FileUtils.ensureDirectory(backgroundDir);

                        // The final name is the FileId of the saved file; if the move fails, null
                        // is returned and the temporary file stays in Tmp.
                        if (cacheFile.renameTo(new File(backgroundDir, backgroundId))) {
                            return new Pair<>(backgroundId, brightness);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Shrinks to fit an area, then a maximum width, then a maximum height, keeping the ratio at
     * each step, and never enlarges. The later steps use the ratio left after the area step.
     */
    public static Point scaleToLimit(int width, int height, int area, int maxWidth, int maxHeight) {
        // The factor is the square root of the area excess, so both sides shrink equally. For
        // example, 1200x900 against 360,000 gives sqrt(3), about 1.732.
        if (area < width * height) {
            float scaleRatio = (float)Math.sqrt(width * height * 1.0 / area);
            width  = (int) (width / scaleRatio);
            height = (int) (height / scaleRatio);
        }

        // The ratio is taken after the area step, so truncation in that step carries into the
        // width and height caps.
        float originalRatio = width * 1.0f / height;
        if (width > maxWidth) {
            width = maxWidth;
            height = (int) (width / originalRatio);
        }

        if (height > maxHeight) {
            height = maxHeight;
            width  = (int) (height * originalRatio);
        }

        return new Point(width, height);
    }

    /**
     * Returns the mean over all pixels of (r+g+b)/3, truncated at each pixel and in the final
     * division, so the result ranges from 0 to 255. Null, recycled or empty bitmaps give 0.
     */
    public static int computeAverageBrightness(Bitmap bitmap) {
        int averageBrightness = 0;

        if (bitmap == null
                || bitmap.isRecycled()
                || bitmap.getWidth() == 0
                || bitmap.getHeight() == 0) {
            return averageBrightness;
        }

        int sum = 0;
        for (int i = 0; i < bitmap.getWidth(); i++) {
            for (int j = 0; j < bitmap.getHeight(); j++) {
                int color = bitmap.getPixel(i, j);
                // Alpha is ignored, so a fully transparent pixel counts by its colour channels
                // alone.
                int rgb = Color.red(color) + Color.green(color) + Color.blue(color);
                sum += rgb / 3;
            }
        }

        // For example, a bitmap of two pixels, one white (255) and one black (0), gives 255/2 =
        // 127.
        averageBrightness = sum / (bitmap.getWidth() * bitmap.getHeight());
        return averageBrightness;
    }

    /**
     * Decodes content from a Uri in two passes, bounds first and then pixels, each on a freshly
     * opened stream because the first pass consumes its stream. IO failures are logged and give
     * null.
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri uri) {
        Bitmap bitmap = null;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int scale = 1;
            // For sides over 1024, the sample size is 2 raised to round(log2(longest side /
            // 1024)). For example, 3000 gives 2^2 = 4, decoding to about 750, and 1500 gives 2^1 =
            // 2.
            if (options.outHeight > 1024 || options.outWidth > 1024) {
                scale = (int) Math.pow(2, (int) Math.round(Math.log(1024 /
                        (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            in = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();

            // rotate bitmap
            int rotatePhoto = getExifRotation(uri.getPath());
            // The rotation is read from uri.getPath() as a file path, so it stays 0 unless that
            // path names an existing file with EXIF data.
            bitmap = rotateBitmap(bitmap, rotatePhoto);
        } catch (FileNotFoundException e) {
            LogUtils.error(e);
        } catch (IOException e) {
            LogUtils.error(e);
        }
        return bitmap;
    }
}
