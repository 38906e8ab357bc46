package im.xinda.youdu.jgapi;

/**
 * 后台任务队列接口，由平台层实现，任务可并发执行。
 */
public abstract class TaskQueue {
    /**
     * 提交一个后台任务。
     */
    public abstract void Post(AsyncTask task);
}
