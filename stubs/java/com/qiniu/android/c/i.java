// Stand-in for the Qiniu upload SDK's UpProgressHandler (com.qiniu.android.storage, obfuscated c.i):
// a(key, percent) with the share of the file sent, 0..1.
package com.qiniu.android.c;

public interface i {
    void a(String key, double percent);
}
