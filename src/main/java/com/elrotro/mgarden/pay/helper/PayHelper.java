/*
 * Creates purchase orders and hands them to one of three payment channels. The code either asks
 * the pay server for an order itself or parses an order response it is given as a string, then
 * turns the nested orderInfo JSON into a Huawei PayReq, an Alipay payV2 call or a WeChat PayReq.
 * Every path follows the same result rule: result 1 goes ahead, -1 finishes the calling activity
 * with RESULT_OK and then shows a failure toast, and any other value only shows the server
 * description. Most successful responses first replace the game's cached goods list through
 * updateCachedGoodsList.
 */
package com.elrotro.mgarden.pay.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.google.gson.Gson;
import com.huawei.hms.support.api.entity.pay.PayReq;
import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.account.AccountManager;
import com.elrotro.mgarden.account.AccountSession;
import com.elrotro.mgarden.bean.AliPaySyncRespBean;
import com.elrotro.mgarden.bean.BResponceBean;
import com.elrotro.mgarden.bean.PayOrderResponceBean;
import com.elrotro.mgarden.dataupdate.PayStatusObservable;
import com.elrotro.mgarden.game.GameListener;
import com.elrotro.mgarden.account.ApiClient;
import com.elrotro.mgarden.account.BaseResponseCallback;
import com.elrotro.mgarden.ui.base.BaseActivity;
import com.elrotro.mgarden.ui.dialog.PayResultDialog;
import com.elrotro.mgarden.ui.game.GameActivity;
import com.elrotro.mgarden.utils.AsyncTaskHelper;
import com.elrotro.mgarden.utils.DeviceInfo;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.elrotro.mgarden.utils.ToastUtils;
import com.elrotro.mgarden.utils.stat.EventLogger;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static methods only, with no fields. The only shared state touched is the preferences read and
 * the goods list owned by the running game listener.
 */
public class PayHelper {
    /**
     * Unlike startAliPay and startWeChatPay, this method writes channel, uid and token into the
     * caller's map before sending, so the caller's map is changed in place. The order is fetched
     * asynchronously, and everything after the request happens in the callback.
     */
    public static void startHuaweiPay(final BaseActivity activity, Map<String, String> params, final HuaweiPayHelper huaweiPayHelper) {
        activity.showLoading("生成订单···");
        // Replaces any channel value the caller already put in the map. The other start methods
        // send their params unchanged, so their callers must supply these keys themselves.
        params.put("channel", "2");
        params.put("uid", PreferencesUtils.getString(MGardenApplication.instance, "SP_UID_KEY"));
        params.put("token", PreferencesUtils.getString(MGardenApplication.instance, "SP_TOKEN_KEY"));


        ApiClient.getAsync("https://pay.example/app_pay/payAction_buyKernel.do", params,
                new BaseResponseCallback(PayOrderResponceBean.class) {

                    // The callback is used raw here, so onSuccess receives the base bean type. The
                    // cast is correct only because the callback was built with
                    // PayOrderResponceBean.class as its parse target.
                    @Override
                    public void onSuccess(final BResponceBean bean) {
                        handleResult((PayOrderResponceBean) bean);
                    }

                    public void handleResult(PayOrderResponceBean bean) {
                        // Hides the loading indicator before branching, so it is cleared on
                        // success, on server refusal and on a JSON error alike.
                        activity.hideLoading();

                        if (1 == bean.getResult()) {
                            // Runs before orderInfo is parsed, so the game's goods cache is
                            // refreshed even when the order JSON later turns out to be malformed.
                            updateCachedGoodsList(bean.getList());

                            try {
                                // orderInfo is a JSON string inside the response, not an object,
                                // so it is parsed a second time here. Every PayReq field below is
                                // copied from it by key.
                                JSONObject json = (JSONObject) JSONObject.parse(bean.getOrderInfo());

                                PayReq req = new PayReq();

                                req.productName = json.getString("productName");
                                req.productDesc = json.getString("productDesc");
                                req.merchantId = json.getString("merchantId");
                                req.applicationID = json.getString("applicationID");
                                req.amount = json.getString("amount");
                                req.requestId = json.getString("requestId");
                                req.country = json.getString("country");
                                req.currency = json.getString("currency");
                                req.validTime = json.getInteger("validTime");
                                // The server key is lowercase "urlver" while the field is urlVer.
                                // Keys must match what the server sends exactly, or the field
                                // stays null.
                                req.urlVer = json.getString("urlver");
                                req.sdkChannel = json.getInteger("sdkChannel");
                                req.url = json.getString("url");
                                req.sign = json.getString("sign");
                                req.merchantName = json.getString("merchantName");
                                req.serviceCatalog = json.getString("serviceCatalog");
                                req.extReserved = json.getString("extReserved");
                                // With a null helper, the order is still created and the cache
                                // still updated, but no payment screen opens and no message is
                                // shown.
                                if (huaweiPayHelper != null) {
                                    huaweiPayHelper.pay(req);
                                }

                            } catch (JSONException e) {
                                // Only JSON parse errors are caught here. The loading indicator
                                // was already hidden above, so the screen is left idle.
                                ToastUtils.showToast("支付失败：" + e.getMessage());
                            }
                        } else {
                            // A result of -1 closes the activity with RESULT_OK so that its caller
                            // can react. The failure toast below is still issued after finish().
                            if (-1 == bean.getResult()){
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            }
                            ToastUtils.showToast("支付失败：" + bean.getDescription());
                        }
                    }

                    @Override
                    public void onNetworkError(IOException e) {
                        // Network failures also clear the loading indicator first. The exception
                        // message then goes into the toast, so its wording depends on the HTTP
                        // layer.
                        activity.hideLoading();
                        ToastUtils.showToast("支付失败：" + e.getMessage());
                    }
                });
    }

