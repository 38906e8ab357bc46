// Stand-in for the Umeng analytics SDK (com.umeng.analytics): page statistics go to no analytics
// service here, so each call does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void setDebugMode(boolean debug) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
