// Stand-in for the Tencent X5/TBS SDK (com.tencent.smtt.sdk): a one-value callback.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
