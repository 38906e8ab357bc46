/*
 * Catches uncaught exceptions for the whole process. init installs the singleton as the default
 * handler and keeps the previous one in defaultHandler. On a crash, handleException logs the
 * throwable, formats the stack traces of it and its causes, and hands saveLog to a background
 * task, which it waits on. uncaughtException then sleeps three seconds and kills the process.
 */
package im.xinda.youdu.utils;

import android.content.Context;
import android.util.Log;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.model.RequestModel;
import im.xinda.youdu.utils.task.AsyncTask2;
import im.xinda.youdu.utils.task.BackgroundJob;
import im.xinda.youdu.utils.task.BackgroundTaskManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;

    private Properties properties = new Properties();

    // 保证只有一个CrashHandler实例
    private static CrashHandler instance;

    private Context context;

    // 保证只有一个CrashHandler实例
    private CrashHandler() {
    }

    // 获取CrashHandler实例 ,单例模式
    public static CrashHandler getInstance() {
        // Created on the first call; later calls return the same object.
        if (instance == null)
            instance = new CrashHandler();
        return instance;
    }

    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context) {
        this.context = context;
        // The current default is read before this object replaces it, so defaultHandler holds the
        // earlier handler and not this one.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }


    /**
     * 当程序中有未被捕获的异常，系统将会自动调用uncaughtException方法
     * thread为出现未捕获异常的线程，ex为未捕获的异常，有了这个ex，我们就可以得到异常信息。
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (!handleException(ex) && defaultHandler != null) {

            defaultHandler.uncaughtException(thread, ex);

        } else {
            try {
                Thread.sleep(3000); // 让程序继续运行3秒再退出
            } catch (InterruptedException e) {
                Log.e("CrashHandler", "Error : ", e);
            }
            // The process is killed after the sleep; System.exit with status 10 comes after it as
            // a second way to end the process.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    public boolean handleException(final Throwable ex) {
        if (ex != null) {
            LogUtils.error(ex);

            final String info = formatStackTrace(ex);
            AsyncTask2<Void> run = new AsyncTask2(new BackgroundJob<Void>() {
                @Override
                public Void call() throws Exception {
                    return saveInBackground();
                }

                public Void saveInBackground() {
                    saveLog(info, LogUtils.getLogFilePath());
                    return null;
                }
            });
            BackgroundTaskManager.submitTask(run);
            // run.get() is waited on here, before uncaughtException goes on to the sleep and the
            // kill.
            run.get();

        }
        return true;
    }

    /**
     * The crash text and log file path are sent as a crash report only when LogUtils.debugEnabled
     * is off; otherwise nothing is sent.
     */
    public static void saveLog(final String info, String filePath) {
        if (!LogUtils.debugEnabled)
            RequestModel.create().submitCrashReport(info, filePath);
    }


    /**
     * Prints ex's trace, then the trace of each cause down the chain, into one string. An
     * exception caused by an IOException that was itself caused by an EOFException gives three
     * traces in that order.
     */
    private String formatStackTrace(Throwable ex) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);

        Throwable causedByThrowable = ex;
        causedByThrowable.printStackTrace(printWriter);
        Throwable tmpThrowable;
        while ((tmpThrowable = causedByThrowable.getCause()) != null) {
            causedByThrowable = tmpThrowable;
            causedByThrowable.printStackTrace(printWriter);
        }
        String result = writer.toString();
        printWriter.close();
        return result;
    }
}
