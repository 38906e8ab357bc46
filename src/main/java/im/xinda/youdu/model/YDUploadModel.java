/*
 * Abstract contract for file transfer that lets callers choose between a Qiniu-backed path and a
 * native path through UPLOAD_API_TYPE. Subclasses upload a file, check and record it by fileId,
 * and resolve a download URL paired with its encryption key. The class holds no state of its own.
 */
package im.xinda.youdu.model;

import android.util.Pair;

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
     * @param fileId 文件id
     */
    public abstract Pair<Boolean, Pair<String,String>> checkUploadFile(String fileId);

    //记录已上传的文件
    public abstract boolean recordUpload(String fileId, long fileSize, String fileName, String encryptKey);

    /**
     * 根据fileId获得下载的url及加密key
     *
     * @param fileId 文件id
     * @return pair<url,enKey>
     */
    public abstract Pair<String, String> getDownloadUrl(String fileId);

    /**
     * Protected, so only subclasses construct it.
     */
    protected YDUploadModel() {
    }

}
