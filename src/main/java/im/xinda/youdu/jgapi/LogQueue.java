package im.xinda.youdu.jgapi;

/**
 * 日志输出接口，由平台层实现，SDK 通过它写日志。
 */
public abstract class LogQueue {
    /**
     * 写一条日志。
     * @param level 日志级别，负数为更严重的级别
     * @param msg 日志内容
     */
    public abstract void Put(int level, String msg);
}
