/*
 * Converts the app's plain SQLite database files into encrypted ones in place. encryptAllDatabases
 * scans the database directory on a background executor and parses buin and user numbers from each
 * .db path. It derives a key from them and calls encryptDatabase, which queues migrateDatabase on
 * a single-thread executor and waits for it. migrateDatabase exports the plain file into an
 * encrypted copy beside it with sqlcipher_export, then moves the copy over the source. A flag in
 * storage records completion so needsMigration can skip later scans.
 */
package im.xinda.youdu.utils;

import android.util.Pair;

import com.tencent.wcdb.DatabaseUtils;
import com.tencent.wcdb.database.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;

import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutor;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.utils.task.AsyncTask2;
import im.xinda.youdu.utils.task.BackgroundJob;

public class DatabaseEncryptor {

    /**
     * One thread, so migrations run one after another in submission order, never two at once.
     */
    public static TaskExecutor encryptionExecutor;

    static {
        encryptionExecutor = TaskExecutors.singleThread("encryptionTaskExecutor");
    }

    /**
     * Blocks the caller until the migration task has run. Returns false when the file is missing,
     * the migration fails, or the task yields null.
     */
    public static boolean encryptDatabase(final String dirs, final String fileName, final String targetPassword) {

        AsyncTask2<Boolean> asyncTask = new AsyncTask2<>(new BackgroundJob<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                File file = new File(dirs, fileName);
                // The encrypted copy is built beside the source with "encrypted" prefixed:
                // migrating msg.db in dirs produces dirs/encryptedmsg.db, which migrateDatabase
                // then moves over msg.db.
                return file.exists() && migrateDatabase(file.getPath(), dirs, "encrypted" + fileName, targetPassword);
            }
        });

        encryptionExecutor.post(asyncTask);

        Boolean result = asyncTask.get();
        result = result != null && result;
        LogUtils.info("encrypt database " + fileName + ", result:" + result);
        return result;
    }

    /**
     * pathDatabase is the directory holding both files, and destDatabaseName names the encrypted
     * copy inside it. Returns true only when export, version copy and detach all succeeded.
     */
    public static boolean migrateDatabase(final String pathSrcDatabase, String pathDatabase, String destDatabaseName, String encryptionKey) {
        int userVersion = 0;
        boolean encryptionResult = true;

        String pathDestDatabase = pathDatabase + "/" + destDatabaseName;

        SQLiteDatabase encryptedDb = DbManager.openDatabase(pathDatabase, destDatabaseName, encryptionKey);

        long startTime = System.currentTimeMillis();
        // Every step from attaching the plain source under an empty key to setting the version
        // sits in this try. Any failure sets encryptionResult to false, and the source file is
        // then left in place.
        try {
            if (LogUtils.debugEnabled)
                LogUtils.debug("DBMigrationModel attach " + pathSrcDatabase + " start at:" + startTime);

            // attach the unencrypted source database
            encryptedDb.execSQL(String.format("ATTACH DATABASE %s AS old KEY '';", DatabaseUtils.sqlEscapeString(pathSrcDatabase)));

            // start the transaction tocopy datafrom old db to encrypted db
            encryptedDb.beginTransaction();
            try {
                // export the data now
                DatabaseUtils.stringForQuery(encryptedDb, "SELECT sqlcipher_export('main', 'old');", null);
                // don't forget to mark transactionas successful
                encryptedDb.setTransactionSuccessful();
            } finally {
                // ended after a failed export too, or the connection keeps the attached source locked
                encryptedDb.endTransaction();
            }

            // if all done well you'll be able to get user version
            userVersion = (int) DatabaseUtils.longForQuery(encryptedDb, "PRAGMA old.user_version;", null);
            encryptedDb.execSQL("DETACH DATABASE old;");

            // The source's user_version, read above, is written to the new database so its schema
            // version carries over.
            encryptedDb.setVersion(userVersion);

        } catch (Exception e) {
            LogUtils.error("export data encounter error");
            LogUtils.error(e);
            encryptionResult = false;
        } finally {
            encryptedDb.close();
        }

        if (LogUtils.debugEnabled) {
            LogUtils.debug("DBMigrationModel detach " + pathSrcDatabase + " end at" + System.currentTimeMillis());

            LogUtils.debug("DBMigrationModel encrypt takes " + (System.currentTimeMillis() - startTime));
        }

        if (encryptionResult) {
            // On success the plain source is deleted, and the encrypted copy takes its path by
            // rename or, if rename fails, by copy.
            FileUtils.deleteFileAsync(pathSrcDatabase);
            if (!FileUtils.renameFile(pathDestDatabase, pathSrcDatabase)) FileUtils.copyFile(pathDestDatabase, pathSrcDatabase);
        }

        // Runs in every case: after a rename nothing is left at this path, and after a copy or a
        // failed export it removes the encrypted leftover.
        FileUtils.deleteFileAsync(pathDestDatabase);

        return encryptionResult;
    }

    /** A file that still starts with SQLite's plain header was left unencrypted. */
    private static boolean isPlainDatabase(File file) {
        // Reads the first 16 bytes; a shorter file or any read error counts as not plain.
        byte[] header = new byte[16];
        try (FileInputStream in = new FileInputStream(file)) {
            return in.read(header) == 16 && "SQLite format 3\0".equals(new String(header, "US-ASCII"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Walks dsnDir recursively and counts each file whose extension matches ".db" in any case,
     * passing each one to fileCallback as it is found. A directory that cannot be listed
     * contributes 0.
     */
    private static int countDatabaseFiles(File dsnDir, ResultCallback<File> fileCallback) {
        int fileCount = 0;
        File[] files = dsnDir.listFiles();
        if (files == null) {
            return fileCount;
        }
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isDirectory()) {
                fileCount += countDatabaseFiles(f, fileCallback);
            } else if (f.isFile()) {
                String extension = FileUtils.getExtension(f.getName());
                if (extension.equalsIgnoreCase(".db")) {
                    fileCount++;
                    if (fileCallback != null) fileCallback.onResult(f);
                }
            }
        }

        return fileCount;
    }

    /**
     * Returns false at once when storage already records the upgrade. Otherwise it scans the
     * database directory. If no .db file turns up, or the scan throws and leaves count at 0, it
     * records the upgrade so later calls return early.
     */
    public static boolean needsMigration() {
        if (AppModelManager.getAppModel().getDataManager().getStorage().isDbUpgraded()) {
            return false;
        }

        int count = 0;

        try {
            File dir = new File(FileUtils.youduDbDir);
            count = countDatabaseFiles(dir, null);
        } catch (Exception e) {
            LogUtils.error(e);
        }

        if (count == 0) {
            AppModelManager.getAppModel().getDataManager().getStorage().markDbUpgraded();
            return false;
        }

        return true;
    }

    /**
     * Extracts the numbers after "/buin_" and "_user_": ".../buin_12_user_34/msg.db" yields (12,
     * 34). The user text runs up to the next "/". Returns null when a marker or that slash is
     * missing, or when either part is not an int; that case is also logged.
     */
    public static Pair<Integer, Integer> parseBuinUser(String file) {
        try {
            String tagPrefix = "/buin_";
            String userPrefix = "_user_";

            int buinIndex = file.indexOf(tagPrefix);
            int userIndex = file.indexOf(userPrefix);

            if (buinIndex == -1 || userIndex == -1) return null;

            String test = file.substring(userIndex + userPrefix.length());
            int delimIndex = test.indexOf("/");

            if (delimIndex == -1) return null;

            // delimIndex counts from the start of test, so adding userIndex and the prefix length
            // turns it into an index into file.
            int fileEnd = userIndex + userPrefix.length() + delimIndex;

            String strBuin = file.substring(buinIndex + tagPrefix.length(), userIndex);
            String strUser = file.substring(userIndex + userPrefix.length(), fileEnd);

            int buin = Integer.parseInt(strBuin);
            int user = Integer.parseInt(strUser);

            return new Pair<Integer, Integer>(buin, user);
        } catch (Exception e) {
            LogUtils.error(e);
        }

        return null;
    }

    /**
     * Returns at once, while the scan and every migration run on the global executor. Paths that
     * yield no buin and user are skipped and do not affect the outcome. The upgrade is recorded
     * only if no failed file is still plain. finishCallback, if given, gets that outcome on the
     * main thread.
     */
    public static void encryptAllDatabases(final ResultCallback<Boolean> finishCallback) {
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() throws Exception {
                // encrypt all databases first
                File dir = new File(FileUtils.youduDbDir);
                // A one-element array lets the anonymous callback clear the flag, since it cannot
                // assign a local variable.
                final boolean[] allEncrypted = {true};
                int totalCount = countDatabaseFiles(dir, new ResultCallback<File>() {
                    @Override
                    public void onResult(File file) {
                        Pair<Integer, Integer> result = parseBuinUser(file.getPath());
                        if (result != null) {
                            // A database that an earlier run encrypted fails again here, and is
                            // not counted: only one still in plain form is.
                            if (!encryptDatabase(file.getParent(), file.getName(), DbManager.DbSettings.forBuinUser(result.first, result.second))
                                    && isPlainDatabase(file)) {
                                allEncrypted[0] = false;
                            }
                        }
                    }
                });

                LogUtils.info("scanDbsAndEncrypt size:" + totalCount);

                final boolean success = allEncrypted[0];
                if (success) {
                    AppModelManager.getAppModel().getDataManager().getStorage().markDbUpgraded();
                }


                if (finishCallback != null) {

                    TaskExecutors.mainThread().post(new Task() {

                        @Override
                        public void run() throws Exception {
                            finishCallback.onResult(success);
                        }
                    });
                }
            }
        });
    }
}
