// Stand-in for the Qiniu upload SDK's UpCancellationSignal (com.qiniu.android.storage): isCancelled()
// = whether the upload is to be cancelled.
package com.qiniu.android.storage;

public interface UpCancellationSignal {
    boolean isCancelled();
}
