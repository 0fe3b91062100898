// Stand-in for Huawei HMS SDK 2.x (not served by any registry): the answer of HuaweiPush.getToken.
package com.huawei.hms.support.api.push;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public class TokenResult extends Result {
    public TokenResult(Status status) {
        super(status);
    }
}
