package im.xinda.youdu.jgapi;

/**
 * 主线程消息循环接口，由平台层实现。
 */
public abstract class MainLoop {
    /**
     * 在主线程执行任务。
     */
    public abstract void Post(AsyncTask task);

    /**
     * 延迟指定毫秒后在主线程执行任务。
     */
    public abstract void PostDelayed(AsyncTask task, int msecs);
}