    /**
     * Same handling as startHuaweiPay's callback, but for a response body fetched elsewhere, so
     * there is no loading indicator to hide. The helper is called without a null check, so the
     * caller must pass a non-null one. A null helper ends in the outer catch and is reported as a
     * payment failure toast.
     */
    public static void handleHuaweiPayResponse(BaseActivity activity, String data, HuaweiPayHelper huaweiPayHelper) {
        try {
            // Any exception from parsing data or reading the bean falls through to the outer
            // catch. Malformed input therefore becomes a toast and is never thrown to the caller.
            PayOrderResponceBean bean = JSONObject.parseObject(data, PayOrderResponceBean.class);
            if (1 == bean.getResult()) {
                updateCachedGoodsList(bean.getList());

                // The inner try catches only JSONException from orderInfo. Other runtime errors
                // reach the outer catch, which uses the same toast prefix.
                try {
                    JSONObject json = (JSONObject) JSONObject.parse(bean.getOrderInfo());

                    PayReq req = new PayReq();

                    req.productName = json.getString("productName");
                    req.productDesc = json.getString("productDesc");
                    req.merchantId = json.getString("merchantId");
                    req.applicationID = json.getString("applicationID");
                    req.amount = json.getString("amount");
                    req.requestId = json.getString("requestId");
                    req.country = json.getString("country");
                    req.currency = json.getString("currency");
                    req.validTime = json.getInteger("validTime");
                    req.urlVer = json.getString("urlver");
                    req.sdkChannel = json.getInteger("sdkChannel");
                    req.url = json.getString("url");
                    req.sign = json.getString("sign");
                    req.merchantName = json.getString("merchantName");
                    req.serviceCatalog = json.getString("serviceCatalog");
                    req.extReserved = json.getString("extReserved");

                    huaweiPayHelper.pay(req);

                } catch (JSONException e) {
                    ToastUtils.showToast("支付失败：" + e.getMessage());
                }
            } else {
                if (-1 == bean.getResult()){
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
                ToastUtils.showToast("支付失败：" + bean.getDescription());
            }
        } catch (Exception e) {
            ToastUtils.showToast("支付失败：" + e.getMessage());
        }
    }

    /**
     * Handles an Alipay order response that was already fetched. On result 1 it runs the blocking
     * PayTask.payV2 in doInBackground on AsyncTaskHelper.executor, then reports the outcome in
     * onPostExecute with analytics events and a PayResultDialog.
     */
    public static void handleAliPayResponse(final BaseActivity activity, String data) {

        try {
            // Declared final only so the anonymous task could capture it. In practice it is passed
            // in as the task parameter.
            final PayOrderResponceBean bean = JSONObject.parseObject(data, PayOrderResponceBean.class);
            if (bean.getResult() == 1) {
                updateCachedGoodsList(bean.getList());

                new AsyncTaskHelper<PayOrderResponceBean, Integer, Map<String, String>>() {

                    @Override
                    protected Map<String, String> doInBackground(PayOrderResponceBean... params) {
                        String orderInfo = params[0].getOrderInfo();

                        PayTask alipay = new PayTask(activity);
                        // Returns the SDK result map; resultStatus, memo and result are the keys
                        // read in onPostExecute.
                        return alipay.payV2(orderInfo, false);
                    }

                    @Override
                    protected void onPostExecute(Map<String, String> stringMapEntry) {
                        Logger.d(stringMapEntry);

                        PayResultDialog dialog = new PayResultDialog(activity);

                        String status = stringMapEntry.get("resultStatus");
                        String tip = stringMapEntry.get("memo");
                        String result = stringMapEntry.get("result");
                        // result holds JSON that Gson maps into AliPaySyncRespBean. The parsed
                        // bean is read only in the default branch, to pick the message shown.
                        AliPaySyncRespBean alipayResp = new Gson().fromJson(result, AliPaySyncRespBean.class);

                        // Status "9000" is treated as success and sets its own tip. The six listed
                        // codes log a pending event and keep memo as the tip. Any other code logs
                        // a failure and shows the msg from the parsed result. For example, status
                        // "6001" logs PAY_PENDING_EVENT and the dialog shows the memo text.
                        switch (status) {
                            case "9000":
                                // Concatenating with "" turns the event constant into the String
                                // the logger takes.
                                EventLogger.log(EventLogger.PAY_SUCCESS_EVENT + "");

                                tip = "支付成功";

                                Map<String, String> eventValues = new HashMap<String, String>();
                                // Reads the goods id stored in preferences before the payment. It
                                // becomes an empty string when the key was never written.
                                eventValues.put("goodsID", PreferencesUtils.getStringOrDefault(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", ""));
                                eventValues.put("type", "aliPay");
                                // Sends the hour of day in the device's default time zone, from 0
                                // to 23. A purchase at 14:35 reports "14".
                                eventValues.put("timeInterval", "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                                eventValues.put("channel", DeviceInfo.getUmengChannel(MGardenApplication.instance));

                                MobclickAgent.onEvent(activity, "kernel_pay_event", eventValues);
                                break;
                            case "8000":
                            case "4000":
                            case "5000":
                            case "6001":
                            case "6002":
                            case "6004":
                                EventLogger.log(EventLogger.PAY_PENDING_EVENT + "");
                                break;
                            default:
                                EventLogger.log(EventLogger.PAY_FAILED_EVENT + "");
                                tip = alipayResp.getAlipay_trade_app_pay_response().getMsg();
                                break;
                        }

                        dialog.setButton("确定");

                        // TextUtils.equals also accepts a null status. Observers are notified
                        // before the dialog appears, so listeners can refresh while it is on
                        // screen.
                        if (TextUtils.equals("9000", status)) {
                            PayStatusObservable.getInstance().notifyObservers();

                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Only a GameActivity refreshes its game once the dialog
                                    // closes. Other activities just close the dialog.
                                    if (activity instanceof GameActivity) {
                                        ((GameActivity) activity).refreshGame();
                                    }
                                }
                            });
                        }

                        // The same dialog layout and background are used for success, pending and
                        // failure. Only the tip text differs.
                        dialog.show(tip, null, R.drawable.bg_recharge01);
                    }
                }.executeOnExecutor(AsyncTaskHelper.executor, bean);
            } else {
                // Same -1 handling as the Huawei path: the activity finishes with RESULT_OK, then
                // a toast shows the server description.
                if (-1 == bean.getResult()){
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
                ToastUtils.showToast("支付失败：" + bean.getDescription());
            }
        } catch (Exception e) {
            ToastUtils.showToast("支付失败：" + e.getMessage());
        }
    }

    /**
     * Checks the WeChat client, builds its PayReq from orderInfo and sends it. The payment outcome
     * is not handled in this class. Unlike the other handlers, this one never calls
     * updateCachedGoodsList.
     */
    public static void handleWeChatPayResponse(BaseActivity activity, String data) {
        try {
            PayOrderResponceBean bean = JSONObject.parseObject(data, PayOrderResponceBean.class);
            if (bean.getResult() == 1) {
                // A new API object is created on every call, with the app id taken from
                // DeviceInfo.
                IWXAPI api = WXAPIFactory.createWXAPI(activity, DeviceInfo.getWxAppId(MGardenApplication.instance));

                // Both client checks run before orderInfo is parsed. A missing or outdated WeChat
                // client gets its own toast even when the order JSON is bad.
                if (!api.isWXAppInstalled()) {
                    ToastUtils.showToast("支付失败：未安装微信");
                } else if (api.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
                    ToastUtils.showToast("支付失败：当前微信版本不支持支付功能");
                } else {
                    com.tencent.mm.opensdk.modelpay.PayReq req = new com.tencent.mm.opensdk.modelpay.PayReq();

                    // Parse errors in orderInfo, such as a missing key type or a non-object value,
                    // reach the outer catch as a failure toast.
                    JSONObject json = (JSONObject) JSONObject.parse(bean.getOrderInfo());

                    req.appId = json.getString("appid");
                    req.partnerId = json.getString("partnerid");
                    req.prepayId = json.getString("prepayid");
                    req.nonceStr = json.getString("noncestr");
                    req.timeStamp = json.getString("timestamp");
                    // WeChat's "package" key maps to packageValue, because package is a Java
                    // keyword. The other keys are the lowercase names sent by the server.
                    req.packageValue = json.getString("package");
                    req.sign = json.getString("sign");

                    // The boolean returned by sendReq is ignored, so a rejected request shows no
                    // message here.
                    api.sendReq(req);
                }

            } else {
                if (-1 == bean.getResult()){
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
                ToastUtils.showToast("支付失败：" + bean.getDescription());
            }
        } catch (Exception e) {
            ToastUtils.showToast("支付失败：" + e.getMessage());
        }
    }

    /**
     * Fetches an Alipay order with the caller's params unchanged, then follows the same payV2 and
     * dialog flow as handleAliPayResponse. Two things differ: no EventLogger events are written,
     * and after a successful payment the dismiss listener resets the account session instead of
     * refreshing the game.
     */
    public static void startAliPay(final BaseActivity activity, Map<String, String> params) {
        activity.showLoading("支付中···");
        ApiClient.getAsync("https://pay.example/app_pay/payAction_buyKernel.do", params,
                new BaseResponseCallback<PayOrderResponceBean>(
                        PayOrderResponceBean.class) {
                    @Override
                    public void onSuccess(final PayOrderResponceBean bean) {
                        activity.hideLoading();
                        // The loading indicator is hidden above, before this check, so it is
                        // cleared on every server outcome.
                        if (bean.getResult() == 1) {
                            updateCachedGoodsList(bean.getList());
                            new AsyncTaskHelper<PayOrderResponceBean, Integer, Map<String, String>>() {

                                @Override
                                protected Map<String, String> doInBackground(PayOrderResponceBean... params) {
                                    String orderInfo = params[0].getOrderInfo();

                                    PayTask alipay = new PayTask(activity);
                                    return alipay.payV2(orderInfo, false);
                                }

                                @Override
                                protected void onPostExecute(Map<String, String> stringMapEntry) {
                                    Logger.d(stringMapEntry);

                                    PayResultDialog dialog = new PayResultDialog(activity);

                                    String status = stringMapEntry.get("resultStatus");
                                    String tip = stringMapEntry.get("memo");
                                    String result = stringMapEntry.get("result");
                                    AliPaySyncRespBean alipayResp = new Gson().fromJson(result, AliPaySyncRespBean.class);
                                    // Same status split as handleAliPayResponse, but the pending
                                    // codes do nothing here and the tip stays as memo.
                                    switch (status) {
                                        case "9000":
                                            tip = "支付成功";

                                            Map<String, String> eventValues = new HashMap<String, String>();
                                            eventValues.put("goodsID", PreferencesUtils.getStringOrDefault(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", ""));
                                            eventValues.put("type", "aliPay");
                                            eventValues.put("timeInterval", "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                                            eventValues.put("channel", DeviceInfo.getUmengChannel(MGardenApplication.instance));

                                            MobclickAgent.onEvent(activity, "kernel_pay_event", eventValues);
                                            break;
                                        case "8000":
                                        case "4000":
                                        case "5000":
                                        case "6001":
                                        case "6002":
                                        case "6004":
                                            break;
                                        default:
                                            tip = alipayResp.getAlipay_trade_app_pay_response().getMsg();
                                            break;
                                    }

                                    dialog.setButton("确定");

                                    // Only status "9000" notifies PayStatusObservable and attaches
                                    // the session reset. Any other status just shows the dialog.
                                    if (TextUtils.equals("9000", status)) {
                                        PayStatusObservable.getInstance().notifyObservers();

                                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // Replaces the current session with a new
                                                // AccountSession once the success dialog closes.
                                                AccountManager.setCurrentSession(new AccountSession());
                                            }
                                        });
                                    }

                                    dialog.show(tip, null,R.drawable.bg_recharge01);
                                }
                            }.executeOnExecutor(AsyncTaskHelper.executor, bean);
                        } else {
                            if (-1 == bean.getResult()){
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            }
                            ToastUtils.showToast("支付失败：" + bean.getDescription());
                        }

                    }

                    @Override
                    public void onNetworkError(IOException e) {
                        activity.hideLoading();
                        ToastUtils.showToast("支付失败：" + e.getMessage());
                    }
                });
    }

    /**
     * Same WeChat launch as handleWeChatPay, but it requests the order itself and refreshes the
     * cached goods list before checking the client.
     */
    public static void startWeChatPay(final BaseActivity activity, Map<String, String> params) {
        activity.showLoading("支付中···");
        ApiClient.getAsync("https://pay.example/app_pay/payAction_buyKernel.do", params,
                new BaseResponseCallback<PayOrderResponceBean>(
                        PayOrderResponceBean.class) {
                    @Override
                    public void onSuccess(final PayOrderResponceBean bean) {
                        activity.hideLoading();
                        if (bean.getResult() == 1) {
                            updateCachedGoodsList(bean.getList());

                            IWXAPI api = WXAPIFactory.createWXAPI(activity, DeviceInfo.getWxAppId(MGardenApplication.instance));

                            // If WeChat is missing or too old, the goods cache has already been
                            // updated from this response.
                            if (!api.isWXAppInstalled()) {
                                ToastUtils.showToast("支付失败：未安装微信");
                            } else if (api.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
                                ToastUtils.showToast("支付失败：当前微信版本不支持支付功能");
                            } else {
                                com.tencent.mm.opensdk.modelpay.PayReq req = new com.tencent.mm.opensdk.modelpay.PayReq();

                                JSONObject json = (JSONObject) JSONObject.parse(bean.getOrderInfo());

                                req.appId = json.getString("appid");
                                req.partnerId = json.getString("partnerid");
                                req.prepayId = json.getString("prepayid");
                                req.nonceStr = json.getString("noncestr");
                                req.timeStamp = json.getString("timestamp");
                                req.packageValue = json.getString("package");
                                req.sign = json.getString("sign");

                                // Only the request is sent; the result comes back asynchronously
                                // and is not handled here.
                                api.sendReq(req);
                            }
                        } else {
                            // A result of -1 finishes the activity before the toast, as on every
                            // other channel.
                            if (-1 == bean.getResult()){
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            }
                            ToastUtils.showToast("支付失败：" + bean.getDescription());
                        }

                    }

                    @Override
                    public void onNetworkError(IOException e) {
                        // Clears the loading indicator shown when the payment started, then
                        // reports the I/O error text.
                        activity.hideLoading();
                        ToastUtils.showToast("支付失败：" + e.getMessage());
                    }
                });
    }

    /**
     * 更新缓存的货品列表
     */
    static void updateCachedGoodsList(List<String> list) {
        // A null or empty list leaves the existing cache untouched. A response without goods
        // therefore keeps the previous list rather than clearing it.
        if (list == null || list.size() == 0) return;

        // Gdx.app is null when no libGDX application is running, so payments started outside the
        // game change nothing.
        if (!(Gdx.app != null)) return;

        ApplicationListener listener = Gdx.app.getApplicationListener();

        if (listener == null) return;

        // Only a GameListener has the goods cache. The steps below clear it and then add all
        // items, which replaces its contents in place and keeps the same list instance the
        // listener holds. For example, an old cache of three ids plus a new list ["a","b"] leaves
        // exactly ["a","b"].
        if (!(listener instanceof GameListener)) return;

        ((GameListener) listener).getCachedGoodsList().clear();
        ((GameListener) listener).getCachedGoodsList().addAll(list);
    }
}
