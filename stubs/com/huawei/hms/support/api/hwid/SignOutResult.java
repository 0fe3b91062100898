// Stand-in for Huawei HMS SDK 2.x (not served by any registry): the answer of a HUAWEI ID sign-out.
package com.huawei.hms.support.api.hwid;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public class SignOutResult extends Result {
    public SignOutResult(Status status) {
        super(status);
    }
}
