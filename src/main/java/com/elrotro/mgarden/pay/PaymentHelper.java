/*
 * Turns a payment-order response into a payment launch on one of three channels: Alipay, WeChat or
 * Huawei. Each channel has a request variant, which posts the caller's form parameters to the
 * order endpoint and handles the callback. It also has a start variant, which parses an
 * already-fetched JSON string of the same PayOrderResponceBean shape. In every path a result of 1
 * launches payment, -1 finishes the calling activity with RESULT_OK, and any other value only
 * toasts the server description. Alipay waits for the client on a background executor and then
 * shows a dialog; WeChat and Huawei hand a request object to their SDK or helper and return.
 */
package com.elrotro.mgarden.pay;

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
import com.elrotro.mgarden.bean.AliPaySyncRespBean;
import com.elrotro.mgarden.bean.PayOrderResponceBean;
import com.elrotro.mgarden.event.BusHelper;
import com.elrotro.mgarden.event.PayFinishEvent;
import com.elrotro.mgarden.game.MainGame;
import com.elrotro.mgarden.network.HttpHelper;
import com.elrotro.mgarden.network.JsonCallback;
import com.elrotro.mgarden.video.ClassObservable;
import com.elrotro.mgarden.ui.base.BaseActivity;
import com.elrotro.mgarden.ui.dialog.ConfirmDialog;
import com.elrotro.mgarden.ui.web.WebViewActivity;
import com.elrotro.mgarden.utils.BackgroundTask;
import com.elrotro.mgarden.utils.DeviceInfo;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.elrotro.mgarden.utils.ToastUtils;
import com.elrotro.mgarden.utils.classcache.ActionReporter;
import com.orhanobut.logger.Logger;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 支付帮助类
 *
 */
