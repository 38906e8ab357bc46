// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk): the result of a push command (e.g. register).
package com.xiaomi.mipush.sdk;

public class MiPushCommandMessage {
}
