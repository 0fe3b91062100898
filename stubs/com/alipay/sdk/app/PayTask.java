// Stand-in for the Alipay Android SDK (not served by any registry): PayTask.payV2, called off the main
// thread, answers at once with what the cashier would return. It answers unpaid: resultStatus "6001"
// (the user cancelled), unless a test's own call set the answer for the next payV2 only:
//   Map<String, String> paid = new HashMap<>(); paid.put("resultStatus", "9000"); paid.put("memo", "");
//   paid.put("result", "{...}"); PayTask.setNextResult(paid);
// getLastOrderInfo() gives the order string of the last payV2 call. Nothing is sent anywhere.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> nextResult;
    private static String lastOrderInfo;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens nothing in the activity and ignores showPayLoading, whereas the SDK opens its cashier
     * page from that activity.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        synchronized (PayTask.class) {
            lastOrderInfo = orderInfo;
            Map<String, String> result = nextResult;
            nextResult = null;
            if (result != null) return new HashMap<String, String>(result);
        }
        Map<String, String> cancelled = new HashMap<String, String>();
        cancelled.put("resultStatus", "6001");
        cancelled.put("memo", "用户中途取消");
        cancelled.put("result", "");
        return cancelled;
    }

    /** Test hook: the answer of the next payV2 call only (keys resultStatus, memo, result). */
    public static synchronized void setNextResult(Map<String, String> result) {
        nextResult = result == null ? null : new HashMap<String, String>(result);
    }

    public static synchronized String getLastOrderInfo() {
        return lastOrderInfo;
    }
}
