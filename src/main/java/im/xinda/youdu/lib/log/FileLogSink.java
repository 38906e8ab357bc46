/*
 * Appends formatted log lines to one file per day in a directory on external storage, and deletes
 * files there that are older than three days. Formatting runs on the caller's thread. The cleanup
 * and all file work are posted to one single-thread executor, so they run one at a time in posting
 * order, and the cleanup queued by the constructor runs before any write. The current file name is
 * kept between writes and compared with today's name on each write, so a new file is opened when
 * the day changes.
 */
package im.xinda.youdu.lib.log;

import android.text.format.Time;

import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutor;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogSink implements LogSink {

    private final LogFormatter formatter;
    private final String directory;
    /**
     * A single worker thread named "Logger". logFile and logFileName are changed only by tasks
     * running on this thread.
     */
    private final TaskExecutor logExecutor = TaskExecutors.singleThread("Logger");

    /**
     * Both stay null until the first write task opens a file.
     */
    private File logFile = null;
    private String logFileName = null;

    public FileLogSink(LogFormatter formatter, String directory) {
        this.formatter = formatter;
        this.directory = directory;
        // This only queues the cleanup, so the constructor returns before any file is touched.
        cleanOldLogs();
    }

    private String todayFileName() {
        Time t = new Time();
        t.setToNow();
        // 格式: yyyy-MM-dd.log --- 每天一个日志文件
        return t.format("%Y-%m-%d") + ".log";
    }

    public String getLogFilePath() {
        String dir = FileUtils.joinPath(FileUtils.getExternalStoragePath(), directory);
        // logFileName is set by openLogFile, so this path names today's file only after a write
        // has opened it.
        return FileUtils.joinPath(dir, logFileName);
    }

    private void openLogFile() throws IOException {
        // The name is set first because getLogFilePath builds the path from it.
        logFileName = todayFileName();
        String path = getLogFilePath();
        //  创建文件
        logFile = new File(path);
        // An empty file is created when none exists; an existing file for the same day is reused
        // and appended to.
        if (!logFile.exists()) {
            logFile.createNewFile();
        }
    }

    /**
     * 清除3天前日志
     */
    private void cleanOldLogs() {
        logExecutor.post(new Task() {
            @Override
            public void run() throws Exception {
                String path = FileUtils.joinPath(FileUtils.getExternalStoragePath(), directory);
                File logsDir = new File(path);

                if (logsDir.exists()) {
                    long now = System.currentTimeMillis();

                    // listFiles returns null when the path cannot be listed as a directory, hence
                    // the check.
                    File[] files = logsDir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            long day = (now - f.lastModified()); //  3天前

                            // The limit is 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. Any file in
                            // the directory older than that by last-modified time is deleted,
                            // whatever its name.
                            if (day > 3 * 24 * 60 * 60 * 1000) {
                                f.delete();
                            }
                        }
                    }

                }
            }
        });
    }

    @Override
    public void write(long time, int callerLineNumber, String callerFileName, LogLevel level, final String message) {
        final String formatted = this.formatter.format(time, callerLineNumber, callerFileName, level, message);

        // Null or empty formatter output is dropped without queueing a task.
        if (formatted != null && formatted.length() > 0) {
            logExecutor.post(new Task() {
                @Override
                public void run() throws Exception {
                    try {
                        // 外部存储可写
                        if (FileUtils.isExternalStorageWritable()) {
                            // If the directory cannot be created, the line is dropped.
                            if (!FileUtils.createSdCardDir(directory)) {
                                return;
                            }

                            if (logFile == null) {
                                openLogFile();
                            } else {
                                /**
                                 * 检查文件名称是否匹配(每天单独一个日志记录)
                                 * 如果文件为空, 或者文件名跟当前记录日期不匹配
                                 * 则把文件重新打开(每天创建一个日志文件)
                                 */
                                String expectName = todayFileName();
                                if (!StringUtils.equalsIgnoreCase(expectName, logFileName)) {
                                    openLogFile();
                                }
                            }

                            if (logFile == null) {
                                return;
                            }

                            BufferedWriter writer = null;
                            try {
                                // The file is opened in append mode and closed after every line,
                                // so no handle stays open between writes.
                                FileWriter fw = new FileWriter(logFile, true);
                                writer = new BufferedWriter(fw);
                                writer.write(formatted + "\n");
                                writer.flush();
                            } finally {
                                if (writer != null) {
                                    writer.close();
                                }
                            }

                        }

                    } catch (Exception e) {
                        // Failures are printed and swallowed, so only this line is lost.
                        e.printStackTrace();
                    }
                }
            });
        }

    }
}
