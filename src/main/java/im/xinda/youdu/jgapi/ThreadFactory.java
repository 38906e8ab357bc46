package im.xinda.youdu.jgapi;

/**
 * 线程创建接口，由平台层实现。
 */
public abstract class ThreadFactory {
    /**
     * 启动一个新线程执行任务。
     */
    public abstract void StartThread(AsyncTask task);
}
