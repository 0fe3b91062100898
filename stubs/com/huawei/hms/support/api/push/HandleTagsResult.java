// Stand-in for Huawei HMS SDK 2.x (not served by any registry): the answer of HuaweiPush.setTags.
package com.huawei.hms.support.api.push;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public class HandleTagsResult extends Result {
    public HandleTagsResult(Status status) {
        super(status);
    }
}
