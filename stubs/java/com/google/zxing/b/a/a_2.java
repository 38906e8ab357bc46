// Stand-in for the app's fork of zxing-android-embedded's IntentIntegrator builder (obfuscated
// com.google.zxing.b.a.a_2): a(name, value) = addExtra, a(boolean) = setOrientationLocked,
// a(Class) = setCaptureActivity, c() = initiateScan (starts the capture activity for a result with
// IntentIntegrator.REQUEST_CODE).
package com.google.zxing.b.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private final Activity activity;
    private final Map<String, Object> extras = new HashMap<>();
    private Class<?> captureActivity;

    public a_2(Activity activity) {
        this.activity = activity;
    }

    public a_2 a(String name, Object value) {
        extras.put(name, value);
        return this;
    }

    public a_2 a(boolean orientationLocked) {
        extras.put(IntentIntegrator.ORIENTATION_LOCKED, orientationLocked);
        return this;
    }

    public a_2 a(Class<?> captureActivity) {
        this.captureActivity = captureActivity;
        return this;
    }

    public void c() {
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
}
