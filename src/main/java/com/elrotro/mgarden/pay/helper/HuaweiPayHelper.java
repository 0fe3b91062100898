/*
 * Wraps an HMS HuaweiApiClient connection and the Huawei pay flow for one BaseActivity.
 * Construction builds the client and loads the RSA public key from manifest metadata;
 * setOnConnectedAction stores a callback and starts connecting, and onConnected runs it once HMS
 * is ready. pay sends a PayReq, and a zero status launches the payment screen under request code
 * 4001, while a resolvable connection error launches an HMS resolution screen under 5001. The
 * owning activity must forward onActivityResult here, where a 4001 result has its signature
 * checked and pay observers notified, and must call release when done.
 */
package com.elrotro.mgarden.pay.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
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
import com.elrotro.mgarden.dataupdate.PayStatusObservable;
import com.elrotro.mgarden.ui.base.BaseActivity;
import com.elrotro.mgarden.ui.game.GameActivity;
import com.elrotro.mgarden.utils.DeviceInfo;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.elrotro.mgarden.utils.SignUtils;
import com.elrotro.mgarden.utils.ToastUtils;
import com.elrotro.mgarden.utils.stat.EventLogger;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class HuaweiPayHelper implements HuaweiApiClient.ConnectionCallbacks
        , HuaweiApiClient.OnConnectionFailedListener {
    /**
     * Lets toasts run on the main thread whatever thread the HMS callback arrived on.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());
    BaseActivity activity;
    HuaweiApiClient apiClient;
    /**
     * Static, so each construction overwrites it and the latest value is used by every instance
     * when verifying results.
     */
    static String rsaPublicKey;
    /**
     * Set while the HMS resolution screen is open and cleared when its 5001 result comes back.
     */
    boolean resolvingError = false;
    /**
     * Runs on each successful connect, and again whenever connect() finds the client already
     * connected.
     */
    Runnable onConnectedAction;
    Runnable failureAction;
    /**
     * Set to true by a non-resolvable connection failure so that a failureAction assigned later
     * still fires.
     */
    boolean connectionFailed;

    public HuaweiPayHelper(BaseActivity activity) {
        this.activity = activity;
        apiClient = new HuaweiApiClient.Builder(activity.getApplicationContext())
                .addApi(HuaweiPay.PAY_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        try {
            Context context = MGardenApplication.instance;
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Uses the embedded default key when the manifest metadata has no
            // HUA_WEI_PAY_RSA_KEY_PUBLIC entry.
            rsaPublicKey = appInfo.metaData.getString("HUA_WEI_PAY_RSA_KEY_PUBLIC", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgff35+B3T+LxwPbHCMWSQBUYnEv0uycMurbcRtc085AaSbSxiCVAsAzaOPJeydTd5FUaV3hgzVAF0Yf6wQrZ0ZotlteExoXDRrrgJkmrKSGz8dn0hlqTbwKRg4bqZVUOkuIh1Qrxxbi2uUQaTijgsbARjDNt7wVt/cXYmrjvrtTLymjH+p9pET0w95etroQhfN23kb3AhjM/5LACcUZY+Dfvf4mpFD0hu4Q0ojjaoK2dviM5fSif+CWN7alArA7jcub3a//eTUEs5eKLlNNz4gWG8h2IrSnkvwAwnsKDjDzNc5sqsYWABOR8X/arf3hQ9s93+j+QvyMjVhkJ6GhzzwIDAQAB");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call repeatedly. If already connected it reruns onConnectedAction instead of
     * reconnecting. If a connection is in progress it does nothing, and onConnected fires later.
     */
    public void connect() {
        if (apiClient.isConnected()) {
            if (onConnectedAction != null) {
                onConnectedAction.run();
            }
        } else if (!apiClient.isConnecting()) {
            apiClient.connect();
        }
    }

    /**
     * Disconnects and drops the activity and both callbacks so they are no longer held or invoked.
     * Call it from the activity's teardown.
     */
    public void release() {
        if (apiClient.isConnected() || apiClient.isConnecting()) {
            apiClient.disconnect();
        }
        if (activity != null) {
            activity = null;
        }
        failureAction = null;
        onConnectedAction = null;
    }

    /**
     * Works only while connected. Otherwise it starts connecting, shows a toast and drops payReq,
     * so the caller must call pay again once onConnectedAction fires.
     */
    public void pay(final PayReq payReq) {
        if (apiClient.isConnected()) {
            PendingResult result = HuaweiPay.HuaweiPayApi.pay(apiClient, payReq);
            // The result is delivered on the main looper, so startResolutionForResult below runs
            // on the UI thread with the activity.
            result.setResultCallback(Looper.getMainLooper(), new ResultCallback() {
                @Override
                public void onResult(Object payResult) {
                    PayResult payResultObject = (PayResult) payResult;
                    handlePayResult(payResultObject);
                }

                public void handlePayResult(PayResult payResult) {
                    final Status status = payResult.getStatus();
                    final int statusCode = status.getStatusCode();
                    if (statusCode == 0) {
                        // Opens the payment screen; the outcome arrives in onActivityResult with code 4001
                        try {
                            status.startResolutionForResult(activity, 4001);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    } else if (-1 == statusCode) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                EventLogger.log("" + EventLogger.errorEventId);
                                ToastUtils.showToast("支付失败");
                            }
                        });
                    } else if (30005 == statusCode) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                EventLogger.log("" + EventLogger.errorEventId);
                                ToastUtils.showToast("网络错误");
                            }
                        });
                    } else if (30000 == statusCode) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                EventLogger.log("" + EventLogger.cancelEventId);
                                ToastUtils.showToast("支付取消");
                            }
                        });
                    } else if (30002 == statusCode) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                EventLogger.log("" + EventLogger.errorEventId);
                                ToastUtils.showToast("支付超时");
                            }
                        });
                    } else if (30099 == statusCode) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                EventLogger.log("" + EventLogger.errorEventId);
                                ToastUtils.showToast("支付错误");
                            }
                        });
                    } else if (30001 == statusCode) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                EventLogger.log("" + EventLogger.errorEventId);
                                ToastUtils.showToast("支付参数错误");
                            }
                        });
                    } else if (30006 == statusCode) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                EventLogger.log("" + EventLogger.errorEventId);
                                ToastUtils.showToast("支付失败，未知错误");
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                EventLogger.log("" + EventLogger.errorEventId);
                                ToastUtils.showToast(statusCode + "");
                            }
                        });
                    }
                }

            });
        } else {
            connect();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast("华为服务还未连接成功");
                }
            });
        }
    }

    // 4001: result of the payment screen; 5001: result of resolving an HMS connection error
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Outcome of the payment screen opened in pay.
        if (4001 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Shown if payResultInfo is null, because none of the branches below replaces it.
                String msg = "Payment failed";
                PayResultInfo payResultInfo = HuaweiPay.HuaweiPayApi.getPayResultInfoFromIntent(data);
                if (payResultInfo != null) {
                    // This map is what SignUtils.buildSignContent turns into the signed content.
                    // Adding, renaming or dropping an entry changes what the signature is checked
                    // against.
                    Map<String, Object> datas = new HashMap<>();
                    datas.put("returnCode", payResultInfo.getReturnCode());
                    // Only returnCode 0 goes through signature verification; every other code
                    // skips it.
                    if (payResultInfo.getReturnCode() == 0) {
                        datas.put("returnCode", payResultInfo.getReturnCode());
                        datas.put("userName", payResultInfo.getUserName());
                        datas.put("orderID", payResultInfo.getOrderID());
                        datas.put("amount", payResultInfo.getAmount());
                        datas.put("errMsg", payResultInfo.getErrMsg());
                        datas.put("time", payResultInfo.getTime());
                        datas.put("requestId", payResultInfo.getRequestId());
                        String sign = payResultInfo.getSign();
                        String signSrc = SignUtils.buildSignContent(datas);
                        boolean rsaCheckContent = SignUtils.verify(signSrc, sign, rsaPublicKey);
                        // Only the verified path logs the success event and sends kernel_pay_event
                        // with the goods ID stored under SP_CURRENT_PAY_GOODS_ID and the current
                        // hour (0–23) as timeInterval.
                        if (rsaCheckContent) {
                            EventLogger.log("" + EventLogger.successEventId);
                            PayStatusObservable.getInstance().notifyObservers();
                            msg = "支付成功";
                            Map<String, String> map = new HashMap<>();
                            map.put("goodsID", PreferencesUtils.getStringOrDefault(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", ""));
                            map.put("type", "huaweiPay");
                            map.put("timeInterval", Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "");
                            map.put("channel", DeviceInfo.getUmengChannel(MGardenApplication.instance));
                            MobclickAgent.onEvent(activity, "kernel_pay_event", map);
                            if (activity instanceof GameActivity) {
                                GameActivity gameActivity = (GameActivity) activity;
                                gameActivity.refreshAfterPay();
                            }
                        } else {
                            // A failed check still refreshes the game and notifies observers, but
                            // logs no success event, sends no analytics and shows a different
                            // toast.
                            if (activity instanceof GameActivity) {
                                GameActivity gameActivity = (GameActivity) activity;
                                gameActivity.refreshAfterPay();
                            }
                            PayStatusObservable.getInstance().notifyObservers();
                            msg = "支付成功, 但是验签失败, 客户端服务器核实该请求";
                        }
                    } else {
                        // 30000 gets its own message. Other codes show the code, prefixed with
                        // text on Huawei devices and bare elsewhere, so 30099 on another brand
                        // shows just "30099".
                        if (30000 == payResultInfo.getReturnCode()) {
                            msg = "取消支付";
                        } else {
                            if (DeviceInfo.isHuawei(MGardenApplication.instance)) {
                                msg = "支付失败，错误码：" + payResultInfo.getReturnCode();
                            } else {
                                msg = payResultInfo.getReturnCode() + "";
                            }
                        }
                    }
                }
                ToastUtils.showToast(msg);
            } else {
                String msg = "支付失败";
                ToastUtils.showToast(msg);
            }
        } else if (requestCode == 5001) {
            resolvingError = false;
            // A non-OK result does nothing beyond clearing resolvingError.
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra reads as 0, which is treated as resolved and triggers a
                // reconnect.
                int result = data.getIntExtra("intent.extra.RESULT", 0);
                if (result == 0) {
                    connect();
                } else if (13 == result) {
                    ToastUtils.showToast("取消操作");
                    if (failureAction != null) {
                        failureAction.run();
                    }
                } else if (8 == result) {
                    ToastUtils.showToast("内部错误，请检查网络状态后重新操作！");
                    if (failureAction != null) {
                        failureAction.run();
                    }
                }
            }
        }
    }

    @Override
    public void onConnected() {
        if (onConnectedAction != null) {
            onConnectedAction.run();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reasons 1 to 3 all trigger an immediate reconnect; other values are ignored.
        switch (i) {
            case 1:
                connect();
                break;
            case 2:
                connect();
                break;
            case 3:
                connect();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        HuaweiApiAvailability availability = HuaweiApiAvailability.getInstance();
        // A resolvable error opens an HMS screen whose outcome returns through onActivityResult
        // with 5001, and connectionFailed stays false on this path.
        if (availability.isUserResolvableError(connectionResult.getErrorCode())) {
            resolvingError = true;
            availability.resolveError(activity, connectionResult.getErrorCode(), 5001);
        } else {
            // failureAction runs on the calling thread, while the toast is posted to the main
            // thread.
            connectionFailed = true;
            if (failureAction != null) {
                failureAction.run();
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast("连接华为服务失败！！ ");
                }
            });
        }
    }

    /**
     * Setting the action also starts a connection, or runs the action at once if already
     * connected.
     */
    public void setOnConnectedAction(Runnable onConnectedAction) {
        this.onConnectedAction = onConnectedAction;
        connect();
    }

    /**
     * If a non-resolvable failure has already happened, the new action runs immediately.
     * connectionFailed is never reset, so every later call to this setter runs its action too.
     */
    public void setFailureAction(Runnable failureAction) {
        this.failureAction = failureAction;
        if (connectionFailed && failureAction != null) {
            failureAction.run();
        }
    }
}
