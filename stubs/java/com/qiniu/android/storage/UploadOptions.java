// Stand-in for the Qiniu upload SDK's UploadOptions (com.qiniu.android.storage): extra
// form parameters ("x:" names), the file's MIME type, whether to send a CRC, a progress handler and a
// cancellation signal.
package com.qiniu.android.storage;

import java.util.HashMap;
import java.util.Map;

public final class UploadOptions {
    final Map<String, String> params;
    final String mimeType;
    final boolean checkCrc;
    final UpProgressHandler progressHandler;
    final UpCancellationSignal cancellationSignal;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc, UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
        this.params = params != null ? params : new HashMap<String, String>();
        this.mimeType = mimeType != null && !mimeType.isEmpty() ? mimeType : "application/octet-stream";
        this.checkCrc = checkCrc;
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
