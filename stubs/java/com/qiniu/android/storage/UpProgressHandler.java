// Stand-in for the Qiniu upload SDK's UpProgressHandler (com.qiniu.android.storage):
// progress(key, percent) with the share of the file sent, 0..1.
package com.qiniu.android.storage;

public interface UpProgressHandler {
    void progress(String key, double percent);
}
