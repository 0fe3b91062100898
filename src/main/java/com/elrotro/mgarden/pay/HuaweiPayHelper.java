/*
 * Wraps an HMS HuaweiApiClient so a BaseActivity can take in-app payments. The constructor builds
 * the client and loads the RSA public key used to check signed results. ensureConnected connects
 * on demand, and the client reports back through onConnected, onConnectionFailed and
 * onConnectionSuspended. pay() sends a PayReq only while connected; a status of 0 opens the
 * payment screen under request code 4001, and a user-fixable connection error opens a resolution
 * screen under 5001. Both screens answer through onActivityResult, which the host activity must
 * forward here, while connectedCallback and failedCallback tell callers how the connection ended.
 */
package com.elrotro.mgarden.pay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.pay.PayReq;
import com.huawei.hms.support.api.pay.HuaweiPay;
import com.huawei.hms.support.api.pay.PayResult;
import com.huawei.hms.support.api.pay.PayResultInfo;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.ui.base.BaseActivity;
import com.elrotro.mgarden.ui.web.WebViewActivity;
import com.elrotro.mgarden.utils.SignVerifier;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.elrotro.mgarden.utils.DeviceInfo;
import com.elrotro.mgarden.utils.NetworkUtils;
import com.elrotro.mgarden.utils.ToastUtils;
import com.elrotro.mgarden.utils.classcache.ActionReporter;
import com.elrotro.mgarden.video.ClassObservable;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as both connection listeners on its own client, so every connection event from
 * the client arrives in this object.
 */
public class HuaweiPayHelper implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener {
    /**
     * Static and bound to the main looper, so toasts posted from any callback are shown on the UI
     * thread, shared by all instances.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());
    HuaweiApiClient apiClient;
    BaseActivity activity;
    /**
     * Set true while the resolution screen is open and cleared when its 5001 result returns.
     */
    boolean resolving = false;
    /**
     * Latched true on a failure that cannot be resolved and never reset here, so a failedCallback
     * registered later still fires at once.
     */
    boolean connectionFailed;
    /**
     * Run from onConnected and also from ensureConnected when already connected, so it can run
     * more than once per connection.
     */
    Runnable connectedCallback;
    Runnable failedCallback;

