// Stand-in for the Tencent X5/TBS SDK (com.tencent.smtt.sdk). The X5 core is a runtime the vendor
// downloads to ARM devices; none can be had here. So initialisation reports that no X5 core is in use
// (onViewInitFinished(false)), the file reader cannot open a file (openFileReader answers 3, "cannot
// open", and calls the callback never), and the reader's support list is the set of document types
// that reader handles, checked against the extension asked for.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class QbSdk {
    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    private static final Set<String> READER_TYPES = new HashSet<>(Arrays.asList(
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "epub"));

    public static void initX5Environment(Context context, final PreInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCoreInitFinished();
                callback.onViewInitFinished(false);
            }
        });
    }

    public static boolean isSuportOpenFile(String ext, int mode) {
        return ext != null && READER_TYPES.contains(ext.toLowerCase(Locale.ROOT));
    }

    public static int openFileReader(Context context, String filePath, HashMap<String, String> params, ValueCallback<String> callback) {
        return 3;
    }
}
