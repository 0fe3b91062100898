// Stand-in for Huawei HMS SDK 2.x (not served by any registry): the answer of HuaweiPay.pay. Status 0
// carries the pay page as its resolution; other codes are failures (30000 = cancelled).
package com.huawei.hms.support.api.pay;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public class PayResult extends Result {
    public PayResult(Status status) {
        super(status);
    }
}
