// Stand-in for the Qiniu upload SDK's UpCompletionHandler (com.qiniu.android.storage, obfuscated c.h):
// a(key, response info, response JSON) when an upload ends.
package com.qiniu.android.c;

import org.json.JSONObject;

public interface h {
    void a(String key, com.qiniu.android.http.g info, JSONObject response);
}
