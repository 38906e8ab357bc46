// Stand-in for the Qiniu upload SDK's UpCancellationSignal (com.qiniu.android.storage; the obfuscated
// name is not written in the app, g is this stand-in's): a() = whether the upload is to be cancelled.
package com.qiniu.android.c;

public interface g {
    boolean a();
}
