/*
 * Hosts a web page in a WebView and exposes a bridge object named "nativeAndroid" through which
 * page script reads device data, storage paths, preferences and build fields, and starts
 * third-party login, payment, logout or closing. Native results go back to the page by calling
 * global functions (otherLoginCallback, paySucceed, onKeyBoardChanged), through a javascript: URL
 * below API 23 and evaluateJavascript from 23 on. A payment starts in the bridge's pay, which sets
 * the static payPending flag. It ends either with a "com.elrotro.payok" broadcast or an activity
 * result, and both lead into handlePayReturn, which updates the page and then asks the server for
 * a popup. onCreate wires views, settings, bridge and receiver before the first load, and
 * onDestroy releases them in reverse.
 */
package com.elrotro.mgarden.ui.web;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.elrotro.appstore.lo.R;
import com.elrotro.mgarden.BuildConfig;
import com.elrotro.mgarden.MGardenApplication;
import com.elrotro.mgarden.data.PrizeBean;
import com.elrotro.mgarden.network.HttpHelper;
import com.elrotro.mgarden.network.HuaweiLoginHelper;
import com.elrotro.mgarden.network.JsonCallback;
import com.elrotro.mgarden.pay.HuaweiPayHelper;
import com.elrotro.mgarden.pay.PaymentHelper;
import com.elrotro.mgarden.login.LoginNotifier;
import com.elrotro.mgarden.popup.SyncNotifier;
import com.elrotro.mgarden.ui.base.BaseActivity;
import com.elrotro.mgarden.ui.dialog.ConfirmDialog;
import com.elrotro.mgarden.utils.DeviceInfo;
import com.elrotro.mgarden.utils.PreferencesUtils;
import com.elrotro.mgarden.utils.ToastUtils;
import com.elrotro.mgarden.utils.classcache.ActionReporter;
import com.elrotro.mgarden.utils.classcache.AppPreferences;
import com.elrotro.mgarden.utils.classcache.ClassManager;
import com.elrotro.mgarden.utils.classcache.ConfigHolder;
import com.elrotro.mgarden.utils.netutils.UserInfo;
import com.elrotro.mgarden.utils.netutils.UserResult;
import com.elrotro.mgarden.widget.PrizeDialog;
import com.elrotro.mgarden.widget.ScrollSwipeRefreshLayout;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements OnRefreshListener so the pull-to-refresh gesture reloads the current page. The static
 * starters take the class to launch, so any subclass that keeps this onCreate reads the same
 * extras.
 */
