package im.xinda.youdu.stats;

import java.io.File;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.model.YDHttpResponse;

/**
 * Traffic statistics of the running process: counts the HTTP requests to the servers and the files
 * sent and received. reset() starts a new count when the application is created.
 */
public class FileCache {

    private static FileCache instance;

    private int requestCount;
    private int failedCount;
    private long totalTimeMs;
    private long uploadedBytes;
    private long downloadedBytes;

    public static synchronized FileCache getInstance() {
        if (instance == null) {
            instance = new FileCache();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = new FileCache();
    }

    /**
     * One finished request: its body, the parsed response, whether it succeeded and its time in ms.
     */
    public synchronized void onHttpResponse(String request, YDHttpResponse response, boolean success, int timeMs) {
        requestCount++;
        totalTimeMs += timeMs;
        if (!success) {
            failedCount++;
            if (LogUtils.debugEnabled) {
                LogUtils.debug("http failed: " + (response == null ? "" : response.getErrorString2()) + ", " + timeMs + "ms");
            }
        }
    }

    /**
     * One transferred file; direction 0 and 1 are uploads, 2 is a download.
     */
    public synchronized void onFileTransfer(String sessionId, File file, int direction) {
        long size = file == null ? 0 : file.length();
        if (direction == 2) {
            downloadedBytes += size;
        } else {
            uploadedBytes += size;
        }
    }

    public synchronized int getRequestCount() {
        return requestCount;
    }

    public synchronized int getFailedCount() {
        return failedCount;
    }

    public synchronized long getTotalTimeMs() {
        return totalTimeMs;
    }

    public synchronized long getUploadedBytes() {
        return uploadedBytes;
    }

    public synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }
}
