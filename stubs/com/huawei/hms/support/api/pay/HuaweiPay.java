// Stand-in for Huawei HMS SDK 2.x (not served by any registry): the HUAWEI pay API.
// pay() answers unpaid: status 30000 (cancelled by the user). A test's own call
//   HuaweiPay.setNextResult(info)      // PayResultInfo with returnCode, orderID, amount, sign ...
// makes the next pay() answer status 0 with the pay page as the status's resolution (an Intent holding
// info); the caller's startResolutionForResult starts it for result, and the pay page's answer is that
// Intent: the test returns it to the caller's onActivityResult (Robolectric: shadowOf(activity)
// .receiveResult(started, RESULT_OK, started)), where getPayResultInfoFromIntent reads info back.
// getLastRequest() gives the last PayReq handed to pay().
package com.huawei.hms.support.api.pay;

import android.content.Intent;

import com.huawei.hms.api.Api;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.pay.PayReq;

public class HuaweiPay {
    public static final Api<Void> PAY_API = new Api<Void>("HuaweiPay.PAY_API");

    static final String ACTION_PAY_PAGE = "com.huawei.hms.support.api.pay.STAND_IN_PAY_PAGE";
    static final String EXTRA_RESULT_INFO = "payResultInfo";

    private static volatile PayResultInfo nextResult;
    private static volatile PayReq lastRequest;

    /** Test hook: what the pay page answers for the next pay() only; null (the default) = cancelled. */
    public static void setNextResult(PayResultInfo info) {
        nextResult = info;
    }

    /** The last order handed to pay(), or null. */
    public static PayReq getLastRequest() {
        return lastRequest;
    }

    public static class HuaweiPayApi {
        public static PendingResult<PayResult> pay(HuaweiApiClient client, PayReq request) {
            lastRequest = request;
            PayResultInfo info = nextResult;
            nextResult = null;
            if (info == null) {
                return new PendingResult<PayResult>(new PayResult(new Status(30000, "pay cancelled")));
            }
            Intent payPage = new Intent(ACTION_PAY_PAGE);
            payPage.putExtra(EXTRA_RESULT_INFO, info);
            return new PendingResult<PayResult>(new PayResult(new Status(0, "success", payPage)));
        }

        public static PayResultInfo getPayResultInfoFromIntent(Intent data) {
            if (data == null) return null;
            return (PayResultInfo) data.getSerializableExtra(EXTRA_RESULT_INFO);
        }
    }
}
