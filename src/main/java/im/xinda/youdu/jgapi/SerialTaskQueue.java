package im.xinda.youdu.jgapi;

/**
 * 串行任务队列接口，由平台层实现，任务按提交顺序逐个执行。
 */
public abstract class SerialTaskQueue {
    /**
     * 提交一个任务到串行队列。
     */
    public abstract void Post(AsyncTask task);
}
