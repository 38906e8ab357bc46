package im.xinda.youdu.jgapi;

/**
 * CipherHttp 传输进度回调接口。
 */
public abstract class CipherHttpCallback {
    /**
     * 传输进度。
     * @param dltotal 下载总字节数
     * @param dlnow 已下载字节数
     * @param ultotal 上传总字节数
     * @param ulnow 已上传字节数
     */
    public abstract void OnProgress(double dltotal, double dlnow, double ultotal, double ulnow);
}