public class PaymentHelper {
    /** 请求支付宝支付订单并启动支付宝客户端 */
    public static void requestAlipayOrder(final BaseActivity activity, Map<String, String> params) {
        // The loading indicator is dismissed at the top of both onSuccess and onError, so every
        // callback path removes it before any toast or dialog appears.
        activity.showLoading("支付中···");
        // JsonCallback maps the response body to PayOrderResponceBean before onSuccess runs, so
        // the bean's result, list, description and orderInfo are read directly below.
        HttpHelper.postFormJsonCallback("http://pay.example:80/app_pay/payAction_buyKernel.do",
                params,
                new JsonCallback<PayOrderResponceBean>(PayOrderResponceBean.class) {
                    @Override
                    public void onSuccess(PayOrderResponceBean responceBean) {
                        activity.dismissLoading();
                        // Only 1 launches payment; every other value falls to the else branch.
                        if (responceBean.getResult() == 1) {
                            // The goods list is applied as soon as the order is created, before
                            // the user has paid, so it changes even if the payment is later
                            // cancelled.
                            updateGoodsList(responceBean.getList());
                            // Alipay's payV2 waits until the user finishes in the Alipay client,
                            // so it runs on THREAD_POOL_EXECUTOR instead of the calling thread;
                            // the dialog is built in onPostExecute with the returned map.
                            new BackgroundTask<PayOrderResponceBean, Integer, Map<String, String>>() {
                                @Override
                                protected Map<String, String> doInBackground(PayOrderResponceBean... responceBeens) {
                                    String orderInfo = responceBeens[0].getOrderInfo();
                                    PayTask aliPay = new PayTask(activity);
                                    return aliPay.payV2(orderInfo, false);
                                }

                                @Override
                                protected void onPostExecute(Map<String, String> map) {
                                    Logger.d(map);
                                    final ConfirmDialog dialog2 = new ConfirmDialog(activity);
                                    // payV2 returns a map whose resultStatus drives the switch,
                                    // whose memo is the default dialog text, and whose result is
                                    // JSON parsed below.
                                    String resultStatus = map.get("resultStatus");
                                    String memo = map.get("memo");

                                    String result1 = map.get("result");
                                    Gson gson = new Gson();
                                    // The parsed sync response is only consulted in the default
                                    // branch, as a fallback source for the dialog message.
                                    AliPaySyncRespBean o = gson.fromJson(result1, AliPaySyncRespBean.class);
                                    // Status 9000 replaces memo with the success text and logs a
                                    // Umeng event. The six listed codes keep memo as returned. Any
                                    // other status, for example 7000, uses the msg of
                                    // alipay_trade_app_pay_response when that object parsed.
                                    switch (resultStatus) {
                                        // 支付成功
                                        case "9000":
                                            memo = "支付成功";
                                            Map<String, String> map1 = new HashMap<>();
                                            // The goods ID comes from preferences under
                                            // SP_CURRENT_PAY_GOODS_ID and is an empty string when
                                            // nothing is stored, so the event is still sent.
                                            map1.put("goodsID", PreferencesUtils.getStringOrDefault(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", ""));
                                            map1.put("type", "aliPay");
                                            map1.put("channel", DeviceInfo.getUmengChannel(MGardenApplication.instance));
                                            MobclickAgent.onEvent(activity, "kernel_pay_event", map1);
                                            break;
                                        case "8000":
                                        case "4000":
                                        case "5000":
                                        case "6001":
                                        case "6002":
                                        case "6004":
                                            break;
                                        default:
                                            if (o != null && o.getAlipay_trade_app_pay_response() != null) memo = o.getAlipay_trade_app_pay_response().getMsg();
                                            break;
                                    }
                                    dialog2.setOkText("确定");
                                    // Success does two things at different times: observers are
                                    // notified at once, while PayFinishEvent is posted only when
                                    // the user closes the dialog.
                                    if (TextUtils.equals("9000", resultStatus)) {
                                        ClassObservable.getInstance().notifyObservers();
                                        dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                BusHelper.post(new PayFinishEvent());
                                            }
                                        });
                                    }
                                    // The dialog is shown for every status, so cancellations and
                                    // failures also get a message rather than silence.
                                    dialog2.showWithImage(memo, null, R.drawable.bg_recharge01);
                                }
                            }.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, responceBean);
                        } else {
                            // A result of -1 ends the activity with RESULT_OK and still shows the
                            // failure toast, because the toast does not depend on the activity
                            // staying open.
                            if (-1 == responceBean.getResult()) {
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            }
                            ToastUtils.showToast("支付失败：" + responceBean.getDescription());
                        }
                    }

                    @Override
                    public void onError(IOException e) {
                        // A network failure only reports the IOException message; nothing is
                        // retried and no activity result is set.
                        activity.dismissLoading();
                        ToastUtils.showToast("支付失败：" + e.getMessage());
                    }
                });
    }

    /** 启动支付宝客户端 */
    public static void startAlipay(final BaseActivity activity, String result) {
        // Unlike requestAlipayOrder this shows no loading indicator and makes no network call; any
        // exception thrown while parsing or launching synchronously lands in the catch below.
        try {
            PayOrderResponceBean responceBean = JSONObject.parseObject(result, PayOrderResponceBean.class);
            if (responceBean.getResult() == 1) {
                updateGoodsList(responceBean.getList());
                new BackgroundTask<PayOrderResponceBean, Integer, Map<String, String>>() {
                    @Override
                    protected Map<String, String> doInBackground(PayOrderResponceBean... responceBeens) {
                        String orderInfo = responceBeens[0].getOrderInfo();
                        PayTask aliPay = new PayTask(activity);
                        return aliPay.payV2(orderInfo, false);
                    }

                    @Override
                    protected void onPostExecute(Map<String, String> map) {
                        Logger.d(map);
                        final ConfirmDialog dialog2 = new ConfirmDialog(activity);
                        String resultStatus = map.get("resultStatus");
                        String memo = map.get("memo");

                        String result1 = map.get("result");
                        Gson gson = new Gson();
                        AliPaySyncRespBean o = gson.fromJson(result1, AliPaySyncRespBean.class);
                        switch (resultStatus) {
                            // 支付成功
                            case "9000":
                                // This variant also reports an ActionReporter action for each
                                // branch: actionType3 for success, actionType6 for the listed
                                // codes and actionType7 for anything else.
                                ActionReporter.reportAction("" + ActionReporter.actionType3);
                                memo = "支付成功";
                                Map<String, String> map1 = new HashMap<>();
                                map1.put("goodsID", PreferencesUtils.getStringOrDefault(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", ""));
                                map1.put("type", "aliPay");
                                map1.put("channel", DeviceInfo.getUmengChannel(MGardenApplication.instance));
                                MobclickAgent.onEvent(activity, "kernel_pay_event", map1);
                                break;
                            case "8000":
                            case "4000":
                            case "5000":
                            case "6001":
                            case "6002":
                            case "6004":
                                ActionReporter.reportAction("" + ActionReporter.actionType6);
                                break;
                            default:
                                ActionReporter.reportAction("" + ActionReporter.actionType7);
                                if (o != null && o.getAlipay_trade_app_pay_response() != null) memo = o.getAlipay_trade_app_pay_response().getMsg();
                                break;
                        }
                        dialog2.setOkText("确定");
                        if (TextUtils.equals("9000", resultStatus)) {
                            ClassObservable.getInstance().notifyObservers();
                            dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // On a successful dismiss only a WebViewActivity caller gets
                                    // handlePayReturn; for other activity types dismissing does
                                    // nothing, and no PayFinishEvent is posted on this path.
                                    if (activity instanceof WebViewActivity) {
                                        ((WebViewActivity) activity).handlePayReturn();
                                    }
                                }
                            });
                        }
                        dialog2.showWithImage(memo, null, R.drawable.bg_recharge01);
                    }
                }.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, responceBean);
            } else {
                if (-1 == responceBean.getResult()) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
                ToastUtils.showToast("支付失败：" + responceBean.getDescription());
            }
        } catch (Exception e) {
            ToastUtils.showToast("支付失败：" + e.getMessage());
        }
    }

    /** 请求微信支付订单并启动微信客户端 */
    public static void requestWechatOrder(final BaseActivity activity, Map<String, String> params) {
        activity.showLoading("支付中···");
        HttpHelper.postFormJsonCallback("http://pay.example:80/app_pay/payAction_buyKernel.do",
                params,
                new JsonCallback<PayOrderResponceBean>(PayOrderResponceBean.class) {
                    @Override
                    public void onSuccess(PayOrderResponceBean responceBean) {
                        activity.dismissLoading();
                        if (responceBean.getResult() == 1) {
                            updateGoodsList(responceBean.getList());
                            // A fresh IWXAPI is created per call using the WeChat app id from
                            // DeviceInfo.
                            final IWXAPI wxapi = WXAPIFactory.createWXAPI(activity, DeviceInfo.getWxAppId(MGardenApplication.instance));
                            // Two checks run in order: client not installed, then client API level
                            // below PAY_SUPPORTED_SDK_INT; either one ends with a toast and no
                            // request is sent.
                            if (!wxapi.isWXAppInstalled()) {
                                ToastUtils.showToast("支付失败：未安装微信");
                            } else if (wxapi.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
                                ToastUtils.showToast("支付失败：当前微信版本不支持支付功能");
                            } else {
                                com.tencent.mm.opensdk.modelpay.PayReq req = new com.tencent.mm.opensdk.modelpay.PayReq();
                                // orderInfo is itself a JSON object string whose lowercase keys
                                // are copied field by field into the WeChat PayReq, with package
                                // going to packageValue.
                                JSONObject order = (JSONObject) JSONObject.parse(responceBean.getOrderInfo());
                                req.appId = order.getString("appid");
                                req.partnerId = order.getString("partnerid");
                                req.prepayId = order.getString("prepayid");
                                req.nonceStr = order.getString("noncestr");
                                req.timeStamp = order.getString("timestamp");
                                req.packageValue = order.getString("package");
                                req.sign = order.getString("sign");
                                // sendReq only hands the request to WeChat; this method handles no
                                // payment outcome and shows no dialog.
                                wxapi.sendReq(req);
                            }
                        } else {
                            if (-1 == responceBean.getResult()) {
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            }
                            ToastUtils.showToast("支付失败：" + responceBean.getDescription());
                        }
                    }

                    @Override
                    public void onError(IOException e) {
                        activity.dismissLoading();
                        ToastUtils.showToast("支付失败：" + e.getMessage());
                    }
                });
    }

    /** 启动微信客户端 */
    public static void startWechatPay(BaseActivity activity, String result) {
        try {
            // This variant never calls updateGoodsList, so the game flags are left as they were on
            // this path.
            PayOrderResponceBean responceBean = JSONObject.parseObject(result, PayOrderResponceBean.class);
            if (responceBean.getResult() == 1) {
                final IWXAPI wxapi = WXAPIFactory.createWXAPI(activity, DeviceInfo.getWxAppId(MGardenApplication.instance));
                if (!wxapi.isWXAppInstalled()) {
                    ToastUtils.showToast("支付失败：未安装微信");
                } else if (wxapi.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
                    ToastUtils.showToast("支付失败：当前微信版本不支持支付功能");
                } else {
                    com.tencent.mm.opensdk.modelpay.PayReq req = new com.tencent.mm.opensdk.modelpay.PayReq();
                    JSONObject order = (JSONObject) JSONObject.parse(responceBean.getOrderInfo());
                    req.appId = order.getString("appid");
                    req.partnerId = order.getString("partnerid");
                    req.prepayId = order.getString("prepayid");
                    req.nonceStr = order.getString("noncestr");
                    req.timeStamp = order.getString("timestamp");
                    req.packageValue = order.getString("package");
                    req.sign = order.getString("sign");
                    wxapi.sendReq(req);
                }
            } else {
                if (-1 == responceBean.getResult()) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
                ToastUtils.showToast("支付失败：" + responceBean.getDescription());
            }
        } catch (Exception e) {
            ToastUtils.showToast("支付失败：" + e.getMessage());
        }
    }

    /** 请求华为支付订单并启动华为支付 */
    public static void requestHuaweiOrder(final BaseActivity activity, Map<String, String> params, final HuaweiPayHelper helper) {
        activity.showLoading("生成订单···");
        // These entries are written into the caller's map itself, so after the call the caller's
        // params also hold channel 2, uid and token.
        params.put("channel", "2");
        // uid and token are read from preferences at call time and replace any values the caller
        // put under the same keys.
        params.put("uid", PreferencesUtils.getString(MGardenApplication.instance, "SP_UID_KEY"));
        params.put("token", PreferencesUtils.getString(MGardenApplication.instance, "SP_TOKEN_KEY"));
        HttpHelper.postFormJsonCallback("http://pay.example:80/app_pay/payAction_buyKernel.do",
                params,
                new JsonCallback<PayOrderResponceBean>(PayOrderResponceBean.class) {
                    @Override
                    public void onSuccess(PayOrderResponceBean responceBean) {
                        activity.dismissLoading();
                        if (1 == responceBean.getResult()) {
                            updateGoodsList(responceBean.getList());
                            try {
                                // The Huawei order keys are copied one to one; urlver maps to
                                // urlVer, and validTime and sdkChannel are read as integers.
                                JSONObject order = (JSONObject) JSONObject.parse(responceBean.getOrderInfo());
                                PayReq req = new PayReq();
                                req.productName = order.getString("productName");
                                req.productDesc = order.getString("productDesc");
                                req.merchantId = order.getString("merchantId");
                                req.applicationID = order.getString("applicationID");
                                req.amount = order.getString("amount");
                                req.requestId = order.getString("requestId");
                                req.country = order.getString("country");
                                req.currency = order.getString("currency");
                                req.validTime = order.getInteger("validTime");
                                req.urlVer = order.getString("urlver");
                                req.sdkChannel = order.getInteger("sdkChannel");
                                req.url = order.getString("url");
                                //签名信息
                                req.sign = order.getString("sign");
                                req.merchantName = order.getString("merchantName");
                                req.serviceCatalog = order.getString("serviceCatalog");
                                req.extReserved = order.getString("extReserved");
                                // Launching and handling the Huawei payment is left to the
                                // HuaweiPayHelper passed in by the caller.
                                helper.pay(req);
                            } catch (JSONException e) {
                                // Only fastjson's JSONException is caught here; the toast then
                                // shows its message and helper.pay is never reached.
                                ToastUtils.showToast("支付失败：" + e.getMessage());
                            }
                        } else {
                            if (-1 == responceBean.getResult()) {
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            }
                            ToastUtils.showToast("支付失败：" + responceBean.getDescription());
                        }
                    }

                    @Override
                    public void onError(IOException e) {
                        activity.dismissLoading();
                        ToastUtils.showToast("支付失败：" + e.getMessage());
                    }
                });
    }

    /** 启动华为支付 */
    public static void startHuaweiPay(BaseActivity activity, String result, HuaweiPayHelper helper) {
        // Two layers of catch: the inner one handles JSON errors while building the Huawei
        // request, and the outer one handles everything else, such as a null or unparseable
        // response.
        try {
            PayOrderResponceBean responceBean = JSONObject.parseObject(result, PayOrderResponceBean.class);
            if (1 == responceBean.getResult()) {
                updateGoodsList(responceBean.getList());
                try {
                    JSONObject order = (JSONObject) JSONObject.parse(responceBean.getOrderInfo());
                    PayReq req = new PayReq();
                    req.productName = order.getString("productName");
                    req.productDesc = order.getString("productDesc");
                    req.merchantId = order.getString("merchantId");
                    req.applicationID = order.getString("applicationID");
                    req.amount = order.getString("amount");
                    req.requestId = order.getString("requestId");
                    req.country = order.getString("country");
                    req.currency = order.getString("currency");
                    req.validTime = order.getInteger("validTime");
                    req.urlVer = order.getString("urlver");
                    req.sdkChannel = order.getInteger("sdkChannel");
                    req.url = order.getString("url");
                    //签名信息
                    req.sign = order.getString("sign");
                    req.merchantName = order.getString("merchantName");
                    req.serviceCatalog = order.getString("serviceCatalog");
                    req.extReserved = order.getString("extReserved");
                    helper.pay(req);
                } catch (JSONException e) {
                    ToastUtils.showToast("支付失败：" + e.getMessage());
                }

            } else {
                if (-1 == responceBean.getResult()) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
                ToastUtils.showToast("支付失败：" + responceBean.getDescription());
            }
        } catch (Exception e) {
            ToastUtils.showToast("支付失败：" + e.getMessage());
        }
    }

    /** 用订单返回的列表更新Goods列表 */
    static void updateGoodsList(List<String> list) {
        // A null or empty list leaves the flags untouched, as does a missing Gdx.app when the game
        // is not running.
        if ((list != null) && (list.size() != 0) && (Gdx.app != null)) {
            ApplicationListener applicationListener = Gdx.app.getApplicationListener();
            // The flags are replaced rather than merged: with flags [a, b] and list [c] the result
            // is [c]. Nothing happens unless the listener is a MainGame.
            if ((applicationListener != null) && (applicationListener instanceof MainGame)) {
                ((MainGame) applicationListener).getFlags().clear();
                ((MainGame) applicationListener).getFlags().addAll(list);
            }
        }
    }
}
