// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk): a push message.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
}
