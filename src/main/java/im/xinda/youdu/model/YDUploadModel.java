package im.xinda.youdu.model;

import android.util.Pair;

/**
 * Subclasses choose one upload back end and report it through getApiType.
 */
public abstract class YDUploadModel {
    public enum UPLOAD_API_TYPE {
        QINIU,  //七牛模式
        YOUDU   //原始模式
    }

    //获取API业务类型
    public abstract UPLOAD_API_TYPE getApiType();

    //上传文件
    public abstract void uploadFile(String filePath, String key,  String uploadToken, com.qiniu.android.storage.UpCompletionHandler completionHandler, com.qiniu.android.storage.UploadOptions options);

    /**
     * 检查上传地址和fileId
     * @param fileUrl 文件路径
     */
    public abstract Pair<Boolean, Pair<String,String>> checkUploadFile(String fileUrl);

    //判断是否允许上传
    public abstract boolean isUploadAllowed(String fileType, long fileSize, String sessionId, String uploadKey);

    /**
     * 根据不同上传方式获得上传的url及fileId
     *
     * @param ext 文件的后缀名
     * @return pair<url,fileId>
     */
    public abstract Pair<String, String> getUploadUrls(String ext);

    protected YDUploadModel() {
    }

}
