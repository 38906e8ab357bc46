// Stand-in for the Qiniu upload SDK's UpCompletionHandler (com.qiniu.android.storage):
// complete(key, response info, response JSON) when an upload ends.
package com.qiniu.android.storage;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject response);
}
