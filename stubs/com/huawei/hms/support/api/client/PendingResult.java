// Stand-in for Huawei HMS SDK 2.x (not served by any registry): an HMS answer still to be delivered.
// The callback is posted to the main Looper (or the Looper given), as the SDK answers asynchronously.
package com.huawei.hms.support.api.client;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        setResultCallback(Looper.getMainLooper(), callback);
    }

    public void setResultCallback(Looper looper, final ResultCallback<R> callback) {
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
