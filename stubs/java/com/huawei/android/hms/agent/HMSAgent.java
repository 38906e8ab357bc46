// Stand-in for Huawei's HMSAgent (com.huawei.android.hms.agent). HMS Core (the Huawei mobile services
// app) is not on this machine, so connecting reports that HMS is unavailable and a token request gets
// no token.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public final class HMSAgent {
    /** The result code for "HMS Core is not installed or can't be used". */
    public static final int HMS_UNAVAILABLE = -1005;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private HMSAgent() {
    }

    public static boolean init(Application app) {
        return app != null;
    }

    public static void connect(Activity activity, final ConnectHandler handler) {
        if (handler != null) {
            MAIN.post(() -> handler.onConnect(HMS_UNAVAILABLE));
        }
    }

    public static final class Push {
        private Push() {
        }

        public static void getToken(final GetTokenHandler handler) {
            if (handler != null) {
                MAIN.post(() -> handler.onResult(HMS_UNAVAILABLE, null));
            }
        }
    }
}
