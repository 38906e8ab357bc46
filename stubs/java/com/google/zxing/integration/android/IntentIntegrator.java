// Stand-in for zxing-android-embedded's IntentIntegrator (com.google.zxing.integration.android): the
// request code of a scan and the reading of its result Intent. (The app starts scans through the fork's
// builder com.google.zxing.b.a.a_2.)
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;

public class IntentIntegrator {
    public static final int REQUEST_CODE = 0x0000c0de;
    public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    public static final String SCAN_RESULT = "SCAN_RESULT";
    public static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
    public static final String ORIENTATION_LOCKED = "SCAN_ORIENTATION_LOCKED";

    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new IntentResult(intent.getStringExtra(SCAN_RESULT), intent.getStringExtra(SCAN_RESULT_FORMAT));
        }
        return new IntentResult(null, null);
    }
}
