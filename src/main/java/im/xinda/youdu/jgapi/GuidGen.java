package im.xinda.youdu.jgapi;

/**
 * GUID 生成接口，由平台层实现。
 */
public abstract class GuidGen {
    /**
     * 生成一个新的 GUID 字符串。
     */
    public abstract String Create();
}
