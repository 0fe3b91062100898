// Stand-in for Huawei HMS SDK 2.x (not served by any registry): receives the answer of a PendingResult.
package com.huawei.hms.support.api.client;

public interface ResultCallback<R> {
    void onResult(R result);
}