    public HuaweiPayHelper(BaseActivity activity) {
        this.activity = activity;
        // The client gets the application context, and the activity is kept only for launching the
        // payment and resolution screens.
        apiClient = new HuaweiApiClient.Builder(activity.getApplicationContext())
                .addApi(HuaweiPay.PAY_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        try {
            // Takes the key from the app's manifest meta-data and falls back to the built-in
            // default string when that entry is absent; on NameNotFoundException the error is only
            // logged and rsaPublicKey keeps its earlier value.
            rsaPublicKey = MGardenApplication.instance.getPackageManager().getApplicationInfo(MGardenApplication.instance.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("HUA_WEI_PAY_RSA_KEY_PUBLIC", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgff35+B3T+LxwPbHCMWSQBUYnEv0uycMurbcRtc085AaSbSxiCVAsAzaOPJeydTd5FUaV3hgzVAF0Yf6wQrZ0ZotlteExoXDRrrgJkmrKSGz8dn0hlqTbwKRg4bqZVUOkuIh1Qrxxbi2uUQaTijgsbARjDNt7wVt/cXYmrjvrtTLymjH+p9pET0w95etroQhfN23kb3AhjM/5LACcUZY+Dfvf4mpFD0hu4Q0ojjaoK2dviM5fSif+CWN7alArA7jcub3a//eTUEs5eKLlNNz4gWG8h2IrSnkvwAwnsKDjDzNc5sqsYWABOR8X/arf3hQ9s93+j+QvyMjVhkJ6GhzzwIDAQAB");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so every instance overwrites the same field, and onActivityResult reads it when
     * verifying a payment.
     */
    static String rsaPublicKey;

    /**
     * Repeated calls are harmless: a connected client runs connectedCallback at once, and a new
     * connect starts only when none is in progress, with the outcome arriving later in onConnected
     * or onConnectionFailed.
     */
    public void ensureConnected() {
        if (apiClient.isConnected()) {
            if (connectedCallback != null) {
                connectedCallback.run();
            }
            return;
        }

        if (!apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    /**
     * Handles only request codes 4001 and 5001 and ignores any others.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4001：支付界面返回
        if (4001 == requestCode) {
            if (resultCode == activity.RESULT_OK) {
                String message = "Payment failed";
                PayResultInfo payResultInfo = HuaweiPay.HuaweiPayApi.getPayResultInfoFromIntent(data);
                // A null result leaves message at its initial value, so that text is what the
                // toast shows.
                if (payResultInfo != null) {
                    Map<String, Object>params = new HashMap<>();
                    params.put("returnCode", payResultInfo.getReturnCode());
                    // Only a zero return code carries a signature: the map holds the fields
                    // SignVerifier.buildContent joins into the signed string, so adding, removing
                    // or renaming a key changes what gets checked against getSign.
                    if (payResultInfo.getReturnCode() == 0) {
                        // 成功状态，必须验签
                        params.put("returnCode", payResultInfo.getReturnCode());
                        params.put("userName", payResultInfo.getUserName());
                        params.put("orderID", payResultInfo.getOrderID());
                        params.put("amount", payResultInfo.getAmount());
                        params.put("errMsg", payResultInfo.getErrMsg());
                        params.put("time", payResultInfo.getTime());
                        params.put("requestId", payResultInfo.getRequestId());

                        String signData = SignVerifier.buildContent(params);
                        boolean verifyResult = SignVerifier.verify(signData, payResultInfo.getSign(), rsaPublicKey);
                        // A verified payment reports actionType3, notifies observers and logs the
                        // analytics event with the goods ID saved under SP_CURRENT_PAY_GOODS_ID,
                        // or an empty string if none was saved.
                        if (verifyResult) {
                            ActionReporter.reportAction(ActionReporter.actionType3 + "");

                            ClassObservable.getInstance().notifyObservers();
                            Map<String, String> eventValue= new HashMap<>();
                            eventValue.put("goodsID", PreferencesUtils.getStringOrDefault(MGardenApplication.instance,"SP_CURRENT_PAY_GOODS_ID",""));
                            eventValue.put("type","huaweiPay");
                            eventValue.put("channel", DeviceInfo.getUmengChannel(MGardenApplication.instance));
                            //在支付页面返回处统计支付成功的事件
                            MobclickAgent.onEvent(activity, "kernel_pay_event", eventValue);

                            message = "\u652f\u4ed8\u6210\u529f";
                            if (activity instanceof WebViewActivity) {
                                ((WebViewActivity) activity).handlePayReturn();
                            }
                        } else {
                            // A failed check still refreshes observers and the web page but sends
                            // no action report or analytics event.
                            message = "\u652f\u4ed8\u6210\u529f, \u4f46\u662f\u9a8c\u7b7e\u5931\u8d25, \u5ba2\u6237\u7aef\u670d\u52a1\u5668\u6838\u5b9e\u8be5\u8bf7\u6c42";
                            if (activity instanceof WebViewActivity) {
                                ((WebViewActivity) activity).handlePayReturn();
                            }
                            ClassObservable.getInstance().notifyObservers();
                        }
                    } else {
                        if(30000 == payResultInfo.getReturnCode()){
                            message = "\u53d6\u6d88\u652f\u4ed8";
                        }else {
                            // The message includes the return code; when offline it is only the
                            // bare code.
                            message = NetworkUtils.isNetworkConnected(MGardenApplication.instance) ? ("\u652f\u4ed8\u5931\u8d25\uff0c\u9519\u8bef\u7801\uff1a" + payResultInfo.getReturnCode()) : (payResultInfo.getReturnCode() + "");
                        }
                    }
                }

                ToastUtils.showToast(message);
            } else {
                // Any result other than RESULT_OK gets this fixed toast without reading data.
                ToastUtils.showToast("\u652f\u4ed8\u5931\u8d25");
            }
        } else if (requestCode == 5001) {
            // 5001：华为服务连接错误处理返回
            resolving = false;
            if (resultCode == Activity.RESULT_OK) {

                int result = data.getIntExtra("intent.extra.RESULT", 0);
                // A result of 0 retries the connection, while 13 and 8 show a toast and run
                // failedCallback. Any other value, or a result code other than RESULT_OK, runs
                // neither callback.
                if (result == 0) {
                    ensureConnected();
                } else if (13 == result) {
                    ToastUtils.showToast("\u53d6\u6d88\u64cd\u4f5c");
                    if (failedCallback != null) {
                        failedCallback.run();
                    }
                } else if (8 == result) {
                    ToastUtils.showToast("\u5185\u90e8\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u72b6\u6001\u540e\u91cd\u65b0\u64cd\u4f5c\uff01");
                    if (failedCallback != null) {
                        failedCallback.run();
                    }
                }
            }
        }
    }

    /**
     * The client must be connected first; otherwise the request is dropped, a connect is started
     * and a toast is shown, so the caller has to call pay again once connected.
     */
    public void pay(PayReq request) {
        if (apiClient.isConnected()) {
            PendingResult<PayResult> payResult = HuaweiPay.HuaweiPayApi.pay(apiClient, request);
            // Delivered on the main looper. Status 0 only opens the payment screen; the real
            // outcome comes back through onActivityResult under 4001.
            payResult.setResultCallback(Looper.getMainLooper(), new ResultCallback<PayResult>() {
                @Override
                public void onResult(PayResult result) {
                    final Status status = result.getStatus();
                    int statusCode = status.getStatusCode();
                    if (0 == statusCode) {
                        try {
                            // If launching fails the error is only logged, with no toast or
                            // report.
                            status.startResolutionForResult(activity, 4001);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    } else if (-1 == statusCode) {
                        // Every status apart from 0 and 30000 reports actionType7 and differs only
                        // in its toast text; 30000 reports actionType6, and the final else shows
                        // the raw code.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ActionReporter.reportAction(ActionReporter.actionType7 + "");
                                ToastUtils.showToast("\u652f\u4ed8\u5931\u8d25");
                            }
                        });
                    } else if (30000 == statusCode) {
                        /**
                         * 取消支付
                         */
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ActionReporter.reportAction(ActionReporter.actionType6 + "");
                                ToastUtils.showToast("\u652f\u4ed8\u53d6\u6d88");
                            }
                        });
                    } else if (30002 == statusCode) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ActionReporter.reportAction(ActionReporter.actionType7 + "");
                                ToastUtils.showToast("\u652f\u4ed8\u8d85\u65f6");
                            }
                        });
                    } else if (30099 == statusCode) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ActionReporter.reportAction(ActionReporter.actionType7 + "");
                                ToastUtils.showToast("\u652f\u4ed8\u9519\u8bef");
                            }
                        });
                    } else if (30001 == statusCode) {
                        /**
                         * 参数错误
                         */
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ActionReporter.reportAction(ActionReporter.actionType7 + "");
                                ToastUtils.showToast("\u652f\u4ed8\u53c2\u6570\u9519\u8bef");
                            }
                        });
                    } else if (30005 == statusCode) {
                        /**
                         * 无网络
                         */
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ActionReporter.reportAction(ActionReporter.actionType7 + "");
                                ToastUtils.showToast("\u7f51\u7edc\u9519\u8bef");
                            }
                        });
                    } else if (30006 == statusCode) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ActionReporter.reportAction(ActionReporter.actionType7 + "");
                                ToastUtils.showToast("\u652f\u4ed8\u5931\u8d25\uff0c\u672a\u77e5\u9519\u8bef");
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ActionReporter.reportAction(ActionReporter.actionType7 + "");
                                ToastUtils.showToast(statusCode + "");
                            }
                        });
                    }
                }
            });
        } else {
            ensureConnected();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast("\u534e\u4e3a\u670d\u52a1\u8fd8\u672a\u8fde\u63a5\u6210\u529f");
                }
            });
        }
    }

    /**
     * Registering the callback also starts a connection, and if the client is already connected
     * the callback runs right away.
     */
    public void setConnectedCallback(Runnable callback) {
        this.connectedCallback = callback;
        ensureConnected();
    }

    public void disconnect() {
        // Only a connected or connecting client is disconnected, so calling this twice does no
        // harm.
        if (apiClient.isConnected() || apiClient.isConnecting()) {
            apiClient.disconnect();
        }
    }

    public void setFailedCallback(Runnable failedCallback) {
        this.failedCallback = failedCallback;
        // Makes late registration work: a failure that already happened runs the new callback at
        // once.
        if (connectionFailed && this.failedCallback != null) {
            this.failedCallback.run();
        }
    }

    @Override
    public void onConnected() {
        if (connectedCallback != null) {
            connectedCallback.run();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        final HuaweiApiAvailability availability = HuaweiApiAvailability.getInstance();
        // A user-fixable error opens the HMS resolution screen with request code 5001;
        // failedCallback waits for that screen's result in onActivityResult.
        if (availability.isUserResolvableError(result.getErrorCode())) {
            resolving = true;
            availability.resolveError(activity,
                    result.getErrorCode(), 5001);
        }
        else {
            // Runs failedCallback synchronously before the toast, which is posted to the main
            // thread.
            connectionFailed = true;
            if (failedCallback != null) {
                failedCallback.run();
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast("\u8fde\u63a5\u534e\u4e3a\u670d\u52a1\u5931\u8d25\uff01\uff01 ");
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Causes 1, 2 and 3 all trigger a reconnect through ensureConnected; any other cause is
        // ignored.
        switch (cause) {
            case 1:
                ensureConnected();
                break;
            case 2:
                ensureConnected();
                break;
            case 3:
                ensureConnected();
                break;
        }
    }

}