public class WebViewActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Taken from the "isRefresh" extra, defaulting to true when the extra is absent. It is saved
     * across recreation and decides whether the swipe layout reacts at all.
     */
    boolean refreshEnabled;

    /**
     * Puts no "isRefresh" extra, so onCreate falls back to true and pull-to-refresh stays enabled.
     */
    public static void start(Activity activity, String url, Class cls) {
        Intent intent = new Intent(activity, cls);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    /**
     * Same as start, but lets the caller switch pull-to-refresh off by passing false.
     */
    public static void startWithRefresh(Activity activity, String url, Class cls, boolean refresh) {
        Intent intent = new Intent(activity, cls);
        intent.putExtra("url", url);
        intent.putExtra("isRefresh", refresh);
        activity.startActivity(intent);
    }

    /**
     * Ignores null or empty URLs and calls made after onDestroy has cleared webView.
     * requestPayPopup uses this to show a prize page inside the current WebView.
     */
    public void loadUrl(String url) {
        if (webView == null || TextUtils.isEmpty(url))
            return;
        webView.loadUrl(url);
    }

    @Override
    public void onRefresh() {
        try {
            if (webView != null) {//防止崩溃
                webView.reload();
            }
        } catch (Exception e) {
        }
    }

    class JsBridge {
        @JavascriptInterface
        public String getDeviceInfo(String key) {
            if (key.equalsIgnoreCase("IMEI"))
                return DeviceInfo.getDeviceId(MGardenApplication.instance);
            if (key.equalsIgnoreCase("MAC"))
                return DeviceInfo.getMacAddress();
            return "";
        }

        @JavascriptInterface
        public void uploadUB(String properties) {
            //上传用户行为
            ActionReporter.reportAction(properties);
        }

        @JavascriptInterface
        public void login(String json) {
            finish();
            LoginNotifier.getInstance().notifyObservers(json);
        }

        @JavascriptInterface
        public void otherLogin(final String platform) {
            if (TextUtils.isEmpty(platform))
                return;
            if ("weixin".equalsIgnoreCase(platform)) {
                wechatLogin();
            } else if ("qq".equalsIgnoreCase(platform)) {
                qqLogin();
            } else if ("huawei".equalsIgnoreCase(platform)) {
                huaweiLogin();
            }


        }

        @JavascriptInterface
        public void pay(final String type, final String orderInfo, final String goodsID) {
            if (TextUtils.isEmpty(type) || TextUtils.isEmpty(orderInfo)) return;
            payPending = true;

            if (!TextUtils.isEmpty(goodsID)) {
                PreferencesUtils.putString(MGardenApplication.instance, "SP_CURRENT_PAY_GOODS_ID", goodsID);

                Map<String, String> param = new HashMap<String, String>();
                param.put("goodsID", goodsID);
                param.put("type", type);
                param.put("channel", DeviceInfo.getUmengChannel(MGardenApplication.instance));
                MobclickAgent.onEvent(WebViewActivity.this, "user_click_pay", param);
            }

            if ("huaweiPay".equalsIgnoreCase(type)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For "huaweiPay" the payment is not started here. It is wrapped in the
                        // helper's connected callback, and when that Runnable runs is up to
                        // HuaweiPayHelper.
                        huaweiPayHelper.setConnectedCallback(new Runnable() {
                            @Override
                            public void run() {
                                // Each payment branch reports actionType2, converted to a string,
                                // immediately before starting its payment SDK.
                                ActionReporter.reportAction(ActionReporter.actionType2 + "");
                                PaymentHelper.startHuaweiPay(WebViewActivity.this, orderInfo, huaweiPayHelper);
                            }
                        });
                    }
                });
            } else if ("wxPay".equalsIgnoreCase(type)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActionReporter.reportAction(ActionReporter.actionType2 + "");
                        PaymentHelper.startWechatPay(WebViewActivity.this, orderInfo);
                    }
                });
            } else if ("aliPay".equalsIgnoreCase(type)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActionReporter.reportAction(ActionReporter.actionType2 + "");
                        PaymentHelper.startAlipay(WebViewActivity.this, orderInfo);
                    }
                });
            }
        }

        @JavascriptInterface
        public void syncOK(final String uJson) {
            SyncNotifier.getInstance().notifyObservers(JSONObject.parseObject(uJson, UserResult.LoginResult.class));
        }

        @JavascriptInterface
        public String getFilesDir() {
            return MGardenApplication.instance.getFilesDir().getAbsolutePath();
        }

        @JavascriptInterface
        public String getCacheDir() {
            return MGardenApplication.instance.getCacheDir().getAbsolutePath();
        }

        @JavascriptInterface
        public String getExternalFilesDir(String type) {
            return MGardenApplication.instance.getExternalFilesDir(type).getAbsolutePath();
        }

        @JavascriptInterface
        public String getDatabasePath(String name) {
            return MGardenApplication.instance.getDatabasePath(name).getAbsolutePath();
        }

        @JavascriptInterface
        public String getLevel() {
            return buildLevelJson();
        }

        @JavascriptInterface
        public String putValue(String spName, String key, String value) {
            SharedPreferences sp = getSharedPreferences(spName, MODE_PRIVATE);
            return sp.edit().putString(key, value).commit() ? "true" : "false";
        }

        @JavascriptInterface
        public String getValue(String spName, String key) {
            SharedPreferences sp = getSharedPreferences(spName, MODE_PRIVATE);
            Map<String, ?> map = sp.getAll();
            return map.containsKey(key) ? map.get(key) + "" : "";
        }

        @JavascriptInterface
        public String getPayTypes() {
            List<String> types = new ArrayList<>();
            if (huaweiPayHelper != null) {
                types.add("huaweiPay");
            }
            try {
                Class<?> aliPayClz = Class.forName("com.alipay.sdk.app.PayTask");
                if (aliPayClz != null) {
                    types.add("aliPay");
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            try {
                Class<?> wechatPayClz = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory");
                if (wechatPayClz != null) {
                    types.add("wxPay");
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            return JSONObject.toJSONString(types);
        }

        @JavascriptInterface
        public String getBuildConfig(String value) {
            try {
                Field field = BuildConfig.class.getDeclaredField(value);
                field.setAccessible(true);
                Object o = field.get(null);
                return o == null ? "" : o + "";
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return "";
        }

        @JavascriptInterface
        public void logout(final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MGardenApplication.instance.logout();
                    ToastUtils.showToast(msg);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    WebViewActivity.this.finish();
                }
            });
        }

        @JavascriptInterface
        public void finish() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.this.finish();
                }
            });
        }

        @JavascriptInterface
        public String getStayPosition() {
            ClassManager.CourseCategory classCategory = ConfigHolder.getInstance().getConfig();
            if (classCategory == null)
                return ClassManager.CourseCategory.RZ.name();
            else if (classCategory.contentType == ClassManager.ContentType.lesson)
                return classCategory.name();
            else if (classCategory.contentType == ClassManager.ContentType.video) {
                //EGEN、EGZH 返回 "SONG"，其余视频返回 "VIDEO"
                return (classCategory == ClassManager.CourseCategory.EGEN || classCategory == ClassManager.CourseCategory.EGZH) ? "SONG" : "VIDEO";
            } else
                return ClassManager.CourseCategory.RZ.name();
        }

        /**
         * <pre>
         * h5处理支付成功的返回
         *
         * @param isContinue true 支付成功后调用js的paySucceed()，false 支付成功后webview回退
         *
         * </pre>
         */
        @JavascriptInterface
        public void h5HandlePayOkBack(final boolean isContinue) {
            // payOkBack is static, so the choice the page makes here applies to every instance of
            // this activity until the page sets it again.
            payOkBack = isContinue;
        }
    }


    //处理支付成功后的返回
    public void handlePayReturn() {
        // Called from both payReceiver and onActivityResult. With payOkBack set, the page is told
        // through paySucceed(); otherwise the WebView steps back one history entry if it can. The
        // popup request runs in every case, even when nothing in the page changed.
        if (payOkBack) { // h5支持使用payOkBack复写支付返回。
            notifyPaySucceed();
        } else if (WebViewActivity.this.webView.canGoBack()) {
            WebViewActivity.this.webView.goBack();
        }
        requestPayPopup();
    }

    /**
     * Calls the page's global paySucceed() and ignores its return value. Does nothing once webView
     * has been cleared in onDestroy.
     */
    public void notifyPaySucceed() {
        if (webView != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                webView.loadUrl("javascript:paySucceed()");
            } else {
                webView.evaluateJavascript("paySucceed()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        }
    }

    /**
     * Holds the most recent popup request so that a newer request or onDestroy can cancel it.
     */
    private Call payPopupCall;

    //请求获取付费弹窗
    public void requestPayPopup() {

        // isExecuted is true once the call has been enqueued, so any earlier request is cancelled
        // before its reference is replaced and only the newest one is kept.
        if (payPopupCall != null && payPopupCall.isExecuted()) {
            payPopupCall.cancel();
        }

        // The form carries uid and token from preferences, actionId "3", and goodId taken from the
        // goods id saved in pay, or an empty string when no payment stored one.
        Map<String, String> map = new HashMap<String, String>();
        map.put("uid", PreferencesUtils.getString(getApplicationContext(), "SP_UID_KEY"));
        map.put("token", PreferencesUtils.getString(getApplicationContext(), "SP_TOKEN_KEY"));
        map.put("actionId", "3");
        map.put("goodId", PreferencesUtils.getStringOrDefault(getApplicationContext(), "SP_CURRENT_PAY_GOODS_ID", ""));
        // The response is parsed into a PrizeBean by JsonCallback before onSuccess runs.
        payPopupCall = HttpHelper.postFormCallback("http://www.app.example:80/files/gameAction_getPopupWindow.do", map, new JsonCallback<PrizeBean>(PrizeBean.class) {
            @Override
            public void onSuccess(PrizeBean prizeBean) {
                // Only a result of 1 is acted on. openMode 2 loads the bean's URL in this WebView;
                // any other mode shows a PrizeDialog. If showing the dialog throws, the bean is
                // kept in prizeBean so that onResume can try again.
                if (prizeBean.getResult() == 1) {
                    if (2 == prizeBean.getOpenMode()) {
                        //内嵌H5显示
                        loadUrl(prizeBean.getUrl());
                    } else {
                        try {
                            new PrizeDialog(WebViewActivity.this, prizeBean).show();
                        } catch (Exception e) {
                            WebViewActivity.this.prizeBean = prizeBean;
                        }
                    }
                }
            }
        });
    }


    /**
     * Created in onCreate; it drives the progress bar, ends pull-to-refresh and replaces the
     * page's alert dialogs.
     */
    WebChromeClientImpl chromeClient;

    /**
     * Scans all preferences for keys that start with GRADE_KEY_PREFIX and contain the current uid.
     * It strips both parts out of each key to form the JSON key, and maps a stored "4" to "3". For
     * example, with uid "42", a key of GRADE_KEY_PREFIX + "42A1" holding 4 becomes {"A1":"3"}.
     * replaceAll treats the prefix and uid as regular expressions and removes every occurrence.
     */
    public String buildLevelJson() {
        Map<String, ?> map = PreferencesUtils.getAll(getApplicationContext());
        String uid = PreferencesUtils.getString(getApplicationContext(), "SP_UID_KEY");
        HashMap<String, String> levelMap = new HashMap<String, String>();
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            if (key.startsWith(AppPreferences.GRADE_KEY_PREFIX) && key.contains(uid)) {
                String levelValue = map.get(key) + "";
                //等级状态为4时转成3
                if (levelValue.equalsIgnoreCase("4"))
                    levelValue = "3";
                levelMap.put(key.replaceAll(AppPreferences.GRADE_KEY_PREFIX, "").replaceAll(uid, ""), levelValue);
            }
        }
        return levelMap.size() > 0 ? JSONObject.toJSONString(levelMap) : "";
    }

    /**
     * Posts all work to the UI thread and returns true at once. The helper is created once and
     * then reused, but a new listener replaces the old one on every call. onReady hides the
     * loading view and starts sign-in, success sends the profile fields to the page, and failure
     * only hides the loading view.
     */
    public boolean huaweiLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoading("启动华为HMS...");
                if (huaweiLoginHelper == null) {
                    huaweiLoginHelper = new HuaweiLoginHelper(WebViewActivity.this);
                }
                huaweiLoginHelper.setListener(new HuaweiLoginHelper.SignInListener() {
                    @Override
                    public void onReady() {
                        dismissLoading();
                        huaweiLoginHelper.signIn();
                    }

                    @Override
                    public void onSignInSuccess(final SignInHuaweiId data) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("openId", data.getOpenId());
                        map.put("disPlayName", data.getDisplayName());
                        map.put("photoUrl", data.getPhotoUrl());
                        map.put("accessToken", data.getAccessToken());
                        map.put("gender", data.getGender() + "");
                        map.put("status", data.getStatus() + "");
                        map.put("serviceCountryCode", data.getServiceCountryCode());
                        if (webView != null) {
                            showLoading("登录中...", 6000);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                // The map is serialized twice. The first pass produces JSON text,
                                // and the second turns that text into a quoted, escaped JavaScript
                                // string literal, so otherLoginCallback receives a string that it
                                // must parse itself. For example, {"openId":"x"} is passed as
                                // "{\"openId\":\"x\"}".
                                webView.loadUrl("javascript:otherLoginCallback(" + JSONObject.toJSONString(JSONObject.toJSONString(map)) + ")");
                            } else {
                                webView.evaluateJavascript("otherLoginCallback(" + JSONObject.toJSONString(JSONObject.toJSONString(map)) + ")", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onSignInFailed() {
                        dismissLoading();
                    }
                });
            }
        });
        return true;
    }

    /**
     * Checks on the UI thread that the chat app is installed and new enough for third-party login,
     * showing a toast and stopping otherwise. It then asks the ShareSDK Wechat platform for the
     * user through showUser(null). The listener forwards the returned data map to the page with
     * the same double serialization used for the Huawei login.
     */
    public boolean wechatLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IWXAPI wxApi = WXAPIFactory.createWXAPI(WebViewActivity.this, DeviceInfo.getWxAppId(MGardenApplication.instance));
                if (!wxApi.isWXAppInstalled()) {
                    ToastUtils.showToast("未安装微信");
                    return;
                }
                int wxSdkVersion = wxApi.getWXAppSupportAPI();
                // 低于此版本的微信不支持第三方登录
                if (wxSdkVersion < com.tencent.mm.opensdk.constants.Build.OPENID_SUPPORTED_SDK_INT) {
                    ToastUtils.showToast("当前微信版本不支持第三方登录");
                    return;
                }

                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                wechat.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, final HashMap<String, Object> data) {
                        Logger.i("onComplete-->" + data);
                        // The platform listener's callbacks are not assumed to run on the main
                        // thread, so the WebView call is posted back to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (webView != null) {
                                    showLoading("登录中...", 6000);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        webView.loadUrl("javascript:otherLoginCallback(" + JSONObject.toJSONString(JSONObject.toJSONString(data)) + ")");
                                    } else {
                                        webView.evaluateJavascript("otherLoginCallback(" + JSONObject.toJSONString(JSONObject.toJSONString(data)) + ")", new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String value) {
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                            }
                        });
                        ToastUtils.showToast("第三方登录失败：" + throwable.getMessage());
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                            }
                        });
                        ToastUtils.showToast("取消第三方登录");
                    }
                });
                showLoading("启动微信...");
                wechat.showUser(null);
            }
        });
        return true;
    }

    /**
     * Follows the same flow as wechatLogin without the install check. Before the map is forwarded,
     * it adds "openid", read from the QQ platform's stored user id.
     */
    public boolean qqLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, final HashMap<String, Object> map) {
                        // The map is changed on the callback's thread before the UI post, so the
                        // page always receives the added openid.
                        map.put("openid", qq.getDb().getUserId());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Logger.i("onComplete-->" + String.valueOf(map));
                                if (webView != null) {
                                    showLoading("登录中...", 6000);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        webView.loadUrl("javascript:otherLoginCallback(" + JSONObject.toJSONString(JSONObject.toJSONString(map)) + ")");
                                    } else {
                                        webView.evaluateJavascript("otherLoginCallback(" + JSONObject.toJSONString(JSONObject.toJSONString(map)) + ")", new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String value) {

                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Platform platform, int i, final Throwable throwable) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                                ToastUtils.showToast("第三方登录失败：" + throwable.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                                ToastUtils.showToast("取消第三方登录");
                            }
                        });

                    }
                });
                showLoading("启动QQ...");
                qq.showUser(null);
            }


        });
        return true;
    }

    //检测软键盘的显示与消失
    void listenKeyboardChange() {
        // Registered in onCreate before setContentView, which is why webView is null-checked. On
        // every layout change of the root view, it compares the root height with the bottom of the
        // visible frame and treats a gap above 100 pixels as an open keyboard. For example, a root
        // of 1920 with a visible bottom of 1100 sends onKeyBoardChanged('true','1100'). Both
        // arguments go to the page as quoted strings, and the call fires even when the state has
        // not changed.
        final View rootView = getWindow().getDecorView().getRootView();
        final Rect visibleFrame = new Rect();
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                try {
                    rootView.getWindowVisibleDisplayFrame(visibleFrame);
                    int heightDiff = rootView.getHeight() - visibleFrame.bottom;
                    final boolean open = heightDiff > 100;
                    if (webView != null) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            webView.loadUrl("javascript:onKeyBoardChanged('" + open + "','" + visibleFrame.bottom + "')");
                        } else {
                            webView.evaluateJavascript("onKeyBoardChanged('" + open + "','" + visibleFrame.bottom + "')", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {

                                }
                            });
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    class WebChromeClientImpl extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Below 100 the bar is shown with the current value. At 100 the bar is hidden and the
            // swipe spinner is stopped, which is the only place in this code that ends a refresh
            // started by onRefresh.
            if (newProgress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(100);
                progressBar.setProgress(newProgress);
            } else {
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            try {
                ConfirmDialog dialog = new ConfirmDialog(activity);
                dialog.setOkText("确定");
                dialog.setCancelText("");
                dialog.showWithImage(message, null, R.mipmap.ic_launcher);
                result.cancel();
            } catch (Exception e) {
            }

            return true;
        }
    }

    protected WebViewClient webViewClient;
    ScrollSwipeRefreshLayout refreshLayout;
    protected WebView webView;
    ProgressBar progressBar;
    protected HuaweiPayHelper huaweiPayHelper;
    /**
     * Set to this in onCreate; onJsAlert uses it as the dialog context.
     */
    Activity activity;
    /**
     * Hidden when the page is created; tapping it reloads the current page.
     */
    protected View retryButton;

    /**
     * Requires webView to be assigned already. Downloads are passed to an ACTION_VIEW intent, and
     * a missing handler is ignored. JavaScript must stay enabled for the nativeAndroid bridge to
     * work. Images load automatically on KitKat and later but not on older releases.
     */
    void initWebSettings() {

        WebSettings ws = webView.getSettings();

        //触摸焦点起作用
        webView.requestFocusFromTouch();
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        ws.setJavaScriptEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setSupportZoom(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ws.setLoadsImagesAutomatically(true);
        } else {
            ws.setLoadsImagesAutomatically(false);
        }
        ws.setDatabaseEnabled(true);
        ws.setDomStorageEnabled(true);
    }


    /**
     * The layout's back button goes through onBackPressed, so it steps back through page history
     * before closing the activity.
     */
    protected void goBack() {
        onBackPressed();
    }


    /**
     * A prize popup that could not be shown yet. It is saved in onSaveInstanceState, restored in
     * onCreate, and shown and cleared in onResume.
     */
    private PrizeBean prizeBean;

    /**
     * Set by the page through h5HandlePayOkBack and read by handlePayReturn. Being static, it is
     * shared by all instances and starts as false.
     */
    public static boolean payOkBack = false;

    /**
     * Registered in onCreate for the "com.elrotro.payok" action. Broadcasts that arrive while
     * payPending is false are ignored.
     */
    BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (payPending) { // 只处理支付返回
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handlePayReturn();
                    }
                });
            }
        }
    };
    private String url;
    /**
     * Both handlers ignore their input, so whatever the outcome of the request made at the end of
     * onCreate, this screen is unaffected.
     */
    Callback payCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters in this method. The WebView must be found before initWebSettings, and the
        // bridge must be added before loadUrl so that the first page can reach nativeAndroid.
        super.onCreate(savedInstanceState);

        activity = this;
        //启用键盘监听
        listenKeyboardChange();
        setContentView(R.layout.webview);

        retryButton = findViewById(R.id.online_error_btn_retry);
        retryButton.setVisibility(View.GONE);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        webView = (WebView) findViewById(R.id.can_content_view);
        initWebSettings();

        // A fresh start reads the intent extras, with refresh defaulting to true. A recreated
        // activity reads its saved bundle instead, with the URL defaulting to an empty string and
        // any pending prize restored.
        if (savedInstanceState == null) {
            url = getIntent().getStringExtra("url");
            refreshEnabled = getIntent().getBooleanExtra("isRefresh", true);
        } else {
            url = savedInstanceState.getString("url", "");
            refreshEnabled = savedInstanceState.getBoolean("isRefresh");
            prizeBean = savedInstanceState.getParcelable("mPrizeBean");
        }

        refreshLayout = (ScrollSwipeRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setViewGroup(webView);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        chromeClient = new WebChromeClientImpl();
        webView.setWebChromeClient(chromeClient);

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        refreshLayout.setEnabled(refreshEnabled);
        refreshLayout.setOnRefreshListener(this);

        // The Huawei pay helper is created only when a Huawei app id is configured and the device
        // is a Huawei device. Otherwise it stays null, which also keeps "huaweiPay" out of
        // getPayTypes.
        if (!TextUtils.isEmpty(DeviceInfo.getHuaweiAppId(getApplicationContext()))
                && DeviceInfo.isHuawei(getApplicationContext())) {
            huaweiPayHelper = new HuaweiPayHelper(this);
        }

        // 监听JS事件
        JsBridge jsBridge = new JsBridge();
        // The page must use the name "nativeAndroid"; onDestroy removes the interface under that
        // same name.
        webView.addJavascriptInterface(jsBridge, "nativeAndroid");

        webView.loadUrl(url);
        registerPayReceiver();

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView != null) {
                    webView.reload();
                }
            }
        });

        // Sends an empty form whose response is discarded by payCallback.
        HttpHelper.postFormCallback("http://pay.app.example", new HashMap<String, String>(), payCallback);

    }

    @Override
    protected void onDestroy() {
        // Releases resources in this order: both Huawei helpers, the pending popup request and the
        // receiver, then the WebView. The WebView is detached through its parent's removeAllViews,
        // stripped of the bridge, destroyed and cleared. Exceptions there are ignored, and the
        // null webView afterwards turns later null-checked callbacks into no-ops.
        super.onDestroy();
        if (huaweiPayHelper != null) {
            huaweiPayHelper.disconnect();
            huaweiPayHelper = null;
        }
        if (payPopupCall != null && payPopupCall.isExecuted()) {
            payPopupCall.cancel();
        }
        unregisterPayReceiver();
        if (huaweiLoginHelper != null) {
            huaweiLoginHelper.disconnect();
            huaweiLoginHelper = null;
        }
        try {
            ((ViewGroup) webView.getParent()).removeAllViews();
            webView.removeJavascriptInterface("nativeAndroid");
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        } catch (Exception e) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String url = intent.getStringExtra("url");
        webView.loadUrl(url);
    }

    /**
     * Static and shared across instances. It is set by the bridge's pay and gates payReceiver, but
     * it is not cleared anywhere in this class.
     */
    protected static boolean payPending;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK result with request code 2184 counts as a payment return. If a user
        // exists with an empty token, the activity closes instead; otherwise handlePayReturn runs,
        // including when UserInfo.get() is null. The Huawei helpers receive every result, whatever
        // its code.
        if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            if (2184 == requestCode) {
                if (UserInfo.get() != null && TextUtils.isEmpty(UserInfo.get().getToken())) {
                    //token为空时直接关闭
                    this.finish();
                } else {
                    handlePayReturn();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

        if (huaweiPayHelper != null) {
            huaweiPayHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (huaweiLoginHelper != null) {
            huaweiLoginHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Page history is used first, and only an empty history falls through to the default
            // close. Exceptions are printed rather than thrown.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Clears any loading view left by a login flow when the user comes back. A pending prize
        // is shown here, and it is cleared only when the dialog showed without throwing, so a
        // failure retries on the next resume.
        super.onResume();
        dismissLoading();
        if (prizeBean != null) {
            try {
                new PrizeDialog(this, prizeBean).show();
                prizeBean = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read back in onCreate's restore branch.
        outState.putString("url", url);
        if (prizeBean != null)
            outState.putParcelable("mPrizeBean", prizeBean);
        outState.putBoolean("isRefresh", refreshEnabled);
    }

    void registerPayReceiver() {
        // Registration errors are swallowed, in which case pay-ok broadcasts are never received.
        try {
            registerReceiver(payReceiver, new IntentFilter("com.elrotro.payok"));
        } catch (Exception e) {
        }
    }

    void unregisterPayReceiver() {
        try {
            // unregisterReceiver throws if the receiver was never registered; that exception is
            // caught and printed.
            unregisterReceiver(payReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Created lazily by huaweiLogin, receives activity results in onActivityResult, and is
     * disconnected and cleared in onDestroy.
     */
    private HuaweiLoginHelper huaweiLoginHelper;
}
