// Stand-in for Huawei's HMSAgent (com.huawei.android.hms.agent): the result of a push-token request.
package com.huawei.android.hms.agent.push.handler;

import com.huawei.hms.support.api.push.TokenResult;

public interface GetTokenHandler {
    void onResult(int rst, TokenResult result);
}
