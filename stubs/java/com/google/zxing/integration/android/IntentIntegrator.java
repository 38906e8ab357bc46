// Stand-in for zxing-android-embedded's IntentIntegrator (com.google.zxing.integration.android): the
// scan builder (addExtra, setOrientationLocked, setCaptureActivity, initiateScan, which starts the capture
// activity for a result with REQUEST_CODE), the request code of a scan and the reading of its result Intent.
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class IntentIntegrator {
    public static final int REQUEST_CODE = 0x0000c0de;
    public static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    public static final String SCAN_RESULT = "SCAN_RESULT";
    public static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";
    public static final String ORIENTATION_LOCKED = "SCAN_ORIENTATION_LOCKED";

    private final Activity activity;
    private final Map<String, Object> extras = new HashMap<>();
    private Class<?> captureActivity;

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    public IntentIntegrator addExtra(String name, Object value) {
        extras.put(name, value);
        return this;
    }

    public IntentIntegrator setOrientationLocked(boolean orientationLocked) {
        extras.put(IntentIntegrator.ORIENTATION_LOCKED, orientationLocked);
        return this;
    }

    public IntentIntegrator setCaptureActivity(Class<?> captureActivity) {
        this.captureActivity = captureActivity;
        return this;
    }

    public void initiateScan() {
        if (captureActivity == null) {
            throw new IllegalStateException("no capture activity set");
        }
        Intent intent = new Intent(activity, captureActivity);
        intent.setAction(IntentIntegrator.SCAN_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> e : extras.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Integer) bundle.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Long) bundle.putLong(e.getKey(), (Long) v);
            else if (v instanceof Boolean) bundle.putBoolean(e.getKey(), (Boolean) v);
            else if (v instanceof Double) bundle.putDouble(e.getKey(), (Double) v);
            else if (v instanceof Float) bundle.putFloat(e.getKey(), (Float) v);
            else if (v instanceof Bundle) bundle.putBundle(e.getKey(), (Bundle) v);
            else if (v instanceof Serializable) bundle.putSerializable(e.getKey(), (Serializable) v);
            else bundle.putString(e.getKey(), String.valueOf(v));
        }
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, IntentIntegrator.REQUEST_CODE);
    }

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
